/*
 * Looks up the string resource trans_key by name and uses its bytes as the AES key for
 * CrypKeyUtil.encryptAll. If the resource is missing, the id is 0 and getString throws. The key
 * text must come to 16, 24 or 32 bytes, or encryption throws IllegalArgumentException.
 */
package com.brinevik.mbank.util.security;

import android.app.Application;

import com.brinevik.ResourceUtil;

public class CryptoUtil {

    /**
     * 用应用自己的传输密钥（字符串资源trans_key）加密交易数据
     */
    public static String encrypt(Application app, String data) {
        String transKey = app.getString(ResourceUtil.getIdentifier(app, "string", "trans_key"));
        return CrypKeyUtil.encryptAll(data, AESToCoder.toKey(transKey.getBytes()));
    }
}
