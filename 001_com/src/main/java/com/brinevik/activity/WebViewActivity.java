/*
 * Shows one web page, taken from the loadUrl intent extra, and wires it to a NativePlugin that
 * drives the title bar, dialogs and custom keyboard. onCreate installs a generic title bar,
 * creates the plugin, registers it through LongPressHelper, and sets NativeWebViewClient and an
 * alert-handling chrome client before loading the URL, so the page can reach the plugin from its
 * first script. Any touch on the WebView hides an open custom keyboard.
 */
package com.brinevik.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.brinevik.ResourceUtil;

public class WebViewActivity extends Activity implements View.OnTouchListener {
    private WebView       webView;
    private NativePlugin  nativePlugin;
    private LinearLayout  titleBarLayout;

    /**
     * Passed to NativeWebViewClient but never assigned in this class, so it is null there.
     */
    private String        tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "activity_webview"));
        webView = findViewById(ResourceUtil.getIdentifier(this, "id", "wv"));
        webView.setOnTouchListener(this);
        View view = LayoutInflater.from(this).inflate(ResourceUtil.getLayoutId(this, "title_bar"), null);
        titleBarLayout = this.findViewById(ResourceUtil.getIdentifier(this, "id",
                "title_bar_layout_register"));
        // Whatever the layout held is replaced with the generic title_bar, which the page can
        // later swap through NativePlugin.updateTitleInfo.
        titleBarLayout.removeAllViews();
        titleBarLayout.addView(view);
        Intent intent = getIntent();
        String loadUrl = intent.getStringExtra("loadUrl");

        LongPressHelper webSetting = new LongPressHelper();
        nativePlugin = new NativePlugin(this, webView, titleBarLayout);
        // The same plugin instance is given to the page and to the WebViewClient, so both share
        // its state.
        webSetting.prepareWebview(webView, nativePlugin);
        webSetting.registerJsInterface(webView, nativePlugin);
        webView.setWebViewClient(new NativeWebViewClient(this, nativePlugin, tag));
        setSupportJsAlert(true);
        webView.loadUrl(loadUrl);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    
    private void hideKeyboardIfShown() {
        if (nativePlugin.getKeyBoard() != null
                && nativePlugin.getKeyBoard().getBoardView().getVisibility() == View.VISIBLE) {
            nativePlugin.getKeyBoard().hideKeyboard();
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the WebView still handles the touch after the keyboard is hidden.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (nativePlugin.getKeyBoard() != null
                        && nativePlugin.getKeyBoard().getBoardView().getVisibility() == View.VISIBLE) {
                    nativePlugin.getKeyBoard().hideKeyboard();
                }
                break;
            default:
                break;
        }
        return false;
    }


    @Override
    public void finish() {
        super.finish();
    }
    
    /** 
     * js弹出框代理方法实现
     */
    public void setSupportJsAlert(boolean isSupport) {
        final Activity activity = this;
        // With false the chrome client is removed entirely.
        if (!isSupport) {
            webView.setWebChromeClient(null);
            return;
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The dialog cannot be cancelled, and its only button confirms the JsResult;
                // returning true tells the WebView the alert is handled here.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("提示：")
                        .setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        });
                builder.setCancelable(false);
                builder.create();
                builder.show();
                return true;
            }
        });
       
    }
}
