/*
 * Drives the app's JavaScript bridge against Robolectric's fake MediaPlayer and checks which
 * scripts the app sends into the WebView. A custom WebView shadow records each evaluated script.
 * setUp registers a stream, captures the app's player and fetches the bridge registered as
 * "Android". Each test calls bridge methods, then uses runFor to advance the main looper and drain
 * the recording, so each assertion sees only that time slice.
 */
package com.landerex;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.landerex.Engine.WebAppInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Job 12: the page plays a stream through the bridge and hears every player event. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.RecordingWebView.class)
public class PlayerTest
{
    /** Keeps every script the app sends to the page, not just the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView
    {
        /**
         * Read by the test through Shadow.extract; runFor empties it after each read.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback)
        {
            scripts.add(script);
            // Passing the call on keeps the stock shadow's own handling of it.
            super.evaluateJavascript(script, callback);
        }
    }

    private static final String STREAM = "http://localhost:8080/live.m3u8";

    private List<String> scripts;
    private WebAppInterface bridge;
    private ShadowMediaPlayer.MediaInfo media;
    private MediaPlayer mediaPlayer;

    @Before
    public void setUp()
    {
        // Duration 3000 ms with a 100 ms preparation delay, so playback starts only once 100 ms
        // have run.
        media = new ShadowMediaPlayer.MediaInfo(3000, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), media);
        // The app creates its player itself, and this listener is how the test gets hold of that
        // instance.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        scripts = ((RecordingWebView) Shadow.extract(webView)).scripts;
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** The scripts sent to the page since the last call, once the given time has run. */
    private List<String> runFor(int millis)
    {
        ShadowLooper.idleMainLooper(millis, MILLISECONDS);
        // Copying before clearing lets the caller keep the result while recording goes on into the
        // shared list.
        List<String> sent = new ArrayList<>(scripts);
        scripts.clear();
        return sent;
    }

    @Test
    public void playsAStreamAndTellsThePage()
    {
        bridge.play(STREAM);
        // These 100 ms cover exactly the preparation delay.
        assertEquals(List.of("window.PLAYER.isPlayingChanged(true)", "window.PLAYER.getAndroidTracks();"), runFor(100));
        assertTrue(mediaPlayer.isPlaying());
        assertEquals("[]", bridge.getTracks());
        assertEquals(3000, bridge.getDuration());
        assertEquals(List.of("window.PLAYER.androidPlayerTimeUpdate();"), runFor(1000));

        bridge.pause();
        assertEquals(List.of("window.PLAYER.isPlayingChanged(false)"), runFor(1000));
        bridge.resume();
        assertEquals(List.of("window.PLAYER.isPlayingChanged(true)"), runFor(0));
        bridge.seekTo(2500);
        // From 2500 of 3000 ms, 500 ms of play remain, so the 900 ms run passes the end.
        assertEquals(List.of("window.PLAYER.streamEnd()"), runFor(900));
    }

    @Test
    public void errorsAndBufferingReachThePage()
    {
        // The error fires 500 ms into playback; the expected 100 is MEDIA_ERROR_SERVER_DIED's
        // value, and -1004 comes through as the extra.
        media.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, -1004);
        bridge.play(STREAM);
        runFor(100);

        // The listener the app installed is read from MediaPlayer's private field and called
        // directly to simulate a 42 percent update.
        MediaPlayer.OnBufferingUpdateListener buffering =
                ReflectionHelpers.getField(mediaPlayer, "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(mediaPlayer, 42);
        assertEquals(List.of("window.PLAYER.buffering('42%',0)"), runFor(0));

        // Playback began after the first 100 ms, so 500 more reach the scheduled error offset.
        assertEquals(List.of("window.PLAYER.playerError(100,\"MediaPlayer error\",\"extra -1004\")"), runFor(500));

        bridge.stop();
        assertEquals(List.of("window.PLAYER.isPlayingChanged(false)"), runFor(0));
    }
}
