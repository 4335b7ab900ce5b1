// Stand-in for the payment SDK in com.alipay.sdk: not the real SDK; see README.md.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: sets the resultStatus every later payV2 call answers with.
     * Until a test sets it, payV2 answers "6001" (user cancelled, unpaid).
     */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    /**
     * No payment runs, unlike Alipay's SDK: the status is the last setResultStatus value, and 9000
     * echoes orderInfo as the result.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String status = resultStatus;
        Map<String, String> answer = new HashMap<String, String>();
        answer.put("resultStatus", status);
        answer.put("result", "9000".equals(status) ? orderInfo : "");
        answer.put("memo", "9000".equals(status) ? "" : "6001".equals(status) ? "用户中途取消" : "支付未完成");
        return answer;
    }
}
