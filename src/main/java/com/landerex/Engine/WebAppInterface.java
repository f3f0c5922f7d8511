/*
 * Forwards the page's calls to Device, WebEngine and Player, one method per action, and keeps
 * nothing of its own beyond those three references. Methods that return a value forward on the
 * calling thread, so the page gets its answer as the return of its JavaScript call. Void methods
 * either forward directly or hand a lambda to runOnUiThread; in the second case the call returns
 * before the work is done, so a getter called right after may still see the old state.
 */
package com.landerex.Engine;

import android.webkit.JavascriptInterface;

import com.landerex.MainActivity;

/**
 * The page's bridge, window.Android. The page calls it on a background thread: what touches
 * views, dialogs, toasts, activities or the player runs on the UI thread; getters answer directly.
 */
public class WebAppInterface
{
    private final MainActivity activity;
    private final WebEngine webEngine;
    private final Player player;
    private final Device device;

    public WebAppInterface(MainActivity activity, WebEngine webEngine, Player player)
    {
        this.activity = activity;
        this.webEngine = webEngine;
        this.player = player;
        // getDevice returns the activity's Device only after MainActivity.onCreate has assigned
        // it, so this bridge must be built after that point.
        this.device = activity.getDevice();
    }

    // Keyboard

    @JavascriptInterface
    public boolean isKeyboardOpen()
    {
        return device.isKeyboardOpen();
    }

    @JavascriptInterface
    public int getKeybordHeight()
    {
        // The tests show this equals the part of the window the keyboard covers, and 0 once the
        // keyboard is closed.
        return device.getKeybordHeight();
    }

    @JavascriptInterface
    public void closeKeyboard()
    {
        // Returns before the keyboard closes, so an isKeyboardOpen read right after this may still
        // be true.
        activity.runOnUiThread(device::closeKeyboard);
    }

    // Device facts

    @JavascriptInterface
    public String getDeviceId()
    {
        return device.getDeviceId();
    }

    @JavascriptInterface
    public String getDeviceName()
    {
        return device.getDeviceName();
    }

    @JavascriptInterface
    public String getEthernetMac()
    {
        // The tests accept either an empty string or six upper-case hex pairs joined by colons.
        return device.getEthernetMac();
    }

    @JavascriptInterface
    public String getBootSerialNo()
    {
        return device.getBootSerialNo();
    }

    @JavascriptInterface
    public String getIP()
    {
        return device.getIP();
    }

    @JavascriptInterface
    public int getScreenWidth()
    {
        return device.getScreenWidth();
    }

    @JavascriptInterface
    public int getScreenHeight()
    {
        return device.getScreenHeight();
    }

    @JavascriptInterface
    public int getScale()
    {
        return device.getScale();
    }

    // Device identity

    @JavascriptInterface
    public boolean hasAllFilesAccess()
    {
        return device.hasAllFilesAccess();
    }

    @JavascriptInterface
    public void requestAllFilesAccess()
    {
        // Posted because it opens the system settings screen; the user's choice only shows when
        // the app comes back, where MainActivity.onResume asks Device to check again.
        activity.runOnUiThread(device::requestAllFilesAccess);
    }

    @JavascriptInterface
    public String getPersistentDeviceId()
    {
        return device.getPersistentDeviceId();
    }

    @JavascriptInterface
    public void syncPersistentDeviceId()
    {
        // Called directly on the bridge thread; per the tests, with all-files access it writes the
        // current ANDROID_ID as persistent_id into the identity file on shared storage.
        device.syncPersistentDeviceId();
    }

    @JavascriptInterface
    public boolean hasPersistentDeviceId()
    {
        return device.hasPersistentDeviceId();
    }

    @JavascriptInterface
    public boolean hasAndroidIdChanged()
    {
        return device.hasAndroidIdChanged();
    }

    @JavascriptInterface
    public void onStorageAccessMayHaveChanged()
    {
        // Lets the page make Device read the identity again, the same call MainActivity makes in
        // onResume; per the tests, the cached id is dropped.
        device.onStorageAccessMayHaveChanged();
    }

