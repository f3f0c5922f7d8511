/*
 * Installs a file from app-private storage through a PackageInstaller session and follows the
 * result with a broadcast receiver. installAPK copies the file into a new full-install session,
 * registers the receiver, then commits with a PendingIntent whose broadcast is limited to this
 * app's package. The answer arrives on that broadcast: a pending-user-action status opens the
 * confirmation screen the system supplied and keeps listening, and any other status is logged and
 * unregisters the receiver. A failure before commit is logged and nothing is committed.
 */
package com.landerex.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class APKInstaller
{
    private static final String TAG = "APKInstaller";
    private static final String ACTION_INSTALL_STATUS = "com.landerex.INSTALL_STATUS";

    private final Activity activity;
    private final String fileName;

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing status extra counts as STATUS_FAILURE, so it is logged and the receiver is
            // removed.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
            {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // NEW_TASK is added to the system's confirmation intent; the receiver stays
                // registered, so the final status is still seen after the user answers.
                activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            Log.d(TAG, "install " + fileName + ": status " + status + " "
                    + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            activity.unregisterReceiver(this);
        }
    };

    public APKInstaller(Activity activity, String fileName)
    {
        this.activity = activity;
        this.fileName = fileName;
    }

    /** Writes the downloaded file into a PackageInstaller session and commits it. */
    public void installAPK()
    {
        File file = activity.getFileStreamPath(fileName);
        PackageInstaller packageInstaller = activity.getPackageManager().getPackageInstaller();
        try
        {
            int sessionId = packageInstaller.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = packageInstaller.openSession(sessionId))
            {
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = session.openWrite(fileName, 0, file.length()))
                {
                    APKDownloader.copy(in, out);
                    // fsync flushes the written bytes before commit; the session entry is named
                    // after fileName and sized to file.length().
                    session.fsync(out);
                }

                IntentFilter filter = new IntentFilter(ACTION_INSTALL_STATUS);
                // RECEIVER_NOT_EXPORTED exists from Tiramisu on; older releases use the
                // two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    activity.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                else
                    activity.registerReceiver(statusReceiver, filter);

                Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(activity.getPackageName());
                // sessionId as the request code keeps the PendingIntents of different sessions
                // apart, and FLAG_MUTABLE lets the installer add the status extras read in
                // onReceive.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, sessionId, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                session.commit(pendingIntent.getIntentSender());
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "installAPK: " + e.getMessage());
        }
    }
}
