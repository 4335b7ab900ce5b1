// Stand-in for the hybrid-app engine's call context: not the real engine; see README.md.
package com.uzmap.pkg.uzcore.uzmodule;

import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleContext {
    private final UZWebView webView;
    private final String callback;
    private final JSONObject params;
    private boolean used;

    /** json: the page's arguments for this call; callback: the page's callback function name. */
    public UZModuleContext(UZWebView webView, String callback, String json) {
        this.webView = webView;
        this.callback = callback;
        JSONObject parsed;
        try {
            parsed = json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        this.params = parsed;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    /** Hands ret to the page's callback; when delete is true, later calls are dropped. */
    public void success(JSONObject ret, boolean delete) {
        if (used) {
            return;
        }
        if (delete) {
            used = true;
        }
        final String url = "javascript:" + callback + "(" + ret + ")";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.loadUrl(url);
        } else {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
    }
}
