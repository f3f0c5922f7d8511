/*
 * Drives MainActivity and the window.Android bridge under Robolectric on a 1000x500 dp mdpi
 * screen, where density 1 makes pixel sizes equal dp sizes. setUp builds and starts the activity,
 * takes the bridge registered on the WebView as "Android", and seeds an external storage directory
 * and ANDROID_ID "a1b2", so device and identity calls have known inputs. Tests call the bridge as
 * the page would, then idle the main looper, because many bridge methods post their work to the UI
 * thread. The retry tests advance the looper clock to pin the five-second reload delay.
 */
package com.landerex;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.landerex.Engine.WebAppInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1-6 and 8-11: MainActivity as it starts, and the bridge as the page calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h500dp-mdpi")
public class MainActivityTest
{
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebAppInterface bridge;

    @Before
    public void setUp()
    {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        ShadowEnvironment.addExternalDir("sdcard");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
    }

    private String lastJs()
    {
        // Idling first lets JavaScript that the bridge or activity posted to the UI thread run
        // before the last one is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void startLoadsThePageWithTheBridge()
    {
        String url = shadowOf(webView).getLastLoadedUrl();
        // \Q...\E quotes the app URL literally; the page is loaded with "?" and digits appended.
        assertTrue(url, url.matches("\\Q" + activity.getString(R.string.app_url) + "\\E\\?\\d+"));
        assertTrue(bridge != null);
        assertEquals(Color.TRANSPARENT, shadowOf(webView).getBackgroundColor());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getKeepScreenOn());

        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("page says hi", "app.js", 7, ConsoleMessage.MessageLevel.LOG));
        assertTrue(ShadowLog.getLogsForTag("landerex Web View").stream()
                .anyMatch(log -> log.msg.equals("7 |  page says hi")));
    }

    private long retries()
    {
        // Counts the retry log lines, the only outward sign that a reload was scheduled.
        return ShadowLog.getLogsForTag("landerex Web View").stream()
                .filter(log -> log.msg.equals("Retrying to load WebView...")).count();
    }

    @Test
    public void aFailedLoadIsLoadedAgainAfterFiveSeconds()
    {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        webView.loadUrl("about:blank");
        // One failure brings an error and then a finish without a title.
        client.onReceivedError(webView, -2, "offline", "http://x/");
        // The finish is reported for a new WebView that never loaded anything, so its title is
        // empty.
        client.onPageFinished(new WebView(activity), "http://x/");
        // After 4 of the 5 seconds the blank page is still the last load, so the retry does not
        // come early.
        ShadowLooper.idleMainLooper(4, SECONDS);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        // The last second brings the retry, which loads the app URL rather than calling reload.
        ShadowLooper.idleMainLooper(1, SECONDS);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.matches("\\Q" + activity.getString(R.string.app_url) + "\\E\\?\\d+"));
        // It is loaded again once, and no reload cancels that fresh load.
        assertEquals(1, retries());
        assertEquals(0, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void retryRules()
    {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A page that finishes without a title is loaded again.
        client.onPageFinished(new WebView(activity), "http://x/");
        // Five seconds is one full retry delay, so exactly one retry is logged.
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertEquals(1, retries());

        // Once a page with a title has loaded, an error no longer reloads it.
        client.onPageFinished(webView, "http://x/");
        client.onReceivedError(webView, -2, "offline", "http://x/");
        // Ten seconds covers two retry delays, so any retry caused by the error would have shown.
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertEquals(1, retries());
    }

    @Test
    public void backKeyGoesToThePage()
    {
        activity.onBackPressed();
        // The back key reaches the page as a keydown with keyName 'back', and the activity keeps
        // running.
        assertEquals("window.keydown({keyName:'back'})", lastJs());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void keyboardOpensAndCloses()
    {
        View decor = activity.getWindow().getDecorView();
        int height = decor.getHeight();
        // The window grows past the visible frame, as when the keyboard covers part of it.
        decor.layout(0, 0, decor.getWidth(), height * 2);
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("window.onKeyboardOpened && window.onKeyboardOpened(" + height + ");", lastJs());
        assertTrue(bridge.isKeyboardOpen());
        assertEquals(height, bridge.getKeybordHeight());

        // A field in the page has the focus.
        shadowOf(activity).setCurrentFocus(webView);
        // closeKeyboard is posted; lastJs idles the looper, so the page's onKeyboardClosed call
        // and the reset height are in place before the checks.
        bridge.closeKeyboard();
        assertEquals("window.onKeyboardClosed && window.onKeyboardClosed();", lastJs());
        assertFalse(bridge.isKeyboardOpen());
        assertEquals(0, bridge.getKeybordHeight());
    }

    @Test
    public void deviceFacts() throws Exception
    {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("tv box");
        // The boot serial number is read from this system property.
        ShadowSystemProperties.override("ro.boot.serialno", "SN42");
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("10.1.2.3/24"));
        // The IP comes from the active network's link properties, and the /24 prefix is dropped in
        // the answer.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);

        assertEquals("a1b2", bridge.getDeviceId());
        // A model that does not start with the manufacturer gets the capitalised manufacturer in
        // front and keeps its own case.
        assertEquals("Acme tv box", bridge.getDeviceName());
        assertEquals("SN42", bridge.getBootSerialNo());
        assertEquals("10.1.2.3", bridge.getIP());
        // The pattern allows an empty string, or six upper-case hex pairs joined by colons.
        assertTrue(bridge.getEthernetMac().matches("|([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals(1000, bridge.getScreenWidth());
        assertEquals(500, bridge.getScreenHeight());
        assertEquals(20, bridge.getScale());

        // A model that starts with the manufacturer is used alone, with every word capitalised.
        ShadowBuild.setModel("acme tv box");
        assertEquals("Acme Tv Box", bridge.getDeviceName());
    }

    private File identityFile()
    {
        // The identity file on shared storage, which the tests write and read directly.
        return new File(Environment.getExternalStorageDirectory(), ".landerex/device_identity.json");
    }

    private void writeIdentityFile(String json) throws Exception
    {
        identityFile().getParentFile().mkdirs();
        Files.writeString(identityFile().toPath(), json);
    }

    private void setAllFilesAccess(int mode)
    {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // Sets the all-files-access app op for this app; per identityRules, hasAllFilesAccess
        // follows it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                android.os.Process.myUid(), activity.getPackageName(), mode);
    }

    @Test
    public void deviceIdentityIsKeptOnSharedStorage() throws Exception
    {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        // No identity file exists yet, so there is no persistent id either.
        assertFalse(bridge.hasPersistentDeviceId());

        bridge.syncPersistentDeviceId();
        // sync writes the current ANDROID_ID as persistent_id.
        assertEquals("a1b2", new JSONObject(Files.readString(identityFile().toPath())).getString("persistent_id"));

        JSONObject identity = new JSONObject(bridge.getDeviceIdentity());
        assertEquals("a1b2", identity.getString("android_id"));
        assertEquals("a1b2", identity.getString("registered_device_id"));
        assertFalse(identity.getBoolean("android_id_changed"));
        assertTrue(identity.getBoolean("has_storage_access"));
    }

    @Test
    public void identityRules() throws Exception
    {
        // Written before access is denied, so the file exists but must not be read.
        writeIdentityFile("{\"registered_device_id\":\"old\"}");
        setAllFilesAccess(AppOpsManager.MODE_ERRORED);
        assertFalse(bridge.hasAllFilesAccess());

        // Without all-files access nothing is read, and asking sends the user to settings.
        assertEquals("", bridge.getPersistentDeviceId());
        // Without access there is no stored id to compare, so ANDROID_ID counts as unchanged.
        assertFalse(bridge.hasAndroidIdChanged());
        bridge.requestAllFilesAccess();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The settings screen targets this app's own package.
        assertEquals("package:com.landerex", settings.getDataString());

        // With it, the id falls back to registered_device_id, and differs from ANDROID_ID.
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        // The empty answer given without access was not kept, since the stored id is read as soon
        // as access is allowed.
        assertEquals("old", bridge.getPersistentDeviceId());
        // "old" differs from ANDROID_ID "a1b2", so the id counts as changed.
        assertTrue(bridge.hasAndroidIdChanged());
        assertTrue(new JSONObject(bridge.getDeviceIdentity()).getBoolean("android_id_changed"));

        // The id is cached until the app comes back to the front.
        writeIdentityFile("{\"persistent_id\":\"new\"}");
        assertEquals("old", bridge.getPersistentDeviceId());
        // pause then resume runs onResume, which tells Device that storage access may have changed
        // and drops the cached id.
        controller.pause().resume();
        assertEquals("new", bridge.getPersistentDeviceId());
    }

    @Test
    public void messages()
    {
        bridge.toastLong("long one");
        // Toasts are posted to the UI thread, so the looper is idled before the latest one is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("long one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        bridge.toastShort("short one");
        ShadowLooper.idleMainLooper();
        assertEquals("short one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        bridge.alertDialog("Update", "A new version is ready", "OK");
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(dialog).getTitle());
        assertEquals("A new version is ready", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The positive button dismisses the dialog once the looper runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void screenAndApp()
    {
        bridge.setFullScreen();
        ShadowLooper.idleMainLooper();
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Only these two flags are checked; other visibility bits are masked off.
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);

        bridge.setBackgroundColor(Color.RED);
        ShadowLooper.idleMainLooper();
        assertEquals(Color.RED, shadowOf(webView).getBackgroundColor());

        bridge.reloadApp();
        ShadowLooper.idleMainLooper();
        // reloadApp reloads the current page rather than loading the URL again, and counts as one
        // reload.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        bridge.restartApp();
        ShadowLooper.idleMainLooper();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart starts MainActivity in a new cleared task, finishes this activity and kills
        // the process.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private void addApp(String packageName, String category)
    {
        // Registers an activity with a MAIN filter in the given category, so the package manager
        // can resolve a launch intent for the package.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void launchesOtherApps()
    {
        addApp("com.example.phone", Intent.CATEGORY_LAUNCHER);
        assertTrue(bridge.launchApp("com.example.phone"));
        assertEquals("com.example.phone.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // An app with only a leanback launcher entry is started too.
        addApp("com.example.tv", Intent.CATEGORY_LEANBACK_LAUNCHER);
        assertTrue(bridge.launchApp("com.example.tv"));
        assertEquals("com.example.tv.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A package with no launch intent starts nothing.
        assertFalse(bridge.launchApp("com.example.none"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clearsAPackagesData()
    {
        List<Object[]> calls = new ArrayList<>();
        // A dynamic proxy takes the place of the package service binder; it records the arguments
        // of clearApplicationUserData and returns null for every call.
        IPackageManager packageService = (IPackageManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IPackageManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("clearApplicationUserData"))
                        calls.add(args);
                    return null;
                });
        ShadowServiceManager.addBinderService("package", IPackageManager.class, packageService);

        assertTrue(bridge.clearApplicationUserData("com.example.tv"));
        assertEquals(1, calls.size());
        // The first argument is the package name the page passed.
        assertEquals("com.example.tv", calls.get(0)[0]);
    }

    @Test
    public void defaultLauncher()
    {
        PackageManager pm = activity.getPackageManager();
        ComponentName main = new ComponentName(activity, MainActivity.class);
        // Posted to the UI thread, so the looper is idled before the enabled state and the chooser
        // are checked.
        bridge.requestDefault();
        ShadowLooper.idleMainLooper();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(main));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent home = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        // A preferred HOME activity is added so clearDefaults has something to remove; afterwards
        // none remain for this package.
        pm.addPreferredActivity(homeFilter, IntentFilter.MATCH_CATEGORY_EMPTY, null, main);
        bridge.clearDefaults();
        assertEquals(0, pm.getPreferredActivities(new ArrayList<>(), new ArrayList<>(), "com.landerex"));

        RoleManager roles = activity.getSystemService(RoleManager.class);
        // The home role is made available before the selection is asked for.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_HOME);
        bridge.showLauncherSelection();
        ShadowLooper.idleMainLooper();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The request carries ROLE_HOME as its role name.
        assertEquals(RoleManager.ROLE_HOME, request.getStringExtra(Intent.EXTRA_ROLE_NAME));
    }
}
