// Stand-in for the payment SDK in com.alipay.sdk: not the real SDK; see README.md.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthTask {
    public AuthTask(Activity activity) {
    }

    /**
     * No authorization runs, unlike Alipay's SDK: any non-empty authInfo gets 9000 and a random
     * auth_code.
     */
    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> answer = new HashMap<String, String>();
        if (authInfo == null || authInfo.length() == 0) {
            answer.put("resultStatus", "4000");
            answer.put("result", "");
            answer.put("memo", "授权请求无效");
        } else {
            String code = UUID.randomUUID().toString().replace("-", "");
            answer.put("resultStatus", "9000");
            answer.put("result", "success=true&result_code=200&auth_code=" + code);
            answer.put("memo", "");
        }
        return answer;
    }
}
