/*
 * Checks the APK path end to end under Robolectric: the page's bridge asks for a download from a
 * local HTTP server, and the test waits for the background thread before asserting. A successful
 * fetch must leave the exact bytes in app storage and a committed session; a 404 and a refused
 * connection must each log once and create no session. Each test gets a new server on a free port
 * and a freshly set-up MainActivity.
 */
package com.landerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;
import android.webkit.WebView;

import com.landerex.Engine.WebAppInterface;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Job 7: the page asks for an APK by URL; it is downloaded, then installed through a session. */
@RunWith(RobolectricTestRunner.class)
public class ApkInstallTest
{
    /**
     * The contents only have to come through unchanged; the test compares them byte for byte.
     */
    private static final byte[] APK = "not really an apk".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private MainActivity activity;
    private WebAppInterface bridge;
    private PackageInstaller packageInstaller;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 asks the OS for a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream body = exchange.getResponseBody())
            {
                body.write(APK);
            }
        });
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        // The bridge is fetched from the WebView under the JavaScript name "Android", the same
        // object the page calls.
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        packageInstaller = activity.getPackageManager().getPackageInstaller();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the main looper until the download thread's work shows, or for at most five seconds. */
    private void await(BooleanSupplier done) throws InterruptedException
    {
        // Each round idles the main looper, so the installAPK call that the download thread posts
        // gets to run.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void downloadsThenInstalls() throws Exception
    {
        bridge.installApk(url("/app.apk"), "update.apk");
        // The session is created in installAPK, which is posted only after the file is closed, so
        // once a session exists the file is complete.
        await(() -> !packageInstaller.getAllSessions().isEmpty());
        assertArrayEquals(APK, Files.readAllBytes(activity.getFileStreamPath("update.apk").toPath()));

        int sessionId = packageInstaller.getAllSessions().get(0).getSessionId();
        Object session = Shadow.extract(packageInstaller.openSession(sessionId));
        // The shadow session keeps the IntentSender given to commit in statusReceiver, so a
        // non-null value shows that commit ran.
        assertNotNull("committed with a status receiver", ReflectionHelpers.getField(session, "statusReceiver"));
    }

    @Test
    public void aFailedDownloadInstallsNothing() throws Exception
    {
        bridge.installApk(url("/missing.apk"), "missing.apk");
        // Port 1 refuses the connection, giving an exception log rather than a status-code log.
        bridge.installApk("http://127.0.0.1:1/app.apk", "refused.apk");
        await(() -> ShadowLog.getLogsForTag("APKDownloader").size() == 2);
        // The two failures may finish in either order, but each gives exactly one log line and
        // neither creates a session.
        assertEquals(2, ShadowLog.getLogsForTag("APKDownloader").size());
        assertTrue(packageInstaller.getAllSessions().isEmpty());
    }
}
