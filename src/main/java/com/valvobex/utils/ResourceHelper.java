/*
 * Resolves resources by name within the calling app's own package through getIdentifier, then
 * reads strings or colours.
 */
package com.valvobex.utils;

import android.content.Context;

/**
 * 按名称查找资源
 */
public class ResourceHelper {

    public static int getIdByName(Context context, String type, String name) {
        // Returns 0 when nothing matches, and the string and colour readers then throw
        // Resources.NotFoundException.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getStringById(Context context, String name) {
        return context.getResources().getString(getIdByName(context, "string", name));
    }

    public static int getColorById(Context context, String name) {
        return context.getResources().getColor(getIdByName(context, "color", name));
    }
}
