/*
 * RSA transport helper for platform traffic, built around one embedded public key. Encryption
 * turns UTF-8 text into Base64 ciphertext and decryption reverses that. Both go through doFinal,
 * which splits the input into blocks the key size allows and concatenates each block's output.
 * Both public methods log any failure and return null.
 */
package com.valvobex.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 平台请求/响应的传输加密：RSA/ECB/PKCS1Padding，公钥在客户端，私钥在平台服务器。
 */
public class RsaUtil {
    private static final String TAG = "RsaUtil";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /**
     * 平台公钥 (1024位, X.509, Base64)
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCtQ4637Y4pJJZnaTEBH8XQjziC/pXrO8XntG6/LZtNXAsHXqcvmJlW+IYmQUgjYRLEFA7G5+0dQ9Cm3wkfa9YGs2ZdYruttgE5K1jKpsmP+s78eDgNIv9WrGw1W5KTMG1c04NShem0XrgU7EmuHWPZHuICAr95xlEr4sQwClIurQIDAQAB";
    // 1024位密钥：加密明文块最大117字节，密文块128字节
    private static final int ENCRYPT_BLOCK = 117;
    /**
     * Ciphertext is read in 128-byte steps, so decrypt input must be a whole multiple of 128 bytes
     * after Base64 decoding.
     */
    private static final int DECRYPT_BLOCK = 128;

    public static String rsaEncrypt(String content) {
        try {
            // Example: 300 bytes of UTF-8 become blocks of 117, 117 and 66 bytes, giving 3 × 128 =
            // 384 ciphertext bytes.
            byte[] data = doFinal(Cipher.ENCRYPT_MODE, content.getBytes(StandardCharsets.UTF_8), ENCRYPT_BLOCK);
            // NO_WRAP keeps the Base64 on a single line with no newlines.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            SDKLogger.e(TAG, "rsaEncrypt: " + e);
            return null;
        }
    }

    public static String rsaDecrypt(String content) {
        try {
            byte[] data = doFinal(Cipher.DECRYPT_MODE, Base64.decode(content, Base64.NO_WRAP), DECRYPT_BLOCK);
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            SDKLogger.e(TAG, "rsaDecrypt: " + e);
            return null;
        }
    }

    private static byte[] doFinal(int mode, byte[] input, int block) throws Exception {
        // The key is parsed afresh on every call; nothing is cached.
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.NO_WRAP)));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The last block takes whatever remains, and empty input skips the loop and yields an
        // empty array.
        for (int i = 0; i < input.length; i += block) {
            out.write(cipher.doFinal(input, i, Math.min(block, input.length - i)));
        }
        return out.toByteArray();
    }
}
