/*
 * Reads two values from the installed package: the MD5 of its first signing certificate and the
 * comment stored in its APK zip. Both methods swallow every exception and answer "", so a caller
 * such as SecTool can't tell a failure from an absent value.
 */
package com.valvobex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.zip.ZipFile;

/**
 * 签名及渠道信息
 */
public class SignUtils {

    /**
     * 应用签名证书的MD5(大写十六进制)，无签名返回""
     */
    public static String getPackageSign(Context context) {
        try {
            Signature[] signs = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            if (signs == null || signs.length == 0) {
                return "";
            }
            // Only the first certificate is hashed; any further signatures don't change the
            // result.
            byte[] digest = MessageDigest.getInstance("MD5").digest(signs[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 写入安装包(zip注释)的渠道ID，无或读取失败返回""
     */
    public static String getSignatureInfo(Activity activity) {
        ZipFile zip = null;
        try {
            // The comment of the whole APK zip is read, not an entry inside it, and it is trimmed
            // before it is returned.
            zip = new ZipFile(activity.getApplicationInfo().sourceDir);
            String comment = zip.getComment();
            return comment == null ? "" : comment.trim();
        } catch (Exception e) {
            return "";
        } finally {
            // Closing in finally releases the file on both the return path and the exception path;
            // a failing close is ignored.
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
