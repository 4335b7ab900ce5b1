/*
 * Encrypts UTF-8 text with the fixed AES transformation and returns Base64 text without line
 * breaks; decrypt reverses each step in the opposite order. With PKCS5 padding, output is whole
 * 16-byte blocks, so a 5-byte text becomes 16 bytes and 24 Base64 characters.
 */
package com.brinevik.mbank.util.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;

public class CrypKeyUtil {
    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

    /**
     * 整段文本AES加密，返回Base64文本
     */
    public static String encryptAll(String data, Key key) {
        return new String(Base64.encode(crypt(Cipher.ENCRYPT_MODE, key,
                data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /**
     * 解密encryptAll得到的Base64文本
     */
    public static String decrypt(String data, Key key) {
        return new String(crypt(Cipher.DECRYPT_MODE, key, Base64.decode(data, Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, Key key, byte[] input) {
        try {
            // A new Cipher is made for every call, so calls from different threads share no cipher
            // state.
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(mode, key);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            // Checked failures, such as an invalid key length or bad padding when decrypting with
            // the wrong key, come out as an unchecked IllegalArgumentException that carries the
            // cause.
            throw new IllegalArgumentException(e);
        }
    }
}
