/*
 * Builds the app at launch: Device, then Player on the video surface, then WebEngine over the web
 * view with both, then the page load. Device must exist first because the bridge fetches it
 * through getDevice.
 */
package com.landerex;

import android.app.Activity;
import android.os.Bundle;

import com.landerex.Engine.Device;
import com.landerex.Engine.Player;
import com.landerex.Engine.WebEngine;

public class MainActivity extends Activity
{
    private Device device;
    private WebEngine webEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        device = new Device(this);
        Player player = new Player(this, findViewById(R.id.video_surface));
        webEngine = new WebEngine(findViewById(R.id.web_view), this, device, player);
        webEngine.initApp(getString(R.string.app_url));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Checked again here because all-files access is granted in system settings, which the
        // user returns from.
        device.onStorageAccessMayHaveChanged();
    }

    @Override
    public void onBackPressed()
    {
        // The page decides what the back key does.
        webEngine.backPressed();
    }

    public Device getDevice()
    {
        return device;
    }
}
