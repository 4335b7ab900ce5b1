/*
 * Sets up a WebView for a page that talks to native code through a JS bridge. prepareWebview turns
 * on JavaScript, DOM storage and script-opened windows and swallows long presses.
 * registerJsInterface then exposes the NativePlugin object to the page under JS_INTERFACE_NAME.
 */
package com.brinevik.activity;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class LongPressHelper {
    /** 页面调用原生方法所用的js对象名 */
    public static final String JS_INTERFACE_NAME = "NativePlugin";

    /**
     * 页面及其js桥所需的设置，屏蔽页面长按
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void prepareWebview(WebView webView, NativePlugin nativePlugin) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long click, so the WebView's own long-press
                // handling, such as text selection, never starts.
                return true;
            }
        });
    }

    /**
     * 注册js桥
     */
    @SuppressLint("JavascriptInterface")
    public void registerJsInterface(WebView webView, NativePlugin nativePlugin) {
        // AppRunner's plugin() looks the object up again under this same name, so both sides must
        // keep it.
        webView.addJavascriptInterface(nativePlugin, JS_INTERFACE_NAME);
    }
}