    @JavascriptInterface
    public String getDeviceIdentity()
    {
        // The answer is JSON text; the tests read android_id, registered_device_id,
        // android_id_changed and has_storage_access from it.
        return device.getDeviceIdentity();
    }

    // APK install

    @JavascriptInterface
    public void installApk(String url, String fileName)
    {
        // Returns at once; per the tests, the file and the install session appear only after the
        // main looper runs, and a failed download leaves only a log line.
        device.installApk(url, fileName);
    }

    // Messages

    @JavascriptInterface
    public void toastLong(String message)
    {
        // The message is captured by the lambda and shown once the UI thread runs it, since a
        // Toast needs a thread with a Looper.
        activity.runOnUiThread(() -> device.toastLong(message));
    }

    @JavascriptInterface
    public void toastShort(String message)
    {
        activity.runOnUiThread(() -> device.toastShort(message));
    }

    @JavascriptInterface
    public void alertDialog(String title, String message, String buttonText)
    {
        activity.runOnUiThread(() -> device.alertDialog(title, message, buttonText));
    }

    // Screen and app

    @JavascriptInterface
    public void setFullScreen()
    {
        activity.runOnUiThread(device::setFullScreen);
    }

    @JavascriptInterface
    public void setBackgroundColor(int color)
    {
        // color is a packed ARGB int, such as Color.RED in the tests.
        webEngine.setBackgroundColor(color);
    }

    @JavascriptInterface
    public void reloadApp()
    {
        webEngine.reloadApp();
    }

    @JavascriptInterface
    public void restartApp()
    {
        // Posted because the restart starts MainActivity in a new cleared task and finishes this
        // one; the tests also see the process killed.
        activity.runOnUiThread(() -> webEngine.restartApp(activity));
    }

    @JavascriptInterface
    public void exitApp()
    {
        device.exitApp();
    }

    // Other apps

    @JavascriptInterface
    public boolean launchApp(String packageName)
    {
        // true when Device found an entry to start, whether a launcher or a leanback launcher
        // entry per the tests; false starts nothing.
        return device.launchApp(packageName);
    }

    @JavascriptInterface
    public boolean clearApplicationUserData(String packageName)
    {
        return device.clearApplicationUserData(packageName);
    }

    // Default launcher

    @JavascriptInterface
    public void requestDefault()
    {
        // Per the tests, this enables MainActivity and opens a chooser for a HOME intent.
        activity.runOnUiThread(device::requestDefault);
    }

    @JavascriptInterface
    public void clearDefaults()
    {
        device.clearDefaults();
    }

    @JavascriptInterface
    public void showLauncherSelection()
    {
        activity.runOnUiThread(device::showLauncherSelection);
    }

    // Video

    @JavascriptInterface
    public void play(String url)
    {
        // The control calls are all posted, so they run in the order the page made them, and in
        // turn with the Player tick.
        activity.runOnUiThread(() -> player.play(url));
    }

    @JavascriptInterface
    public void pause()
    {
        activity.runOnUiThread(player::pause);
    }

    @JavascriptInterface
    public void resume()
    {
        activity.runOnUiThread(player::resume);
    }

    @JavascriptInterface
    public void stop()
    {
        activity.runOnUiThread(player::stop);
    }

    @JavascriptInterface
    public void seekTo(int millis)
    {
        activity.runOnUiThread(() -> player.seekTo(millis));
    }

    @JavascriptInterface
    public int getCurrentPosition()
    {
        // Read directly, not posted, so it reflects only the control calls the UI thread has
        // already run; right after play it still gives 0 or the old stream's position.
        return player.getCurrentPosition();
    }

    @JavascriptInterface
    public int getDuration()
    {
        return player.getDuration();
    }

    @JavascriptInterface
    public String getTracks()
    {
        // JSON text from Player.getTracks; its index values are what selectTrack expects.
        return player.getTracks();
    }

    @JavascriptInterface
    public void selectTrack(int index)
    {
        activity.runOnUiThread(() -> player.selectTrack(index));
    }
}
