/*
 * Receives the WeChat SDK's callbacks: on create and on every new intent, the intent is handed to
 * IWXAPI, which calls back onReq or onResp. For a sign-in response, onResp passes errCode, code
 * and state as JSON to the JS callback waiting in APIxian.wxjscallback and then clears that
 * callback. Every response ends with finish, so the activity never stays on screen.
 */
package com.braderen.ndz.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braderen.ndz.APIxian;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录、分享的回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "WXEntryActivity";
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, APIxian.WXAPPID);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent in line with the intent being handled now.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.d(TAG, "on req ..............");
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onResp type = " + resp.getType() + ", errCode = " + resp.errCode);
		// Only a sign-in response with a waiting callback is answered; share results and other
		// types are only logged. The type check is what makes the cast below hold.
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH && APIxian.wxjscallback != null) {
			SendAuth.Resp authResp = (SendAuth.Resp) resp;
			try {
				JSONObject json = new JSONObject();
				json.put("errCode", authResp.errCode);
				json.put("code", authResp.code);
				json.put("state", authResp.state);
				APIxian.wxjscallback.success(json, true);
				// Clearing after the call means one sign-in answers the page once; if building the
				// JSON throws, this line is skipped and the callback stays set.
				APIxian.wxjscallback = null;
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		finish();
	}
}
