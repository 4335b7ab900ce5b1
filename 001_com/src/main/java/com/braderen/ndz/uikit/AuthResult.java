/*
 * Copies resultStatus, result and memo out of a raw result map, then scans result as "name=value"
 * pairs joined by "&" to pick out result_code and auth_code. For example,
 * result_code="200"&auth_code="abc" with removeBrackets true gives resultCode 200 and authCode
 * abc. A null map or an empty result leaves the parsed fields null.
 */
package com.braderen.ndz.uikit;

import android.text.TextUtils;

import java.util.Map;

/**
 * 支付宝授权结果
 */
public class AuthResult {
	private String resultStatus;
	private String result;
	private String memo;
	private String resultCode;
	private String authCode;

	/**
	 * @param rawResult     授权接口返回的resultStatus、result、memo
	 * @param removeBrackets 是否去掉result中各值两边的引号
	 */
	public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
		if (rawResult == null) {
			return;
		}
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
		memo = rawResult.get("memo");
		if (TextUtils.isEmpty(result)) {
			return;
		}
		// A pair with no "=" is skipped, and a later duplicate name overwrites an earlier one.
		for (String pair : result.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String value = pair.substring(eq + 1);
			// The length check keeps a lone quote, which both starts and ends with a quote, from
			// being cut with substring(1, 0), which would throw.
			if (removeBrackets && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			String name = pair.substring(0, eq);
			if ("result_code".equals(name)) {
				resultCode = value;
			} else if ("auth_code".equals(name)) {
				authCode = value;
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResultCode() {
		return resultCode;
	}
}
