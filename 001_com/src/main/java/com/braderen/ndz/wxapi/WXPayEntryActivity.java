/*
 * Receives WeChat SDK callbacks: onCreate and onNewIntent pass the launching Intent to an IWXAPI
 * built with APIxian.WXAPPID, which then calls onReq or onResp. A successful pay response opens
 * WebViewActivity on a notify URL ending with the orderNo value taken from NativePlugin.ORDERNO.
 * Failures and cancellations show a toast and close the activity. When that web view returns OK,
 * PAY_STATUS 1 is sent through APIxian.wxjscallback, which is then cleared.
 */
package com.braderen.ndz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.braderen.ndz.APIxian;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brinevik.activity.NativePlugin;
import com.brinevik.activity.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	private final int WEBVIEW_INTERNET = 1001;
	private IWXAPI api;

	public static final String orderNO = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "调用来着");
		// WXAPPID is only set by the APIxian constructor, so that module must already have been
		// created.
		api = WXAPIFactory.createWXAPI(this, APIxian.WXAPPID);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest delivery before it is handled.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.d(TAG, "on req ..............");
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		Log.d(TAG, "onWxRESP" + resp.getType());
		String callbackprefix = "https://mobile.bank.example:8443/mbank/payee/";

		String callbacksuffix = "wxpayeeAppPreSynNotify.xa?orderNo=";

		String path = callbackprefix + callbacksuffix ;
		// Only pay responses are acted on; a response of any other type closes the activity
		// without replying to the script.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				Intent intent = new Intent(WXPayEntryActivity.this, WebViewActivity.class);
				Log.d(TAG, path + NativePlugin.ORDERNO);
				intent.putExtra("loadUrl", path + NativePlugin.ORDERNO);
				// The web view's result arrives in onActivityResult under the WEBVIEW_INTERNET
				// request code.
				startActivityForResult(intent, WEBVIEW_INTERNET);
				
			}else if(BaseResp.ErrCode.ERR_COMM == resp.errCode){
				Toast.makeText(WXPayEntryActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
				finish();

			}else if(BaseResp.ErrCode.ERR_USER_CANCEL ==resp.errCode){
				Toast.makeText(WXPayEntryActivity.this, "用户取消", Toast.LENGTH_SHORT).show();
				finish();

			}else{
				// Any other error code closes the activity without a toast or a reply.
				finish();
			}

		}else{
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// finish only schedules the close, so the status reply below still runs.
		finish();
		if (RESULT_OK == resultCode && WEBVIEW_INTERNET == requestCode) {
			try {
				JSONObject json = new JSONObject();
				json.put("PAY_STATUS", 1);
				if(APIxian.wxjscallback!=null){
					APIxian.wxjscallback.success(json, true);
					APIxian.wxjscallback = null;
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

}
