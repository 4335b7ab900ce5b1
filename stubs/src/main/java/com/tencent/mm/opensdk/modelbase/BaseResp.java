// Stand-in for the open SDK in com.tencent.mm.opensdk: not the real SDK; see README.md.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String transaction;

    public abstract int getType();

    /**
     * The real ErrCode also has ERR_SENT_FAILED (-3) and other codes.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
    }
}
