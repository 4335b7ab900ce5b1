// Stand-in for the payment SDK in com.alipay.sdk: not the real SDK; see README.md.
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile String resultStatus = "6001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * For tests only: sets the resultStatus every later payV2 call answers with.
     * Until a test sets it, payV2 answers "6001" (user cancelled, unpaid).
     */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String status = resultStatus;
        Map<String, String> answer = new HashMap<String, String>();
        answer.put("resultStatus", status);
        if ("9000".equals(status)) {
            JSONObject result = new JSONObject();
            try {
                result.put("orderInfo", orderInfo == null ? "" : orderInfo);
            } catch (JSONException ignored) {
            }
            answer.put("result", result.toString());
            answer.put("memo", "");
        } else {
            answer.put("result", "");
            answer.put("memo", "6001".equals(status) ? "用户中途取消" : "支付未完成");
        }
        return answer;
    }
}
