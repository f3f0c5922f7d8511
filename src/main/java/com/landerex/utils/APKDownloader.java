/*
 * Fetches a URL on a new thread into app-private storage and, only after a 200 answer and a
 * finished copy, posts APKInstaller.installAPK to the UI thread. Any other status code or any
 * exception is logged once under TAG and ends the attempt without an install. copy is shared with
 * APKInstaller for writing into the install session.
 */
package com.landerex.utils;

import android.app.Activity;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class APKDownloader
{
    private static final String TAG = "APKDownloader";

    private final Activity activity;
    private final String url;
    private final String fileName;
    private final APKInstaller installer;

    public APKDownloader(Activity activity, String url, String fileName, APKInstaller installer)
    {
        this.activity = activity;
        this.url = url;
        this.fileName = fileName;
        this.installer = installer;
    }

    /** Fetches the URL on a background thread into fileName in the app's files, then installs it. */
    public void downloadAPK()
    {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                {
                    Log.d(TAG, "downloadAPK: " + url + " answered " + code);
                    return;
                }
                // try-with-resources closes both streams before the install is posted, so the
                // installer reads a complete file.
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(activity.getFileStreamPath(fileName)))
                {
                    copy(in, out);
                }
                activity.runOnUiThread(installer::installAPK);
            }
            catch (Exception e)
            {
                Log.d(TAG, "downloadAPK: " + e.getMessage());
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }
        }).start();
    }

    static void copy(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 8 KB chunks until read returns -1, writing only the bytes read each time;
        // neither stream is closed here, because the caller owns them.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }
}
