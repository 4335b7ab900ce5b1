/*
 * Connects a WebView page to native Android features: the page calls the @JavascriptInterface
 * methods with JSON strings, and results go back by loading "javascript:" URLs that name a
 * callback the page supplied. Interface calls arrive off the UI thread, so every view change is
 * posted through activity.runOnUiThread or through one of the Handlers, which are bound to the
 * thread that constructs the plugin (onCreate in WebViewActivity). Each keyboard request creates a
 * new keyboard and stores the page callback in input_callback, and updateDigitNumber reports every
 * keystroke through it. Both payment paths store the order number in the static ORDERNO, and the
 * payment-result handler later appends it to a fixed callback URL.
 */
package com.brinevik.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brinevik.ResourceUtil;
import com.brinevik.consts.Constans;
import com.brinevik.mbank.util.security.AESToCoder;
import com.brinevik.mbank.util.security.CrypKeyUtil;
import com.brinevik.mbank.util.security.CryptoUtil;
import com.brinevik.mbank.util.security.activity.keyboard.AllKeyToBoard;
import com.brinevik.mbank.util.security.activity.keyboard.KeyBoardJsImpl;
import com.brinevik.utils.PayResult;

import java.security.Key;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NativePlugin implements KeyBoardJsImpl {
    /**
     * Title bar views, replaced each time updateTitleInfo inflates a fresh title layout, so they
     * always refer to the newest bar.
     */
    ImageView leftButton;
    TextView  titleTextView;
    Button rightButton;
    AllKeyToBoard keyBoard;
    /**
     * JSON of the latest visible right button; its func is read when the button is clicked, not
     * when the bar is built.
     */
    JSONObject rightButtonInfo;
    /**
     * Results of the two encryption calls; they are kept here and also handed to the handlers as
     * message payloads.
     */
    String key,encryptCallback,encryptedData,encryptedKey,keyCallback;
    String alipayResponse;
    /**
     * Callback of the most recently opened keyboard; opening another keyboard sends all later
     * keystrokes to the new callback.
     */
    private String input_callback;

    private IWXAPI        wxApi;
    /**
     * Calls callback('data','key') on the handler's thread; msg.obj must be a three-element String
     * array, e.g. {"cb","X1","k"} loads javascript:cb('X1','k').
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String[] sent = (String[]) msg.obj;
                webView.loadUrl("javascript:"+sent[0]+"('" + sent[1] + "','" + sent[2] + "')");
            }
        }
    }, keyHandler = new Handler() {
        // keyHandler works like mHandler but takes a two-element array {callback, value} and loads
        // callback('value').
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String[] sent = (String[]) msg.obj;
                webView.loadUrl("javascript:"+sent[0]+"('" + sent[1] + "')");
            }
        }
    };
    /**
     * Static, so the order number outlives this plugin instance; both payment calls overwrite it.
     */
    public static String ORDERNO="";
    private LoadingDialog progressDialog;
    /**
     * Builders are reused across calls, and each call overwrites title, message and buttons before
     * showing.
     */
    private AlertDialog.Builder alertBuilder, chooseAlertBuilder;
    public static String        TAG            = "TAG";                                                                                       // 日志标签常量
    /**
     * The what code the payment thread uses for its result message to zfbmhandler.
     */
    private static final int    SDK_PAY_FLAG   = 1;
    private static final int    SDK_AUTH_FLAG  = 2;
    Activity activity;
    WebView webView;
    LinearLayout titleBarLayout;
    
    /**
     * Nothing is displayed here; the title bar and dialogs appear only when the page calls in.
     */
    public NativePlugin(Activity activity, WebView webView, LinearLayout titleBarLayout) {
        this.activity = activity;
        this.webView = webView;
        this.titleBarLayout = titleBarLayout;
    }


    /**
     * Returns the keyboard from the last show*KeyBoard call, or null if none was shown;
     * WebViewActivity uses it to hide the keyboard on touch.
     */
    public AllKeyToBoard getKeyBoard() {
        return keyBoard;
    }

    public void setKeyBoard(AllKeyToBoard keyBoard) {
        this.keyBoard = keyBoard;
    }


    /**
     * 显示等待loading框
     * @param info
     */
    @JavascriptInterface
    public void showWaitPanel(String info) {
        // The dialog is created on first use and reused afterwards, and show is skipped once the
        // activity is finishing.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog == null) {
                    // The style is resolved by name through getIdentifier, which yields 0 when no
                    // such style exists.
                    progressDialog = new LoadingDialog(activity,
                            activity.getResources().getIdentifier("CustomProgressDialog", "style",activity.getPackageName()));
                    progressDialog.setCanceledOnTouchOutside(false);//点击外面不会取消
                    progressDialog.setCancelable(true);//点击设备上的“返回”键会取消
                }
                if (!activity.isFinishing()) {
                    progressDialog.show();
                }
            }
        });
    }
    
    /**
     * 隐藏等待loading框
     */
    @JavascriptInterface
    public void hideWaitPanel() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Does nothing if showWaitPanel has never been called, because no dialog exists
                // yet.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }
    
    /**
     * 创建标题栏
     */
    @JavascriptInterface
    public void updateTitleInfo(final String titleBarstr) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An open custom keyboard is hidden first, because the title bar is rebuilt below.
                hideKeyboardIfShown();
                try {
                    // Expects {title, leftButton:{exist, func}, rightButton:{exist, name, func}}.
                    // If the string is not JSON nothing changes; if a later key is missing, the
                    // bar has already been emptied and stays empty.
                    JSONObject titlebar = new JSONObject(titleBarstr);
                    titleBarLayout.setVisibility(View.VISIBLE);
                    // Old views are removed and a new layout is inflated on every call, so old
                    // listeners do not survive.
                    titleBarLayout.removeAllViewsInLayout();
                    View view = LayoutInflater.from(activity)
                            .inflate(ResourceUtil.getLayoutId(activity, "title_bar_for_web"), null);
                    leftButton = view.findViewById(ResourceUtil.getViewId(activity, "title_bar_for_web_left_button"));
                    titleTextView = view.findViewById(ResourceUtil.getViewId(activity, "title_bar_for_web_title_textview"));
                    rightButton = view.findViewById(ResourceUtil.getViewId(activity, "title_bar_for_web_right_button"));
                    titleTextView.setText(titlebar.getString("title"));
                    if (titlebar.getJSONObject("leftButton").getBoolean("exist")) {
                        leftButton.setVisibility(View.VISIBLE);
                        // The left callback lives in the shared Constans.callBackFun and is read
                        // at click time; when exist is false the button is hidden, but the
                        // previous value remains.
                        Constans.callBackFun = titlebar.getJSONObject("leftButton").getString("func");
                    } else {
                        leftButton.setVisibility(View.INVISIBLE);
                    }
                    leftButton.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // For example, func "goBack()" loads javascript:goBack() in the page.
                            webView.loadUrl("javascript:" + Constans.callBackFun);
                        }
                    });

                    // rightButtonInfo is replaced only when exist is true; otherwise the earlier
                    // object remains.
                    if (titlebar.getJSONObject("rightButton").getBoolean("exist")) {
                        rightButton.setVisibility(View.VISIBLE);
                        rightButtonInfo = titlebar.getJSONObject("rightButton");
                        rightButton.setText(rightButtonInfo.getString("name"));
                    } else {
                        rightButton.setVisibility(View.INVISIBLE);
                    }
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                webView.loadUrl("javascript:" + rightButtonInfo.getString("func"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    titleBarLayout.addView(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * 提示框
     * @param obj
     */
    @JavascriptInterface
    public void alertInfo(String obj) {
        // Needs title, msg and ok_text, while ok_func is optional and defaults to empty; the
        // dialog is configured on the calling thread and shown only on the UI thread.
        try {
            JSONObject object = new JSONObject(obj);
            String ok_fun = "";
            if (object.has("ok_func")) {
                ok_fun = object.getString("ok_func");
            }
            if (alertBuilder == null) {
                alertBuilder = new AlertDialog.Builder(activity);
            }
            alertBuilder.setTitle(object.getString("title"));
            alertBuilder.setMessage(object.getString("msg"));
            final String okFunction = ok_fun;
            alertBuilder.setPositiveButton(object.getString("ok_text"), new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty ok_func only dismisses; the special value "fingerPrintClose"
                    // finishes the activity instead of running script.
                    if (okFunction != null && !"".equals(okFunction)) {
                        if ("fingerPrintClose".equals(okFunction)) {
                            activity.finish();
                        } else {
                            webView.loadUrl("javascript:" + okFunction);
                        }
                    }
                    dialog.dismiss();
                }
            });
            alertBuilder.create();
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        alertBuilder.show();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    
    /**
     * 提示选择框
     * @param obj
     */
    @JavascriptInterface
    public void alertChooseInfo(String obj) {
        // The positive button has a fixed label and only dismisses; the negative button carries
        // ok_text and runs ok_func if it is given.
        try {
            JSONObject object = new JSONObject(obj);
            String ok_fun = "";
            if (object.has("ok_func")) {
                ok_fun = object.getString("ok_func");
            }
            if (chooseAlertBuilder == null) {
                chooseAlertBuilder = new AlertDialog.Builder(activity);
            }
            chooseAlertBuilder.setTitle(object.getString("title"));
            chooseAlertBuilder.setMessage(object.getString("msg"));
            chooseAlertBuilder.setPositiveButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final String okFunction = ok_fun;
            chooseAlertBuilder.setNegativeButton(object.getString("ok_text"),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (okFunction != null && !"".equals(okFunction)) {
                                    webView.loadUrl("javascript:" + okFunction);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });
            chooseAlertBuilder.create();
            // Takes effect because show() builds its dialog from the builder's current settings,
            // so the back key cannot close this prompt.
            chooseAlertBuilder.setCancelable(false);

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    chooseAlertBuilder.show();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回上一页
     */
    @JavascriptInterface
    public void goLastPage() {
        // Finishes the hosting activity on the UI thread; goLogin does exactly the same.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                activity.finish();
            }
        });

    }
    
    /**
     * 返回登录
     */
    @JavascriptInterface
    public void goLogin() {
        goLastPage();
    }
    
    /**
     * 显示全键盘
     * @param json
     */
    @JavascriptInterface
    public void showAllKeyBoard(final String json) {
        // Expects {length, callback}, where callback must be a JSON string for the cast to
        // succeed. The shared static inputValue is reset to empty, so earlier input does not carry
        // over, and length caps the input.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int maxlength = jsonObject.getInt("length");
                    input_callback = (String) jsonObject.get("callback");
                    keyBoard = new AllKeyToBoard(activity, false, 1,
                            NativePlugin.this, true,"0",webView);
                    AllKeyToBoard.inputValue = new StringBuffer("");
                    keyBoard.setCurrentLength(0);
                    keyBoard.setInputMaxLength(maxlength);
                    keyBoard.showKeyboard();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 显示数字键盘
     * @param json
     */
    @JavascriptInterface
    public void showNumberKeyBoard(final String json) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // If encry equals "Y", a password keyboard is built, and it also needs
                    // randKey; any other value gives a plain keyboard. A missing encry throws
                    // before any keyboard is created.
                    String isPassWord = jsonObject.getString("encry");
                    String text = "";
                    int length = 0;
                    // Optional text pre-fills the input, and its length becomes the starting
                    // length; for example, text "12" starts the count at 2.
                    if (jsonObject.has("text")) {
                        text = jsonObject.getString("text");
                        length = jsonObject.get("text").toString().length();
                    }
                    int maxlength = jsonObject.getInt("length");
                    input_callback = (String) jsonObject.get("callback");
                    if (isPassWord.equals("Y")) {
                        keyBoard = new AllKeyToBoard(activity, true, 2,
                                NativePlugin.this, true,"9",webView);
                        keyBoard.setKey(jsonObject.getString("randKey"));

                    } else {
                        keyBoard = new AllKeyToBoard(activity, false, 2,
                                NativePlugin.this, true,"9",webView);
                    }
                    AllKeyToBoard.inputValue = new StringBuffer(text);
                    keyBoard.setCurrentLength(length);
                    keyBoard.setInputMaxLength(maxlength);
                    keyBoard.showKeyboard();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 显示金额键盘
     * @param json
     */
    @JavascriptInterface
    public void showMoneyKeyBoard(final String json) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // left and right are passed to the keyboard as decimal strings (8 becomes
                    // "8"), and no overall maximum length is set here.
                    int leftLength = jsonObject.getInt("left");
                    int rightlength = jsonObject.getInt("right");
                    input_callback = (String) jsonObject.get("callback");
                    keyBoard = new AllKeyToBoard(activity, false, 2,
                            NativePlugin.this, true,"11",webView);
                    AllKeyToBoard.inputValue = new StringBuffer("");
                    keyBoard.setCurrentLength(0);
                    keyBoard.setLeftLength(String.valueOf(leftLength));
                    keyBoard.setRightLength(String.valueOf(rightlength));

                    keyBoard.showKeyboard();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 加密交易数据
     * @param obj
     */
    @JavascriptInterface
    public void encryptTransData(String obj) {
        // Expects {gParam, key}, where gParam is itself a JSON string holding data and _callback.
        // data is encrypted with CryptoUtil, and the handler calls _callback(encryptedData, key),
        // returning key unchanged; this runs on the calling thread, and only the callback is
        // posted.
        try {
            JSONObject json=new JSONObject(obj);
            String gParam=json.getString("gParam");
            key=json.getString("key");
            JSONObject gParamJson=new JSONObject(gParam);
            String data=gParamJson.getString("data");
            encryptCallback=gParamJson.getString("_callback");
            Application app=activity.getApplication();
            encryptedData=CryptoUtil.encrypt(app,data);
            mHandler.obtainMessage(1, new String[] {encryptCallback, encryptedData, key}).sendToTarget();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 加密key
     * @param obj
     */
    @JavascriptInterface
    public void encryptKeyData(String obj) {
        // Expects {callback, text, key}. A key is built from the bytes of the key string, text is
        // decrypted with it, the plaintext is re-encrypted with encryptAll under the same key, and
        // the result goes to callback through keyHandler.
        try {
            JSONObject json=new JSONObject(obj);
            keyCallback=json.getString("callback");
            String text=json.getString("text");
            Key k = AESToCoder.toKey(json.getString("key").getBytes());
            String temp=CrypKeyUtil.decrypt(text, k);
            encryptedKey=CrypKeyUtil.encryptAll(temp,k);
            keyHandler.obtainMessage(1, new String[] {keyCallback, encryptedKey}).sendToTarget();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 创建回调默认监听器
     * @param backFun 回调的js函数
     * @return 监听器对象
     */
    private View.OnClickListener createCallbackListener(final String backFun) {
        // Returns a listener that runs backFun in the page when clicked.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("javascript:" + backFun);
            }
        };
    }
    
    /**
     * Called by the keyboard after each key. In password mode the page gets a mask of
     * currentLength asterisks plus the keyboard's value, so 3 digits give
     * callback('***','<value>'); otherwise every @ in the callback text is replaced by the raw
     * input, so "setVal('@')" with input 12 loads setVal('12').
     */
    @Override
    public void updateDigitNumber(final StringBuffer inputValue, final int currentLength, final boolean isPwd) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (isPwd) {
                    StringBuffer data = new StringBuffer("");
                    for (int i = 0; i < currentLength; i++) {
                        data.append("*");
                    }
                    webView.loadUrl("javascript:" + input_callback + "('" + data.toString() + "','"
                            + inputValue.toString() + "')");
                } else {
                    webView.loadUrl("javascript:"
                            + input_callback.replace("@", inputValue.toString()));
                }
            }
        });
    }


    /**
     * Hides only when a keyboard exists and is visible, so with no keyboard or a hidden one it
     * does nothing.
     */
    private void hideKeyboardIfShown() {
        if (keyBoard != null
                && keyBoard.getBoardView().getVisibility() == View.VISIBLE) {
            keyBoard.hideKeyboard();
        }
    }
    /**
     * Always returns null, whatever it is given.
     */
    public Object getClass(Object object){
    	return null;
    }
    /**
     * 返回上一页
     * @param obj
     */
     @JavascriptInterface
     public void getPayState(final String obj){
    	 // Returns obj to the activity that started this one, as the URL extra with RESULT_OK,
    	 // then finishes; the caller receives it in onActivityResult.
    	 activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.putExtra("URL", obj);
				activity.setResult( Activity.RESULT_OK,intent);
				activity.finish();
			}
		});
     }
     
     /**
      * 微信支付
      * @param msg
      */
     @JavascriptInterface
     public void weiXinPay(final String msg) {
         // appId is read with getString, so a missing appId throws and nothing is sent; the other
         // fields use optString and default to empty. The appId is registered and also stored in
         // Constans.WXAPPID, and the activity finishes right after sendReq, so the outcome is not
         // handled here.
         activity.runOnUiThread(new Runnable() {
             public void run() {
                 try {
                     JSONObject json = new JSONObject(msg);
                     PayReq req = new PayReq();
                     wxApi = WXAPIFactory.createWXAPI(activity, json.getString("appId"));
                     wxApi.registerApp(json.getString("appId"));
                     Constans.WXAPPID = json.getString("appId");
                     req.appId = json.optString("appId");
                     req.partnerId = json.optString("partnerid");
                     req.prepayId = json.optString("prepayid");
                     req.nonceStr = json.optString("nonceStr");
                     req.timeStamp = json.optString("timeStamp");
                     req.packageValue = json.optString("package");
                     req.sign = json.optString("paySign");
                     ORDERNO=json.optString("outTradeNo");
                     wxApi.sendReq(req);
                     activity.finish();
                 } catch (JSONException e) {
                     e.printStackTrace();
                 }
             }
         });

     }

    /**
     * 支付宝支付
     * @param msg
     */
    @JavascriptInterface
    public void zhiFuBaoPay(final String msg){
        // Parses on the calling thread. If parsing fails, alipayResponse and ORDERNO keep their
        // earlier values, and the payment still starts below.
        try {
            JSONObject jsonObject = new JSONObject(msg);
            alipayResponse =jsonObject.optString("RESPONSE_STR");
            ORDERNO=jsonObject.optString("ORDER_NO");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the payment ends, so it runs on a new thread, and its result
                // map returns to the UI thread through zfbmhandler.
                Runnable payRunnable = new Runnable() {

                    @Override
                    public void run() {
                        PayTask alipay = new PayTask(activity);
                        Map<String, String> result = alipay.payV2(alipayResponse, true);
                        Message msg = new Message();
                        msg.what = SDK_PAY_FLAG;
                        msg.obj = result;
                        zfbmhandler.sendMessage(msg);
                    }
                };
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }
        });
    }


    /**
     * Receives the result map from the payment thread. Status "9000" shows a toast and loads
     * ZFB_PAY_CALLBACK_URL with ORDERNO appended; "6001" shows a toast and finishes with no
     * callback; any other status shows a toast with the code and loads the same callback URL.
     */
    @SuppressLint("HandlerLeak")
    Handler zfbmhandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
                        webView.loadUrl(Constans.ZFB_PAY_CALLBACK_URL+ORDERNO);
                    } else if (TextUtils.equals(resultStatus,"6001")){
                        Toast.makeText(activity, "取消支付", Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }
                    else {
                        // 判断resultStatus 为非9000则代表可能支付失败
                        Toast.makeText(activity, "支付失败" + resultStatus, Toast.LENGTH_SHORT)
                                .show();
                        webView.loadUrl(Constans.ZFB_PAY_CALLBACK_URL+ORDERNO);
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
