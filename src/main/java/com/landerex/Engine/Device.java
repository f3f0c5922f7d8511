/*
 * Gives the app device-level operations through a host activity: soft-keyboard tracking, hardware
 * and network identifiers, a persistent ID on shared storage, app launching and data clearing,
 * dialogs, toasts, screen metrics and launcher requests. A layout listener registered in the
 * constructor detects keyboard changes and stores them in isKeyboardVisible and keyboardHeight,
 * which closeKeyboard also updates. It reports each change to the page in WebEngine.webView as a
 * JavaScript call. getPersistentDeviceId reads the persistent ID from a JSON file and caches
 * non-empty results, and syncPersistentDeviceId rewrites it from the current Android ID; both need
 * storage access granted first.
 */
package com.landerex.Engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.landerex.MainActivity;
import com.landerex.utils.APKDownloader;
import com.landerex.utils.APKInstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class Device
{
    private Activity activity;
    /**
     * Directory in the root of shared external storage, outside the app's private directories, so
     * using it needs the access that hasAllFilesAccess checks.
     */
    private static final String IDENTITY_DIR = ".landerex";
    private static final String IDENTITY_FILE = "device_identity.json";

    /**
     * Shared between the layout listener and closeKeyboard; the listener only notifies the page
     * when its new measurement differs from this flag.
     */
    private boolean isKeyboardVisible = false;
    private int keyboardHeight = 0;
    private final List<OnKeyboardVisibilityListener> keyboardListeners = new ArrayList<>();

    /**
     * Keyboard tracking starts at construction, because the layout listener is registered here.
     */
    public Device(Activity activity)
    {
        this.activity = activity;
        initKeyboardListener();
    }
    private void initKeyboardListener()
    {
        final View contentView = activity.getWindow().getDecorView();

        // Runs after every layout pass of the decor view, so it reports only transitions, not
        // every pass.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect r = new Rect();
            contentView.getWindowVisibleDisplayFrame(r);

            int visibleHeight = r.height();
            int totalHeight = contentView.getHeight();

            int heightDiff = totalHeight - visibleHeight;
            // Example: a total height of 1000 and a visible frame of 700 give a difference of 300,
            // which exceeds 150, so the keyboard counts as open with height 300; a difference of
            // 100 stays below the threshold.
            boolean visible = heightDiff > totalHeight * 0.15; // 15% threshold

            if (visible != isKeyboardVisible) {
                if (visible) { isKeyboardVisible = true; keyboardHeight = heightDiff;
                    // Posting queues the script on the web view's thread; the "&&" guard skips the
                    // call when the page has not defined the handler, so such pages get no script
                    // error.
                    WebEngine.webView.post(() -> WebEngine.webView.evaluateJavascript("window.onKeyboardOpened && window.onKeyboardOpened(" + keyboardHeight + ");", null));
                } else { isKeyboardVisible = false; keyboardHeight = 0;
                    WebEngine.webView.post(() -> WebEngine.webView.evaluateJavascript("window.onKeyboardClosed && window.onKeyboardClosed();", null));
                }
            }
        });
    }

    public int getKeybordHeight()
    {
        return this.keyboardHeight;
    }

    public void closeKeyboard()
    {
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens and no event is sent.
        View view = activity.getCurrentFocus();
        if(view!= null)
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // State is reset before the layout listener runs again, so when the keyboard actually
            // disappears that listener sees no change and sends no second close event.
            isKeyboardVisible = false; keyboardHeight = 0;
            WebEngine.webView.post(() -> WebEngine.webView.evaluateJavascript("window.onKeyboardClosed && window.onKeyboardClosed();",null));
        }
    }

    public interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible, int keyboardHeight);
    }

    public void removeKeyboardListener(OnKeyboardVisibilityListener listener) {
        keyboardListeners.remove(listener);
    }

    public boolean isKeyboardOpen() {
        return isKeyboardVisible;
    }

    public String getDeviceId()
    {
        String id = Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d("TAG", "getDeviceId: " + id);
        return id;
    }

    public String getEthernetMac()
    {
        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces)
            {
                String name = intf.getName();
                // Matching ignores case, and the first such interface with a non-empty hardware
                // address wins.
                if (!name.toLowerCase().startsWith("eth")) // Ethernet interfaces only
                    continue;

                byte[] macBytes = intf.getHardwareAddress();
                if (macBytes == null || macBytes.length == 0)
                    continue;

                StringBuilder sb = new StringBuilder();
                for (byte b : macBytes)
                {
                    // Each byte becomes two uppercase hex digits and a colon: bytes 0x02, 0x1A
                    // give "02:1A:", and the trailing colon is then cut to "02:1A".
                    sb.append(String.format("%02X:", b));
                }

                // Remove last colon
                if (sb.length() > 0)
                    sb.setLength(sb.length() - 1);

                return sb.toString();
            }
        }
        catch (Exception e)
        {
            Log.d("TAG", "getEthernetMac: " + e.getMessage());
            // An empty string means both "no Ethernet interface" and "enumeration failed", so
            // callers cannot tell them apart.
            return "";
        }

        return "";
    }
    @SuppressLint("PrivateApi")
    public String getBootSerialNo()
    {
        try
        {
            // Reads the ro.boot.serialno property through the hidden SystemProperties.get(key,
            // default) by reflection; an unset property yields the "" default, and any reflection
            // failure also returns "".
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);

            return (String) get.invoke(null, "ro.boot.serialno", "");
        }
        catch (Exception e)
        {
            Log.d("TAG", "getBootSerialNo: " + e.getMessage());
            return "";
        }
    }
    /**
     * Three tiers: from R the all-files-access special permission is checked, from M to Q the
     * WRITE_EXTERNAL_STORAGE runtime permission, and below M write access is granted at install
     * time, so true is returned.
     */
    public boolean hasAllFilesAccess()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
        {
            return android.os.Environment.isExternalStorageManager();
        }
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            return this.activity.checkSelfPermission(
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        else
        {
            return true;
        }
    }
    /**
     * Only opens a settings screen or the runtime prompt and returns at once; the user's answer
     * arrives later, so callers must check hasAllFilesAccess again and may call
     * onStorageAccessMayHaveChanged to drop a stale cached ID.
     */
    public void requestAllFilesAccess()
    {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
        {
            if (!android.os.Environment.isExternalStorageManager())
            {
                try
                {
                    android.content.Intent intent =
                            new android.content.Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);

                    intent.setData(android.net.Uri.parse("package:" + this.activity.getPackageName()));
                    this.activity.startActivity(intent);
                }
                catch (Exception e)
                {
                    // If the per-app settings screen cannot be started, the general
                    // all-files-access list opens instead, where the user has to find the app.
                    android.content.Intent intent =
                            new android.content.Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    this.activity.startActivity(intent);
                }
            }
        }
        else
        {
            // Nothing is requested below M because the permission is already held there.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            {
                if (this.activity.checkSelfPermission(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    // The request code 1001 comes back to the activity's permission result
                    // callback.
                    this.activity.requestPermissions(
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1001
                    );
                }
            }
        }
    }
    /**
     * Holds only a non-empty ID; an empty result is never cached, so later calls keep retrying the
     * file until an ID is found.
     */
    private String cachedPersistentId;

    public String getPersistentDeviceId()
    {

        // Once cached, the value is returned without rechecking storage access, which is why
        // onStorageAccessMayHaveChanged and syncPersistentDeviceId clear it.
        if (this.cachedPersistentId != null && !this.cachedPersistentId.isEmpty())
            return this.cachedPersistentId;

        if (!canWriteSharedStorage())
        {
            Log.d("TAG", "getPersistentDeviceId: storage access not granted");
            return "";
        }

        try
        {
            File file = getIdentityFile();
            JSONObject json = readIdentityFile(file);

            // persistent_id is preferred; registered_device_id is used for a file that holds only
            // that key.
            String id = json.optString("persistent_id", "");
            if (id.isEmpty())
                id = json.optString("registered_device_id", "");

            if (!id.isEmpty())
            {
                this.cachedPersistentId = id;
                return id;
            }
        }
        catch (Exception e)
        {
            // Read or parse failures are logged and reported as "", the same as no stored ID.
            Log.d("TAG", "getPersistentDeviceId: " + e.getMessage());
        }

        return "";
    }

    /**
     * Returns false whenever either ID is unknown, so a device without storage access or without a
     * stored ID never reports a change; true only when both exist and differ.
     */
    public boolean hasAndroidIdChanged()
    {
        String persistentId = getPersistentDeviceId();
        String androidId = getDeviceId();

        if (persistentId.isEmpty() || androidId.isEmpty())
            return false;

        return !persistentId.equals(androidId);
    }
    public void syncPersistentDeviceId()
    {
        // Cleared first so that a skipped or failed sync leaves no stale value and the next read
        // goes back to the file.
        this.cachedPersistentId = null;

        if (!canWriteSharedStorage())
        {
            Log.d("TAG", "syncPersistentDeviceId: storage access not granted");
            return;
        }

        try
        {
            // Selalu ambil Android ID saat ini dan jadikan sebagai persistent ID baru
            String androidId = getDeviceId();
            if (androidId == null || androidId.isEmpty())
                return;

            File file = getIdentityFile();
            // The existing JSON is read and updated rather than replaced, so any other keys in the
            // file survive the rewrite.
            JSONObject json = readIdentityFile(file);

            json.put("persistent_id", androidId);
            json.put("registered_device_id", androidId);
            // Milliseconds since the epoch at the moment of this sync.
            json.put("synced_at", System.currentTimeMillis());

            writeIdentityFile(file, json);
            this.cachedPersistentId = androidId;

            Log.d("TAG", "syncPersistentDeviceId: updated to " + androidId);
        }
        catch (Exception e)
        {
            Log.d("TAG", "syncPersistentDeviceId: " + e.getMessage());
        }
    }

    /**
     * Goes through getPersistentDeviceId, so it may read the file and fills the cache on success.
     */
    public boolean hasPersistentDeviceId()
    {
        String id = getPersistentDeviceId();
        return id != null && !id.isEmpty();
    }
    public void onStorageAccessMayHaveChanged()
    {
        this.cachedPersistentId = null;
    }
    public String getDeviceIdentity()
    {
        try
        {
            JSONObject json = new JSONObject();
            // Fetched first so that the later hasAndroidIdChanged and hasPersistentDeviceId calls
            // are served from the cache when an ID exists.
            String persistentId = getPersistentDeviceId();

            json.put("android_id", getDeviceId());

            if (persistentId != null && !persistentId.isEmpty())
            {
                json.put("persistent_id", persistentId);
                json.put("registered_device_id", persistentId);
            }

            // Flag apakah Android ID berubah dari persistent registered
            json.put("android_id_changed", hasAndroidIdChanged());
            json.put("boot_serial", getBootSerialNo());
            json.put("ethernet_mac", getEthernetMac());
            json.put("model", getDeviceName());
            json.put("has_storage_access", hasAllFilesAccess());
            json.put("has_persistent_id", hasPersistentDeviceId());

            return json.toString();
        }
        catch (Exception e)
        {
            Log.d("TAG", "getDeviceIdentity: " + e.getMessage());
            // Any exception while building the object yields an empty JSON object string rather
            // than partial data.
            return "{}";
        }
    }

    private boolean canWriteSharedStorage()
    {
        return hasAllFilesAccess();
    }

    /**
     * Creates the hidden directory when absent, even on read paths, so a later write can create
     * the file inside it.
     */
    private File getIdentityFile()
    {
        File dir = new File(Environment.getExternalStorageDirectory(), IDENTITY_DIR);

        if (!dir.exists())
        {
            dir.mkdirs();
        }

        return new File(dir, IDENTITY_FILE);
    }

    /**
     * A missing or empty file gives an empty object, so callers can always call optString or put
     * on the result; malformed content throws and is handled by the callers' catch blocks.
     */
    private JSONObject readIdentityFile(File file) throws Exception
    {
        if (!file.exists())
            return new JSONObject();

        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file)))
        {
            String line;

            while ((line = reader.readLine()) != null)
            {
                // Lines are joined without separators; parsing the JSON does not depend on the
                // line breaks.
                sb.append(line);
            }
        }

        if (sb.length() == 0)
            return new JSONObject();

        return new JSONObject(sb.toString());
    }

    private void writeIdentityFile(File file, JSONObject json) throws Exception
    {
        // With append set to false the file is truncated, so the new JSON replaces all previous
        // contents.
        try (FileWriter writer = new FileWriter(file, false))
        {
            writer.write(json.toString());
        }
    }
    public void installApk(String url,String fileName)
    {

        try {

            Log.d("InstallAPK", "installApk: "+url);
            // The downloader gets an installer built for the same file name, and downloadAPK
            // starts the work; exceptions during setup are printed and otherwise ignored.
            APKDownloader downloader = new APKDownloader(activity, url, fileName, new APKInstaller(activity, fileName));
            downloader.downloadAPK();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void toastLong(String message)
    {
        Toast.makeText(this.activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    public void toastShort(String message)
    {
        Toast.makeText(this.activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public int getScreenWidth()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getMetrics reports the size available to the app on the default display, which can be
        // smaller than the physical panel.
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public int getScreenHeight()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public String getIP()
    {
        String ip = "";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            ConnectivityManager cm = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without an active network the link-property lookup is skipped and the interface scan
            // below is used.
            if (cm.getActiveNetworkInfo() != null) {
                LinkProperties linkProperties = cm.getLinkProperties(cm.getActiveNetwork());
                if (linkProperties != null)
                {
                    List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                    for (LinkAddress address : linkAddresses) {
                        InetAddress inetAddress = address.getAddress();
                        // Returns the first non-loopback IPv4 address of the active network; IPv6
                        // addresses are skipped.
                        if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress())
                        {
                            ip = inetAddress.getHostAddress();
                            return ip;
                        }
                    }
                }
            }
        }
        try
        {
            // Fallback scan over every interface that is up and not loopback, returning its first
            // IPv4 address; the result stays "" if none is found or enumeration throws.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (!intf.isUp() || intf.isLoopback()) continue;
                for (InetAddress addr : Collections.list(intf.getInetAddresses()))
                {
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
                    {
                        ip = addr.getHostAddress();
                        return ip;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ip;
    }


    public String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The prefix test is case-sensitive: manufacturer "Google" with model "Google Pixel" gives
        // "Google Pixel", while "samsung" with "SM-T500" gives "Samsung SM-T500".
        if (model.startsWith(manufacturer))
            return Utils.capitalize(model);
        else
            return Utils.capitalize(manufacturer) + " " + model;
    }

    public void exitApp()
    {
        // Ends the whole process at once with status 0, without running activity lifecycle
        // callbacks.
        System.exit(0);
    }

    public void alertDialog(String title, String message, String buttonText)
    {
        AlertDialog.Builder myAlert = new AlertDialog.Builder(this.activity);

        // Not cancelable, so back presses and outside taps do not close it; only the single button
        // dismisses it.
        myAlert.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonText, (dialog, which) -> dialog.dismiss())
                .show();
    }

    public void setFullScreen()
    {
        // These flags hide the status and navigation bars; without an immersive flag the system
        // shows them again after user interaction.
        this.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public int getScale()
    {
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        // The result is width / 50 truncated: a 1920-pixel display gives 1920 / 5000 = 0.384,
        // times 100 = 38.4, returned as 38.
        double val = width / 5000d;
        val = val * 100d;
        return (int) val;
    }

    public boolean launchApp(String packageName)
    {
        try
        {
            Intent leanbackIntent = activity
                    .getPackageManager()
                    .getLeanbackLaunchIntentForPackage(packageName);

            Intent launchIntent = activity
                    .getPackageManager()
                    .getLaunchIntentForPackage(packageName);

            // The regular launch intent is preferred; the leanback intent fetched above is used
            // only when the app has no regular launcher entry.
            if(launchIntent!=null)
            {
                activity.startActivity(launchIntent);
                return true;
            }

            if(leanbackIntent!=null)
            {
                activity.startActivity(leanbackIntent);
                return true;
            }
        }
        catch (Exception e)
        {
            Log.d("TAG", "launchApp: error " + e.getMessage());
            return false;
        }

        // Reached when the package has neither intent, which includes a package that is not
        // installed.
        return false;
    }

    public boolean clearApplicationUserData(String packageName)
    {
        try
        {
            // Hidden platform path by reflection: the "package" service binder becomes an
            // IPackageManager through its Stub, then clearApplicationUserData(packageName,
            // observer, userId) is invoked for the current user.
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Method getService = serviceManager.getMethod("getService", String.class);
            Object packageBinder = getService.invoke(null, "package");

            Class<?> stubClass = Class.forName("android.content.pm.IPackageManager$Stub");
            Method asInterface = stubClass.getMethod("asInterface", android.os.IBinder.class);
            Object packageManager = asInterface.invoke(null, packageBinder);

            Class<?> iPackageManagerClass = Class.forName("android.content.pm.IPackageManager");
            Class<?> observerClass = Class.forName("android.content.pm.IPackageDataObserver");
            Method clearUserData = iPackageManagerClass.getMethod("clearApplicationUserData", String.class, observerClass, int.class);

            int userId = getCurrentUserId();
            // The observer is null, so no completion callback arrives; true only means the call
            // returned without throwing.
            clearUserData.invoke(packageManager, packageName, null, userId);
            return true;
        }
        catch (Exception e)
        {
            Log.d("TAG", "clearApplicationUserData: error " + e.getMessage());
            // Any failure, including a missing class or method or a refusal from the service
            // wrapped in an InvocationTargetException, returns false.
            return false;
        }
    }
    @SuppressLint("PrivateApi")
    private int getCurrentUserId()
    {
        try
        {
            Class<?> userHandle = Class.forName("android.os.UserHandle");
            // UserHandle.myUserId is hidden and read by reflection; if that fails, user 0 is used.
            return (int) userHandle.getDeclaredMethod("myUserId").invoke(null);
        }
        catch (Exception ignored)
        {
        }
        return 0;
    }

    public void clearDefaults()
    {
        // Removes preferred-activity defaults that point to this app's own package.
        activity
                .getPackageManager()
                .clearPackagePreferredActivities(activity.getPackageName());
    }

    public void requestDefault()
    {
        PackageManager pm = activity.getPackageManager();

        // enabling MainActivity
        ComponentName componentName = new ComponentName(activity, MainActivity.class);

        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        // Starting dialog
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);

        // The chooser lists the activities that handle the HOME intent so the user can pick one.
        Intent chooser = Intent.createChooser(selector, "Select Launcher");
        activity.startActivity(chooser);
    }

    /**
     * Only from Android Q, and only when the home role exists and this app does not hold it, is
     * the system role request opened; otherwise nothing happens.
     */
    void showLauncherSelection()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
        {
            RoleManager roleManager = (RoleManager) activity.getSystemService(Context.ROLE_SERVICE);

            if (roleManager.isRoleAvailable(RoleManager.ROLE_HOME) && !roleManager.isRoleHeld(RoleManager.ROLE_HOME))
            {
                Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME);
                activity.startActivity(intent);
            }
        }
    }
}
