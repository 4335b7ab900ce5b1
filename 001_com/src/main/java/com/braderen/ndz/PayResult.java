/*
 * Reports a finished payment to the script context waiting in APIxian.wxjscallback, sending
 * PAY_STATUS 1 along with an empty res field, then clears the callback so it is answered only
 * once. Nothing is sent if no callback is pending.
 */
package com.braderen.ndz;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PayResult {
	private static final String TAG = "com.braderen.ndz.PayResult";

	private static JSONObject mkJson(){
		JSONObject json = new JSONObject();
		try {
			json.put("res", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}


	public static void success() {
		JSONObject json = mkJson();
		try {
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
