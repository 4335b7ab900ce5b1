/*
 * Keeps every navigation inside the WebView it started in and ties the NativePlugin's wait panel
 * to page loads. The panel is shown on each page start and hidden on each page finish. The
 * constructor keeps only the plugin.
 */
package com.brinevik.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 页面内的链接留在本WebView中打开，加载时显示等待框
 */
public class NativeWebViewClient extends WebViewClient {
    private final NativePlugin nativePlugin;

    public NativeWebViewClient(Activity activity, NativePlugin nativePlugin, String tag) {
        this.nativePlugin = nativePlugin;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and returning true stops the system from handing the link to
        // another app.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Every start, redirects included, calls showWaitPanel with the new URL; the matching hide
        // comes from onPageFinished.
        nativePlugin.showWaitPanel(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        nativePlugin.hideWaitPanel();
    }
}
