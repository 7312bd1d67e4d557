/*
 * Static helpers used across the SDK: manifest meta-data, one SharedPreferences file, a blocking
 * HTTP call, device identifiers, date checks and intents that open other apps. The only state is
 * the per-process session id, created once when the class loads. Identifier helpers return an
 * empty string rather than null or an exception, so callers can concatenate their results
 * directly.
 */
package com.valvobex.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Calendar;
import java.util.Map;
import java.util.UUID;

/**
 * SDK通用工具：配置、存储、网络、设备信息
 */
public class SDKUtils {

    /**
     * Every read and write below goes to this one private preferences file.
     */
    private static final String SP_NAME = "ssp_sdk";

    // 每个进程一个会话ID
    private static final String SESSION = UUID.randomUUID().toString();

    /**
     * 应用的meta-data，无则返回空Bundle
     */
    public static Bundle getMetaData(Context context) {
        // A missing package and absent meta-data both end in an empty Bundle, so callers never get
        // null.
        try {
            Bundle data = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (data != null) {
                return data;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new Bundle();
    }

    /**
     * meta-data的文本值(整数也按文本读出)，无则返回""
     */
    public static String getMetaData(Context context, String key) {
        // An integer value such as 12345 comes back as "12345", and a boolean true comes back as
        // "true".
        Object value = getMetaData(context).get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getSP(Context context, String key, String def) {
        return sp(context).getString(key, def);
    }

    public static boolean getSP(Context context, String key, boolean def) {
        return sp(context).getBoolean(key, def);
    }

    public static void saveSP(Context context, String key, String value) {
        // apply writes to disk asynchronously, but a read through the same preferences object sees
        // the new value at once.
        sp(context).edit().putString(key, value).apply();
    }

    public static void saveSP(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static void saveSP(Context context, Map<String, String> map) {
        // One editor covers the whole map, so all entries land together in a single apply.
        SharedPreferences.Editor editor = sp(context).edit();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    public static boolean checkPermission(Context context, String permission) {
        // Checks against this process's own pid and uid, so it reflects the app's own grant.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Http请求：body不为空时写入请求体；HTTP 200 返回响应文本，否则返回null
     */
    public static String httpConnect(String url, String method, String contentType, String body) throws IOException {
        // Blocks the calling thread for up to the connect and read timeouts, and on Android a
        // network call on the main thread throws, so keep it on a worker thread.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            // 10 seconds to connect, and 20 seconds for each read wait.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            if (body != null) {
                // setDoOutput must come before getOutputStream, and the body is always encoded as
                // UTF-8.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // Any status other than 200, even 201 or 204, returns null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            is.close();
            // The response is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // disconnect runs on every path, including the early null return and thrown
            // IOExceptions.
            conn.disconnect();
        }
    }

    /**
     * 有READ_PHONE_STATE权限且系统给出时返回IMEI，否则返回""
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        // Without the permission, the telephony service is never queried.
        if (!checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei exists from API 26 onward; older releases use getDeviceId.
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            // Android 10起普通应用无权读取，抛SecurityException
            return "";
        }
    }

    /**
     * withPsuedo为true时，IMEI为空则用伪ID代替
     */
    public static String getIMEI(Context context, boolean withPsuedo) {
        String imei = getIMEI(context);
        // Falls back only when the fallback is allowed and the lookup returned an empty string.
        if (withPsuedo && imei.isEmpty()) {
            return getPsuedoID2(context);
        }
        return imei;
    }

    /**
     * 由设备信息和Android ID生成的稳定ID
     */
    public static String getPsuedoID2(Context context) {
        // Deterministic: the same build fields and Android ID always produce the same string, and
        // so the same UUID.
        String src = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL
                + Build.PRODUCT + getAndroidID(context);
        // nameUUIDFromBytes builds a version 3 UUID from the MD5 of these bytes.
        return UUID.nameUUIDFromBytes(src.getBytes()).toString();
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * wlan0的硬件地址，取不到返回""
     */
    public static String getMacAddress(Context context) {
        try {
            // Only the interface named wlan0 is tried; if it is absent or has no address, the
            // result is "".
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // Each byte becomes two uppercase hex digits and the pairs are joined by colons; a
                // negative byte such as -1 prints as FF.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getRelease() {
        return Build.VERSION.RELEASE;
    }

    public static String getVersionName(Context context) {
        try {
            // The manifest may leave versionName null, and both that and a failed lookup give "".
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getSession() {
        return SESSION;
    }

    public static int dip2px(Context context, float dp) {
        // Adds 0.5 before truncating so the result rounds: 10 dp at density 2.75 gives 27.5 + 0.5
        // = 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 上次登录时间早于今天零点，即今天首次登录
     */
    public static boolean isFirstLoginedInToday(long lastLoginMillis) {
        // Calendar.getInstance uses the device's default time zone, so the midnight computed here
        // is local.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // A login at 23:59 yesterday falls before today's midnight and returns true, while one at
        // 00:00 today returns false.
        return lastLoginMillis < today.getTimeInMillis();
    }

    /**
     * 22:00 至次日 08:00 (本地时间)
     */
    public static boolean isNightTime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 22 and 23 plus 0 to 7 count, but hour 8 does not, so the window ends at 07:59.
        return hour >= 22 || hour < 8;
    }

    public static void startWXClient(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Targets the launcher Activity of one fixed package; if that package is missing,
        // startActivity throws and a short toast is shown instead.
        intent.setPackage("com.tencent.mm");
        // NEW_TASK starts the other app in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "未安装微信", Toast.LENGTH_SHORT).show();
        }
    }

    public static void qqChat(Activity activity, String qq) {
        // Whatever app claims this URI scheme handles it; if none is installed, a short toast is
        // shown instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qq));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "未安装QQ", Toast.LENGTH_SHORT).show();
        }
    }

    public static void openBrowser(Activity activity, String url) {
        // Unlike the two helpers above, nothing catches ActivityNotFoundException here, so it
        // reaches the caller when no app can open the URL.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
