/*
 * Collects the device's brand, model, OS release and SDK level, screen size and density, total
 * memory and primary CPU ABI into one JSON object and returns it as a string for the game. The
 * single shared instance must be given a Context through Init before GetDevicesInfo is called.
 * Every call re-reads all values, so the result reflects the current display and memory state.
 */
package com.dalneria.qyzj;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息(品牌、机型、系统版本、屏幕、内存、CPU)，以JSON文本交给游戏
 */
public class AndroidDevicesInfo {

    /**
     * Eagerly created singleton, so instance() never returns null.
     */
    private static final AndroidDevicesInfo INSTANCE = new AndroidDevicesInfo();

    /**
     * Set only by Init; GetDevicesInfo throws a NullPointerException if Init was never called.
     */
    private Context mContext;

    public static AndroidDevicesInfo instance() {
        return INSTANCE;
    }

    public void Init(Context context) {
        // The application context is kept instead of the caller's context, so a passed-in Activity
        // is not held by this long-lived singleton.
        mContext = context.getApplicationContext();
    }

    public String GetDevicesInfo() throws JSONException {
        JSONObject info = new JSONObject();
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("release", Build.VERSION.RELEASE);
        info.put("sdkInt", Build.VERSION.SDK_INT);
        // Screen figures come from the application resources' current metrics, so they can change
        // after a rotation.
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        info.put("screenWidth", dm.widthPixels);
        info.put("screenHeight", dm.heightPixels);
        info.put("density", dm.density);
        info.put("densityDpi", dm.densityDpi);
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // MemoryInfo.totalMem is in bytes, so a 4 GiB device reports 4294967296.
        info.put("totalMemory", memoryInfo.totalMem);
        // Only the first, preferred ABI is reported; an empty ABI list yields "" instead of an
        // index error.
        info.put("cpuAbi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        return info.toString();
    }
}
