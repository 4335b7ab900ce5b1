/*
 * Connects a WebView's JavaScript to native Android features. Script calls the
 * @JavascriptInterface methods with JSON strings, and most of them move their UI work onto the
 * activity's thread with runOnUiThread. Results go back by loading "javascript:" URLs built from
 * callback names taken from that JSON. The methods draw a title bar, show loading and alert
 * dialogs, open custom keyboards that report key presses through updateDigitNumber, encrypt data
 * and keys, and start WeChat or Alipay payments. The fields input_callback, keyBoard,
 * alipayResponse and the static ORDERNO are written by one call and read by a later callback, so a
 * keyboard must be shown before input is reported and a payment must be started before its result
 * arrives.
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

/**
 * Keyboards built with this object as their listener report typed input back through
 * updateDigitNumber.
 */
public class NativePlugin implements KeyBoardJsImpl {
	LinearLayout titleBarLayout;
	ImageView leftButton;
	TextView titleTextView;
	Button rightButton;
	Activity activity;
	WebView webView;
	private IWXAPI wxApi;
	private LoadingDialog progressDialog;
	private AlertDialog.Builder alertBuilder;
	private AlertDialog.Builder chooseAlertBuilder;
	public static String TAG = "TAG";
	AllKeyToBoard keyBoard;
	/**
	 * Callback name or template from the most recent show*KeyBoard call. updateDigitNumber reads
	 * it, so it is null until one of those calls has succeeded.
	 */
	private String input_callback;
	/**
	 * Holds the rightButton object from the last updateTitleInfo call that had one. The right
	 * button's click listener reads "func" from it at click time.
	 */
	JSONObject rightButtonInfo;
	String encryptedData;
	String encryptCallback;
	String encryptedKey;
	String keyCallback;
	String key;// 密钥
	/**
	 * 加密 密钥回调
	 * */
	private Handler mHandler = new Handler() {
		// Receives {callback, data, key} from encryptTransData and runs on the thread that built
		// this object, not on the JavaScript bridge thread. For "cb", "X" and "K" it loads
		// javascript:cb('X','K').
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				String[] sent = (String[]) msg.obj;
				webView.loadUrl("javascript:" + sent[0] + "('"
						+ sent[1] + "','" + sent[2] + "')");
				break;
			default:
				break;
			}
		};
	};
	private Handler keyHandler = new Handler() {
		// Same hand-off as mHandler but with two strings {callback, value}. For "cb" and "V" it
		// loads javascript:cb('V').
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				String[] sent = (String[]) msg.obj;
				webView.loadUrl("javascript:" + sent[0] + "('"
						+ sent[1] + "')");
				break;
			default:
				break;
			}
		};
	};

	public AllKeyToBoard getKeyBoard() {
		return keyBoard;
	}

	public void setKeyBoard(AllKeyToBoard keyBoard) {
		this.keyBoard = keyBoard;
	}

	/**
	 * The Handler fields are created as part of construction and bind to the constructing thread's
	 * Looper, so that thread must have one. Nothing is drawn until updateTitleInfo runs.
	 */
	public NativePlugin(Activity activity, WebView webView,
			LinearLayout titleBarLayout) {
		this.activity = activity;
		this.webView = webView;
		this.titleBarLayout = titleBarLayout;
	}

	@JavascriptInterface
	public void showWaitPanel(String resStr) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog is created once, on the first call, and reused by later calls. Its
				// style id is looked up by name at runtime.
				if (progressDialog == null) {

					progressDialog = new LoadingDialog(
							NativePlugin.this.activity,
							activity.getResources().getIdentifier(
									"CustomProgressDialog", "style",
									activity.getPackageName()));
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setCancelable(true);
				}
				// Skips showing the dialog while the activity is finishing, because a dialog
				// cannot be attached to a window that is going away.
				if (!activity.isFinishing()) {
					progressDialog.show();
				}
			}
		});
	}

	@JavascriptInterface
	public void hideWaitPanel() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
	}

	@JavascriptInterface
	public void updateTitleInfo(final String titleBarstr) {
		// Expects JSON of the form {title, leftButton:{exist, func}, rightButton:{exist, name,
		// func}}. Any missing key throws and is caught at the end.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// 键盘隐藏
				hideKeyboardIfShown();
				try {
					JSONObject titlebar = new JSONObject(titleBarstr);
					titleBarLayout.setVisibility(LinearLayout.VISIBLE);
					// Old views are cleared before the new title is read. If "title" or a button
					// object is missing, the bar is left visible but empty.
					titleBarLayout.removeAllViewsInLayout();
					LayoutInflater inflater = LayoutInflater.from(activity);
					int layoutId = ResourceUtil.getLayoutId(NativePlugin.this.activity,
							"title_bar_for_web");
					View view = inflater.inflate(layoutId, null);
					int button_left = ResourceUtil.getViewId(NativePlugin.this.activity,
							"title_bar_for_web_left_button");
					leftButton = view.findViewById(button_left);
					titleTextView = view.findViewById(ResourceUtil
							.getViewId(NativePlugin.this.activity,
									"title_bar_for_web_title_textview"));
					int button_right = ResourceUtil.getViewId(NativePlugin.this.activity,
							"title_bar_for_web_right_button");
					rightButton = view.findViewById(button_right);
					titleTextView.setText(titlebar.getString("title"));

					if (titlebar.getJSONObject("leftButton").getBoolean(
							"exist") == true) {
						leftButton.setVisibility(View.VISIBLE);
						// The left button's function name goes into the static
						// Constans.callBackFun, not into this object. The click listener set below
						// has an empty body.
						Constans.callBackFun = titlebar
								.getJSONObject("leftButton")
								.getString("func");
					} else {
						leftButton.setVisibility(View.INVISIBLE);
					}
					leftButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

						}
					});

					if (titlebar.getJSONObject("rightButton").getBoolean(
							"exist") == true) {
						rightButton.setVisibility(View.VISIBLE);
						rightButtonInfo = titlebar
								.getJSONObject("rightButton");
						rightButton.setText(rightButtonInfo.getString("name"));
					} else {
						rightButton.setVisibility(View.INVISIBLE);
					}
					rightButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							try {
								// "func" is used as a whole script expression. For example,
								// "save()" loads javascript:save().
								webView.loadUrl("javascript:"
										+ rightButtonInfo.getString("func"));
							} catch (JSONException e1) {
								e1.printStackTrace();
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

	private View.OnClickListener createCallbackListener(final String callbackFun) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Returns a listener that loads javascript: plus the given expression on each
				// click.
				webView.loadUrl("javascript:" + callbackFun);
			}
		};
	}

	@JavascriptInterface
	public void alertInfo(final String obj) {
		try {
			// "title", "msg" and "ok_text" are required. "ok_func" is optional: when it is absent
			// it becomes "", and the button then only dismisses the dialog.
			JSONObject json = new JSONObject(obj);
			final String ok_fun;
			if (json.has("ok_func")) {
				ok_fun = json.getString("ok_func");
			} else {
				ok_fun = "";
			}
			// One builder is kept and reused, so each call overwrites the title, message and
			// button set by the call before it.
			if (alertBuilder == null) {
				alertBuilder = new AlertDialog.Builder(activity);
			}
			alertBuilder.setTitle(json.getString("title"));
			alertBuilder.setMessage(json.getString("msg"));
			alertBuilder.setPositiveButton(json.getString("ok_text"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (ok_fun != null && !"".equals(ok_fun)) {
								// The reserved value "fingerPrintClose" closes the activity
								// instead of running script.
								if ("fingerPrintClose".equals(ok_fun)) {
									NativePlugin.this.activity.finish();
								} else {
									webView.loadUrl("javascript:" + ok_fun);
								}
							}
							dialog.dismiss();
							return;
						}

					});
			alertBuilder.create();
			// The builder is filled in on the calling bridge thread; only show() is moved to the
			// UI thread.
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

	@JavascriptInterface
	public void alertChooseInfo(final String obj) {
		try {
			JSONObject json = new JSONObject(obj);
			final String ok_fun;
			if (json.has("ok_func")) {
				ok_fun = json.getString("ok_func");
			} else {
				ok_fun = "";
			}
			if (chooseAlertBuilder == null) {
				// This builder is separate from alertBuilder, so a confirm dialog does not
				// overwrite the settings of a plain alert.
				chooseAlertBuilder = new AlertDialog.Builder(activity);
			}
			chooseAlertBuilder.setTitle(json.getString("title"));
			chooseAlertBuilder.setMessage(json.getString("msg"));
			// The positive button always shows the fixed text "取消" and only dismisses. The
			// caller's ok_text and ok_func go on the negative button below.
			chooseAlertBuilder.setPositiveButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							return;
						}
					});
			chooseAlertBuilder.setNegativeButton(json.getString("ok_text"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								if (ok_fun != null && !"".equals(ok_fun)) {
									webView.loadUrl("javascript:" + ok_fun);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							dialog.dismiss();
							return;
						}
					});
			chooseAlertBuilder.create();
			// This is set before show(), which builds the dialog it displays, so back and outside
			// taps cannot close it and the user must pick a button.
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

	 
	@JavascriptInterface
	public void goLastPage() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		});
	}

	@JavascriptInterface
	public void goLogin() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		});
	}
	
	@JavascriptInterface
	public void showAllKeyBoard(final String json){
		activity.runOnUiThread(new Runnable() {

		@Override
			public void run() {
			try {
				// Needs "length", the maximum input length, and "callback". A new keyboard is
				// built on every call.
				JSONObject jsonObject = new JSONObject(json);
				int maxlength=jsonObject.getInt("length");
				input_callback = (String) jsonObject.get("callback");
				keyBoard = new AllKeyToBoard(activity, false, 1,
						NativePlugin.this, true, "0",webView);
				// inputValue is a static buffer shared by all keyboards. Clearing it here keeps
				// text from an earlier keyboard from carrying over.
				AllKeyToBoard.inputValue=new StringBuffer("");
				keyBoard.setCurrentLength(0);
				keyBoard.setInputMaxLength(maxlength);
				keyBoard.showKeyboard();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
			}
		});
	}
	
	@JavascriptInterface
	public void showNumberKeyBoard(final String json){
		activity.runOnUiThread(new Runnable() {

		@Override
			public void run() {
			try {
				// "encry", "length" and "callback" are required; "text" optionally pre-fills the
				// input. For example, text "12" starts the buffer at "12" with current length 2.
				JSONObject jsonObject = new JSONObject(json);
				int maxlength=0;
				String isPassWord=jsonObject.getString("encry");
				String strcache="";
				int currentLength=0;
				if (jsonObject.has("text")) {
					strcache=jsonObject.getString("text");
					currentLength=jsonObject.get("text").toString().length();
				}
				 maxlength=jsonObject.getInt("length");
				input_callback = (String) jsonObject.get("callback");
				// Only the exact value "Y" builds the password keyboard. That keyboard also needs
				// "randKey", and a missing key is caught as a JSONException.
				if (isPassWord.equals("Y")) {
					// 将webview传入密码键盘
					keyBoard = new AllKeyToBoard(activity, true, 2,
							NativePlugin.this, true, "9",webView);
					keyBoard.setKey(jsonObject.getString("randKey"));
				} else {
					keyBoard = new AllKeyToBoard(activity, false, 2,
							NativePlugin.this, true, "9",webView);
				}
				AllKeyToBoard.inputValue=new StringBuffer(strcache);
				keyBoard.setCurrentLength(currentLength);
				keyBoard.setInputMaxLength(maxlength);
				keyBoard.showKeyboard();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
			}
		});
	}
	
	@JavascriptInterface
	public void  showMoneyKeyBoard(final String json){
		activity.runOnUiThread(new Runnable() {
		

		@Override
			public void run() {
			try {
				JSONObject jsonObject = new JSONObject(json);
				// "left" and "right" are passed to the keyboard as strings, so 8 and 2 become "8"
				// and "2". This keyboard gets no maximum length.
				int leftLength=jsonObject.getInt("left");
				int rightlength=jsonObject.getInt("right");
				input_callback = (String) jsonObject.get("callback");
				keyBoard = new AllKeyToBoard(activity, false, 2,
						NativePlugin.this, true, "11",webView);
				AllKeyToBoard.inputValue=new StringBuffer("");
				keyBoard.setCurrentLength(0);
				keyBoard.setLeftLength(leftLength+"");
				keyBoard.setRightLength(rightlength+"");
				keyBoard.showKeyboard();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
			}
		});
		
	}

	@JavascriptInterface
	public void encryptTransData(final String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			String gParam = jsonObj.getString("gParam");
			key = jsonObj.getString("key");
			JSONObject gParamJson = new JSONObject(gParam);
			String data = gParamJson.getString("data");
			encryptCallback = gParamJson.getString("_callback");
			Application app = activity.getApplication();
			encryptedData = CryptoUtil.encrypt(app, data);
			// This method runs on the bridge thread, so the result is posted to mHandler to load
			// the callback on the handler's thread.
			mHandler.obtainMessage(1, new String[] {encryptCallback, encryptedData, key}).sendToTarget();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void encryptKeyData(final String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			keyCallback = jsonObj.getString("callback");
			String transKey = jsonObj.getString("text");
			String encryptKey = jsonObj.getString("key");
			Key key = AESToCoder.toKey(encryptKey.getBytes());
			String okey = CrypKeyUtil.decrypt(transKey, key);
			encryptedKey = CrypKeyUtil.encryptAll(okey, key);
			keyHandler.obtainMessage(1, new String[] {keyCallback, encryptedKey}).sendToTarget();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 输入键盘键入数据返回
	 */
	@Override
	public void updateDigitNumber(final StringBuffer inputValue,final int currentLength, final boolean isPwd) {
		// In password mode the script gets a mask plus the raw value: with length 3 and value
		// "123" it runs callback('***','123'). Otherwise every "@" in the callback is replaced, so
		// "set('@')" with "42" becomes set('42').
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isPwd) {
					StringBuffer data=new StringBuffer("");
					for (int i = 0; i < currentLength; i++) {
						data.append("*");
					}
					webView.loadUrl("javascript:"
							+ input_callback + "('"+data.toString()+"','"+inputValue.toString()+"')");
				} else {
					webView.loadUrl("javascript:"
							+ input_callback.replace("@", inputValue.toString()));
				}
			}
		});

	}
	/**
	 * 隐藏键盘
	 */
	
	private void hideKeyboardIfShown() {
		// Does nothing before any keyboard exists, and hides the board only while it is visible.
		if (keyBoard != null) {
			if (View.VISIBLE == keyBoard.getBoardView().getVisibility()) {
				keyBoard.hideKeyboard();
			}
		}
	}

	public Object getClass(Object object) {
		return null;
	}

	/**
	 * 支付结果回调
	 * 
	 * @param url
	 */
	@JavascriptInterface
	public void getPayState(final String url) {
		// Hands the URL back to the starting activity as the "URL" extra with RESULT_OK, then
		// closes.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent it = new Intent();
				it.putExtra("URL", url);
				activity.setResult(Activity.RESULT_OK, it);
				activity.finish();
			}
		});
	}
	
	/**
	 * 订单号
	 * */

	public static String ORDERNO = "";

	/**
	 * 微信支付
	 * 
	 * @param msg
	 */
	@JavascriptInterface
	public void weiXinPay(final String msg) {
		// "appId" must be present. The other fields use optString and default to "". appId is also
		// stored in Constans.WXAPPID, and outTradeNo goes into ORDERNO. The activity finishes
		// right after sendReq, so nothing here waits for the WeChat result.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(msg);
					PayReq req = new PayReq();
					wxApi = WXAPIFactory.createWXAPI(activity,
							json.getString("appId"));
					wxApi.registerApp(json.getString("appId"));
					Constans.WXAPPID = json.getString("appId");
					req.appId = json.optString("appId");
					req.partnerId = json.optString("partnerid");
					req.prepayId = json.optString("prepayid");
					req.nonceStr = json.optString("nonceStr");
					req.timeStamp = json.optString("timeStamp");
					req.packageValue = json.optString("package");
					req.sign = json.optString("paySign");
					ORDERNO = json.optString("outTradeNo");
					wxApi.sendReq(req);
					activity.finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Tags Alipay result messages sent from the pay thread to zfbmhandler.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_AUTH_FLAG = 2;

	@SuppressLint("HandlerLeak")
	Handler zfbmhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case SDK_PAY_FLAG: {
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
					/**
					 * 获取订单号判断订单状态
					 * */
					webView.loadUrl(Constans.ZFB_PAY_CALLBACK_URL + ORDERNO);
				} else {
					// "6001" is handled as a cancel: a toast, then the activity closes. Any other
					// status shows a failure toast with the code and still loads the order-status
					// URL, as success does. For example, ORDERNO "A1" loads ZFB_PAY_CALLBACK_URL +
					// "A1".
					if (TextUtils.equals(resultStatus, "6001")) {
						Toast.makeText(activity, "取消支付", Toast.LENGTH_SHORT)
								.show();
						activity.finish();
					} else {
						Toast.makeText(activity, "支付失败" + resultStatus,
								Toast.LENGTH_SHORT).show();
						/**
						 * 获取订单号判断订单状态
						 * */
						webView.loadUrl(Constans.ZFB_PAY_CALLBACK_URL + ORDERNO);
					}
				}
				break;
			}

			default:
				break;
			}
		};
	};
	/**
	 * Order string for PayTask, written by zhiFuBaoPay and read later on the pay thread.
	 */
	String alipayResponse;

	/**
	 * 
	 * 支付宝支付
	 */
	@JavascriptInterface
	public void zhiFuBaoPay(final String msg) {
		try {
			// If the JSON fails to parse, the error is only printed and the payment still starts
			// with the previous alipayResponse and ORDERNO.
			JSONObject jsonObject = new JSONObject(msg);
			alipayResponse = jsonObject.optString("RESPONSE_STR");
			ORDERNO = jsonObject.optString("ORDER_NO");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Runnable payRunnable = new Runnable() {
					@Override
					public void run() {
						// payV2 blocks until the user finishes paying. Its result map is handed to
						// zfbmhandler with what set to SDK_PAY_FLAG.
						PayTask alipay = new PayTask(activity);
						Map<String, String> result = alipay.payV2(
								alipayResponse, true);
						Message msg = new Message();
						msg.what = SDK_PAY_FLAG;
						msg.obj = result;
						zfbmhandler.sendMessage(msg);
					}
				};
				// 在子线程中发起支付
				Thread payThread = new Thread(payRunnable);
				payThread.start();
			}
		});
	}
}
