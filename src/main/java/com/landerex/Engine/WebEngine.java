/*
 * Hosts the app's web UI in a single WebView shared through a static field, and passes native
 * player events into the page's JavaScript. initApp must run before the other methods, because it
 * stores the host, starts the first load and installs the clients, the "Android" bridge and the
 * settings. pageLoadedSuccessfully is shared by the page client, retryLoad and reloadApp, and it
 * decides whether a failed load gets rescheduled. The player methods each build a call on
 * window.PLAYER, or window.keydown for back, and hand it to evaluateJavascript.
 */
package com.landerex.Engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.landerex.MainActivity;

import org.json.JSONObject;

public class WebEngine {

  private Activity activity;
  /**
   * Static, so the second constructor replaces the view seen by every instance. The last engine
   * built this way decides which view all instances drive.
   */
  public static WebView webView;
  private Device device;
  private Player player;
  private boolean pageLoadedSuccessfully = false;
  private Handler retryHandler = new Handler();
  private String host;

  private String TAG = "landerex Web View";
  WebEngine webEngine;

  public WebEngine(Activity activity) {
    this.activity = activity;
  }

  public WebEngine(WebView webView, Activity activity, Device device, Player player) {
    this.activity = activity;
    this.device = device;
    this.player = player;
    WebEngine.webView = webView;
  }

  public void initApp(String host) {
    this.host = host;
    // Appends the current millisecond count as a query string, as in host + "?1712345678901", so
    // each load requests a distinct URL.
    webView.loadUrl(host + "?" + new java.util.Date().getTime());

    // Logs console output
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage cm) {
        log(cm.lineNumber() + " |  " + cm.message());
        // Returning true marks the message as handled, so the WebView does not also do its own
        // default console logging.
        return true;
      }
    });

    webView.setWebViewClient(new LanderexWebViewClient(activity, host) {
      @Override
      public void onPageFinished(WebView view, String url) {
        // A non-empty document title is the only sign of success that this code uses. A page that
        // finishes with a blank title counts as a failure, just like an error.
        if (view.getTitle() != null && !view.getTitle().isEmpty()) {
          WebEngine.this.pageLoadedSuccessfully = true;
          WebEngine.this.log("WebView loaded successfully.");
        } else {
          WebEngine.this.log("WebView page load might have failed (empty title), retrying...");
          WebEngine.this.retryLoad();
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        WebEngine.this.log("WebView load error: " + description + " | Retrying...");
        WebEngine.this.retryLoad();
      }
    });

    // The cast needs the activity to be a MainActivity. Otherwise initApp throws
    // ClassCastException here.
    WebAppInterface appInterface = new WebAppInterface((MainActivity) activity, this, player);

    webView.requestFocus();
    // Page scripts reach the methods of appInterface through window.Android.
    webView.addJavascriptInterface(appInterface, "Android");
    webView.setBackgroundColor(Color.TRANSPARENT);

    WebSettings webSettings = webView.getSettings();
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);

    webSettings.setJavaScriptEnabled(true);
    webSettings.setDatabaseEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setMediaPlaybackRequiresUserGesture(false);

    webView.setInitialScale(device.getScale());
    webView.setKeepScreenOn(true);
  }

  /**
   * The flag is reset on every retry, so failed attempts keep rescheduling every 5 seconds, one
   * at a time, until a page finishes with a title.
   */
  private void retryLoad() {
    if (!pageLoadedSuccessfully) {
      // One failure can bring both an error and an untitled finish: keep a single retry pending.
      retryHandler.removeCallbacksAndMessages(null);
      retryHandler.postDelayed(() -> {
        log("Retrying to load WebView...");
        webView.loadUrl(host + "?" + new java.util.Date().getTime());
        // Clears the success flag, so that this fresh load is retried in turn if it fails.
        pageLoadedSuccessfully = false;
      }, 1000 * 5); // retry after 5 seconds
    }
  }

  public void reloadApp() {
    try {
      // WebView calls must run on the UI thread. The catch only covers exceptions thrown while the
      // task is posted, not ones thrown later inside the lambda.
      activity.runOnUiThread(() -> {
        pageLoadedSuccessfully = false; // reset flag on reload
        webView.reload();
      });

    } catch (Exception e) {
      log(e.getMessage());
    }
  }

  public void setBackgroundColor(int color) {
    try {
      activity.runOnUiThread(() -> webView.setBackgroundColor(color));

    } catch (Exception e) {
      log(e.getMessage());
    }
  }

  public void restartApp(Context context) {

    Intent mStartActivity = new Intent(activity, MainActivity.class);
    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    activity.startActivity(mStartActivity);
    activity.finish();
    // Ends the current process right after it requests a fresh MainActivity in a cleared task.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  public void isPlayingChanged(boolean isPlaying) {
    String js = "window.PLAYER.isPlayingChanged(" + isPlaying + ")";
    // Like the other event methods, this one does not switch threads, so it has to be called on
    // the UI thread.
    webView.evaluateJavascript(js, null);
  }

  public void playerError(int code, String message, String details) {
    // quote the texts so they cannot break out of the JS string literals
    String js = "window.PLAYER.playerError(" + code + "," + JSONObject.quote(String.valueOf(message)) + "," + JSONObject.quote(String.valueOf(details)) + ")";
    webView.evaluateJavascript(js, null);
  }

  public void buffering(int percentage, long playerTime) {
    // The percentage goes in as a quoted string with a percent sign, so 42 becomes '42%'.
    // playerTime goes in as a bare number.
    String js = "window.PLAYER.buffering('" + percentage + "%'," + playerTime + ")";
    webView.evaluateJavascript(js, null);
  }

  public void streamEnded() {
    String js = "window.PLAYER.streamEnd()";
    webView.evaluateJavascript(js, null);
  }

  public void tracksDetected() {

    String js = "window.PLAYER.getAndroidTracks();";
    webView.evaluateJavascript(js, null);
  }

  public void backPressed() {
    String js = "window.keydown({keyName:'back'})";
    webView.evaluateJavascript(js, null);
  }

  public void androidPlayerTimeUpdate() {
    String js = "window.PLAYER.androidPlayerTimeUpdate();";
    webView.evaluateJavascript(js, null);
  }

  public void log(String str) {
    Log.d(TAG, str);
  }
}
