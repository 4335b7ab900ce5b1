/*
 * Exposes jsmethod_ entry points to the web view's scripts for payment, WeChat login and sharing,
 * and Alipay authorization, answering each through a stored UZModuleContext. Payment opens
 * WebViewActivity for a result with request code 1010. onActivityResult, PayResult and
 * WXPayEntryActivity all report PAY_STATUS 1 through the shared static wxjscallback and then clear
 * it, so a context is answered at most once. Alipay authorization runs authV2 on a worker thread
 * and hands the result map to mHandler, which replies through mJsCallback. The static WXAPPID and
 * WXAPPSECRET are filled by the constructor and read elsewhere, so a module instance must exist
 * before those readers run.
 */
package com.braderen.ndz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.AuthTask;
import com.google.gson.Gson;
import com.braderen.ndz.uikit.AuthResult;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.brinevik.activity.WebViewActivity;
import com.brinevik.consts.Constans;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APIxian extends UZModule {
	final String TAG = "ApiXian";
	/**
	 * Message.what value that marks the Alipay authorization result, so mHandler can tell it
	 * apart; messages with any other value are ignored.
	 */
	private static final int SDK_AUTH_FLAG = 2;
	/**
	 * Context of the latest gotoPay or aliLogin call. mHandler clears it after replying, and
	 * onActivityResult only uses it as a guard.
	 */
	private UZModuleContext mJsCallback;
	//微信支付
	public static UZModuleContext wxjscallback;
	/**
	 * Static so that WXPayEntryActivity can build its IWXAPI with the same app id; it stays null
	 * until a module is constructed.
	 */
	public static String WXAPPID = null;
	public static String WXAPPSECRET = null;
	//微信平台SDK
	private IWXAPI api;

	public APIxian(UZWebView webView) {
		super(webView);
		// Both values are read from the module's feature configuration under the name xianv2 and
		// overwrite the static fields each time a module is constructed.
		String apikey=getFeatureValue("xianv2","apiKey");
		String secret=getFeatureValue("xianv2","apiSecret");
		APIxian.WXAPPID = apikey;
		APIxian.WXAPPSECRET = secret;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1010: 支付页面的请求码
		if (Activity.RESULT_OK == resultCode && 1010 == requestCode) {
			// A missing result Intent or a missing URL extra leaves url null, and then no reply is
			// sent.
			String url = data == null ? null : data.getStringExtra("URL");
			Log.d(TAG, String.valueOf(url));
			if (url != null && mJsCallback != null) {
				try {
					JSONObject json = new JSONObject();
					json.put("PAY_STATUS", 1);
					// The reply goes through the shared wxjscallback, which is then cleared so
					// that another payment-finish path does not answer the same context a second
					// time.
					if(wxjscallback!=null){
						wxjscallback.success(json, true);
						wxjscallback = null;
					}
				} catch (JSONException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
	}

	/**
	 * 在线支付
	 * @param moduleContext
	 */
	public void jsmethod_gotoPay(UZModuleContext moduleContext) {
		// Stored in both fields: mJsCallback gates the reply in onActivityResult, and wxjscallback
		// is what every payment-finish path replies to.
		mJsCallback = moduleContext;
		APIxian.wxjscallback = moduleContext;
		String PAYURL = moduleContext.optString("PAYURL");

		//微信
		api = WXAPIFactory.createWXAPI(activity(), APIxian.WXAPPID);
		api.registerApp(APIxian.WXAPPID);

		String callbacksuffix = "alpAppPreSynNotify.xa?orderNo=";

		// The global callback prefix ends with orderNo=, so code elsewhere can append the order
		// value to it.
		Constans.ZFB_PAY_CALLBACK_URL = "https://mobile.bank.example:8443/mbank/payee/"+callbacksuffix;

		Intent intent = new Intent(activity(), WebViewActivity.class);
		intent.putExtra("loadUrl", PAYURL);
		// The page's result comes back to onActivityResult under request code 1010.
		startActivityForResult(intent, 1010);
	}

	/**
	 * 微信授权登录
	 * @param moduleContext
	 */
	public void jsmethod_wxLogin(UZModuleContext moduleContext){
		//微信
		APIxian.wxjscallback = moduleContext;
		// scope and state are passed straight from the script, and the context is kept in
		// wxjscallback for whatever handles the WeChat response.
		SendAuth.Req req = new SendAuth.Req();
		String appid = moduleContext.optString("appid");
		// 拉取用户
		req.scope = moduleContext.optString("scope");
		req.state = moduleContext.optString("state");

		WXShare.wxShare();
		// Unlike gotoPay, this uses the appid supplied by the script rather than WXAPPID.
		api = WXAPIFactory.createWXAPI(activity(), appid);
		api.registerApp(appid);
		api.sendReq(req);
	}

	/**
	 * 支付宝授权
	 * @param moduleContext
	 */
	public void jsmethod_aliLogin(UZModuleContext moduleContext){
		mJsCallback = moduleContext;
		final String authInfo = moduleContext.optString("orderString");// 完整的授权参数串
		// authV2 runs off the main thread; its result map is posted to mHandler so that the reply
		// is built on the handler's thread.
		Runnable authR = new Runnable() {
			@Override
			public void run() {
				// 构造AuthTask对象
				AuthTask authTask = new AuthTask(activity());
				// 调用授权接口，获取授权结果
				Map<String, String> res = authTask.authV2(authInfo, true);
				Message msg = new Message();
				msg.what = SDK_AUTH_FLAG;
				msg.obj = res;
				mHandler.sendMessage(msg);
			}
		};
		Thread authThread = new Thread(authR);
		authThread.start();
	}

	/**
	 * 分享文本
	 * @param moduleContext
	 */
	public void jsmethod_shareText(UZModuleContext moduleContext) {

		String appid = moduleContext.optString("appid");

		String text = moduleContext.optString("text");
		String scene = moduleContext.optString("scene");
		// An empty or absent text ends the call with no reply to the script.
		if (text == null || text.length() == 0) {
			return;
		}

		WXShare wxshare = new WXShare(activity(), appid, scene);
		wxshare.shareText(text);
	}

	/**
	 * 分享链接
	 * @param moduleContext
	 */
	public void jsmethod_shareWebpage(UZModuleContext moduleContext) {
		String appid = moduleContext.optString("appid");

		String url = moduleContext.optString("url");
		String title = moduleContext.optString("title");
		String description = moduleContext.optString("description");
		String scene = moduleContext.optString("scene");
		//添加share接口 thumb
		String thumb = moduleContext.optString("thumb");

		WXShare wxshare = new WXShare(activity(), appid, scene);
		// A thumb that starts with http is passed on with true; any other value is first turned
		// into a file path by makeRealPath and passed with false.
		if(thumb.startsWith("http")){
			wxshare.shareWebpage(url, title, description, thumb, true);
		}else{
			wxshare.shareWebpage(url, title, description, makeRealPath(thumb),false);
		}

	}

	/**
	 * 分享图片
	 * @param moduleContext
	 */
	public void jsmethod_shareImage(UZModuleContext moduleContext) {
		String appid = moduleContext.optString("appid");

		String fspath = moduleContext.optString("fs");
		String scene = moduleContext.optString("scene");

		WXShare wxshare = new WXShare(activity(), appid, scene);

		wxshare.shareImage(fspath);
	}


	/**
	 * Created on the constructing thread, it turns the worker's result map into an AuthResult and
	 * replies once through mJsCallback.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SDK_AUTH_FLAG: {
					@SuppressWarnings("unchecked")
					AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
					String resultStatus = authResult.getResultStatus();
					// 判断resultStatus 为“9000”且result_code
					// 为“200”则代表授权成功，具体状态码代表含义可参考授权接口文档
					if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
						Log.d(TAG, "传入，则支付账户为该授权账户, 成功");
						Log.d(TAG, authResult.toString());
						if (mJsCallback != null) {
							Gson gson = new Gson();
							JSONObject result = null;
							try {
								// The AuthResult is serialized with Gson and parsed again, so the
								// reply carries its fields; if parsing fails, the reply holds an
								// error field instead.
								result = new JSONObject(gson.toJson(authResult));
							} catch (JSONException e) {
								result = new JSONObject();
								try {
									result.put("error", "授权成功但回调数据时错误");
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
							mJsCallback.success(result, true);
							mJsCallback = null;
						}
						
					} else {

						Log.d(TAG, "传入，则支付账户为该授权账户");
						// Any other status also replies through success, with an error string that
						// contains resultStatus, so scripts must check for the error field.
						JSONObject result = new JSONObject();
						try {
							result.put("error", "授权回调接口：授权失败；官方状态值：" + resultStatus);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (mJsCallback != null) {
							mJsCallback.success(result, true);
							mJsCallback = null;
						}
					}
					break;
				}

				default:
					break;
			}
		};
	};
}
