// Stand-in for the open SDK in com.tencent.mm.opensdk: not the real SDK; see README.md.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class WXAPIFactory {
    private static volatile int payAnswer = BaseResp.ErrCode.ERR_USER_CANCEL;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        // The appId argument is ignored here, unlike the real SDK, which binds the returned API to
        // it.
        return new FakeWXAPI(context);
    }

    /**
     * For a test's own call only: sets the errCode every later pay request is answered with.
     * Until a test sets it, pay requests are answered with BaseResp.ErrCode.ERR_USER_CANCEL (unpaid).
     */
    public static void setPayAnswer(int errCode) {
        payAnswer = errCode;
    }

    static int payAnswer() {
        return payAnswer;
    }
}
