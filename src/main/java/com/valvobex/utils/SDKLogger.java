/*
 * Process-wide switch over android.util.Log: the flag starts false, so nothing below error level
 * appears until setDebug(true) runs.
 */
package com.valvobex.utils;

import android.util.Log;

/**
 * SDK日志：d/i 仅在调试开启时输出（清单 meta-data SS_DEBUG），e 总是输出
 */
public class SDKLogger {

    private static boolean debug = false;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
