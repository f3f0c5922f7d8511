/*
 * Plays one video stream through a MediaPlayer that draws onto a SurfaceView, and reports each
 * change to the page through WebEngine calls. play first tears down any earlier player, then wires
 * the listeners and prepares asynchronously; playback starts, and the page hears that it is
 * playing and which tracks exist, only once preparation completes. While playing, a one-second
 * tick on a main-thread Handler pushes time updates and stops itself once playback halts. release
 * cancels the tick and frees the MediaPlayer, so later calls find null and do nothing, return 0 or
 * return an empty track list.
 */
package com.landerex.Engine;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import org.json.JSONArray;
import org.json.JSONObject;

public class Player
{
    private static final String TAG = "Player";
    /**
     * Delay between time updates sent to the page: 1000 ms gives one update per second of
     * playback.
     */
    private static final int TICK_MILLIS = 1000;

    private final SurfaceView surfaceView;
    private final WebEngine webEngine;
    /**
     * Bound to the main looper, so the tick runs on the UI thread, the same thread WebAppInterface
     * posts the control calls onto.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;

    /**
     * Reposts itself only while the player is playing, so a pause or the end of the stream ends
     * the loop; resume and the prepared listener start it again through startTicking.
     */
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            if (mediaPlayer != null && mediaPlayer.isPlaying())
            {
                webEngine.androidPlayerTimeUpdate();
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public Player(Activity activity, SurfaceView surfaceView)
    {
        this.surfaceView = surfaceView;
        // Its calls reach the page through the WebView that WebEngine shares.
        this.webEngine = new WebEngine(activity);
    }

    public void play(String url)
    {
        // Frees any previous player first, so at most one MediaPlayer exists and a pending tick
        // cannot report on the old stream.
        release();
        mediaPlayer = new MediaPlayer();
        // Runs after prepareAsync completes; starting here, not right after prepareAsync, means
        // start is only called on a prepared player.
        mediaPlayer.setOnPreparedListener(mp -> {
            mp.start();
            webEngine.isPlayingChanged(true);
            webEngine.tracksDetected();
            startTicking();
        });
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> webEngine.buffering(percent, mp.getCurrentPosition()));
        mediaPlayer.setOnCompletionListener(mp -> webEngine.streamEnded());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            webEngine.playerError(what, "MediaPlayer error", "extra " + extra);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and the page gets playerError without a streamEnded after it.
            return true;
        });
        try
        {
            // setDisplay and setDataSource must come before prepareAsync; an exception from any of
            // the three is sent to the page as MEDIA_ERROR_UNKNOWN, with the URL as the detail.
            mediaPlayer.setDisplay(surfaceView.getHolder());
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        }
        catch (Exception e)
        {
            Log.d(TAG, "play: " + e.getMessage());
            webEngine.playerError(MediaPlayer.MEDIA_ERROR_UNKNOWN, e.getMessage(), url);
        }
    }

    public void pause()
    {
        // The isPlaying guard means a second pause sends no second isPlayingChanged(false); the
        // tick is not cancelled here but ends on its next run.
        if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
            mediaPlayer.pause();
            webEngine.isPlayingChanged(false);
        }
    }

    public void resume()
    {
        if (mediaPlayer != null && !mediaPlayer.isPlaying())
        {
            mediaPlayer.start();
            webEngine.isPlayingChanged(true);
            startTicking();
        }
    }

    public void stop()
    {
        if (mediaPlayer != null)
        {
            // The player is released rather than paused, so resume does nothing afterwards and the
            // page must call play again.
            release();
            webEngine.isPlayingChanged(false);
        }
    }

    public void seekTo(int millis)
    {
        if (mediaPlayer != null)
            mediaPlayer.seekTo(millis);
    }

    public int getCurrentPosition()
    {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    public int getDuration()
    {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    public String getTracks()
    {
        // Each entry's index is its position in getTrackInfo, the value selectTrack takes; with no
        // player, the exception is caught and logged and the result is "[]".
        JSONArray tracks = new JSONArray();
        try
        {
            MediaPlayer.TrackInfo[] info = mediaPlayer.getTrackInfo();
            for (int i = 0; i < info.length; i++)
            {
                tracks.put(new JSONObject()
                        .put("index", i)
                        .put("type", info[i].getTrackType())
                        .put("language", info[i].getLanguage()));
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "getTracks: " + e.getMessage());
        }
        return tracks.toString();
    }

    public void selectTrack(int index)
    {
        try
        {
            mediaPlayer.selectTrack(index);
        }
        catch (Exception e)
        {
            Log.d(TAG, "selectTrack: " + e.getMessage());
        }
    }

    private void startTicking()
    {
        // Removing first keeps a single pending tick, so calling resume twice does not double the
        // update rate.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MILLIS);
    }

    private void release()
    {
        // The tick is cancelled before the player is freed, so it never runs against a released
        // player.
        handler.removeCallbacks(tick);
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
