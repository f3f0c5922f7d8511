/*
 * Boots MainActivity under Robolectric and prints the URL the WebView last loaded and whether a
 * JavaScript interface named "Android" is registered, asserting nothing.
 */
package com.landerex;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity in Robolectric, the app's host here: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        // A non-null result means the bridge the page calls is in place.
        System.out.println("Bridge Android registered: " + (shadowOf(webView).getJavascriptInterface("Android") != null));
    }
}
