// Stand-in for the notch library's com.smarx.notchlib.utils.RomUtils (not the real library): tells
// the phone maker from Build.MANUFACTURER.
package com.smarx.notchlib.utils;

import android.os.Build;

public class RomUtils {

    public static boolean isOppo() {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
