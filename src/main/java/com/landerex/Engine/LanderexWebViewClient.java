/*
 * Extends WebViewClient and stores an activity and a host string, but overrides no callbacks, so
 * WebView navigation keeps its default handling.
 */
package com.landerex.Engine;

import android.app.Activity;
import android.webkit.WebViewClient;

public class LanderexWebViewClient extends WebViewClient
{
    private Activity activity;
    private String host;

    public LanderexWebViewClient(Activity activity, String host)
    {
        this.activity = activity;
        this.host = host;
    }
}
