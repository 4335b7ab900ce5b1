/*
 * A Robolectric shadow that replaces WebView's loadUrl with headers: it keeps the shadow's own
 * handling, then reports the WebView and URL to AppRunner.loaded, which decides what to log.
 */
package com.braderen.ndz;

import android.webkit.WebView;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, telling AppRunner of every URL that a WebView is sent (robolectric.properties). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * The real WebView lets AppRunner tell the engine page apart from any other WebView.
     */
    @RealObject private WebView realWebView;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        AppRunner.loaded(realWebView, url);
    }
}
