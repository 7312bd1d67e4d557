/*
 * Hashes content together with the app's identity to make a report's sec field. The signature part
 * comes from SignUtils.getPackageSign, so a package whose signature can't be read still hashes,
 * with that part empty.
 */
package com.valvobex.utils;

import android.content.Context;

import java.security.MessageDigest;

/**
 * 母包上报请求的sec字段
 */
public class SecTool {

    /**
     * MD5(content + 包名 + 签名MD5)，小写十六进制
     */
    public String enCode(Context context, String content) throws Exception {
        String src = content + context.getPackageName() + SignUtils.getPackageSign(context);
        byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Two digits per byte keep leading zeros, e.g. 0x0a gives "0a", so the result is
            // always 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
