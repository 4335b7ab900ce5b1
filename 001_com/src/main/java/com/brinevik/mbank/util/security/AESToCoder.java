/*
 * Wraps raw key bytes as an AES key. SecretKeySpec does not check the length, so a key that is not
 * 16, 24 or 32 bytes only fails later, when a Cipher is initialised with it.
 */
package com.brinevik.mbank.util.security;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

public class AESToCoder {

    /**
     * AES密钥：页面给出的密钥文本（16、24或32个字节）
     * @param key
     * @return
     */
    public static Key toKey(byte[] key) {
        return new SecretKeySpec(key, "AES");
    }
}
