// Stand-in for the hybrid-app engine's web view: not the real engine; see README.md.
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;

import java.util.HashMap;
import java.util.Map;

public class UZWebView extends WebView {
    private final Activity activity;
    private final Map<Integer, UZModule> pending = new HashMap<Integer, UZModule>();

    public UZWebView(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Remembers which module started the request with this code. */
    public void registerRequest(int requestCode, UZModule module) {
        pending.put(requestCode, module);
    }

    /** The hosting activity forwards its results here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UZModule module = pending.remove(requestCode);
        if (module != null) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }
}
