/*
 * Toast helper that keeps the last toast it showed in a static field, so that a new message can
 * cancel it. It also builds the welcome message after login.
 */
package com.valvobex.center.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.valvobex.utils.ResourceHelper;

/**
 * 账号中心的提示。
 */
public class SSToast {
    /**
     * Always points at the most recent toast, even when that toast was shown without cancelling
     * the one before.
     */
    private static Toast sToast;

    /**
     * @param longDuration    显示长时间
     * @param replacePrevious 先取消上一条仍在显示的提示
     */
    public static void showToast(Context context, String msg, boolean longDuration, boolean replacePrevious) {
        if (replacePrevious && sToast != null) {
            sToast.cancel();
        }
        // The previous toast is cancelled only when replacePrevious is true; otherwise several
        // toasts can queue up.
        sToast = Toast.makeText(context, msg, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        sToast.show();
    }

    /** 登录成功的欢迎提示：有手机号时显示手机号，否则显示账号名。 */
    public static void showAutoLoginToast(Activity activity, String userName, String phoneNum) {
        String name = TextUtils.isEmpty(phoneNum) ? userName : phoneNum;
        showToast(activity, String.format(ResourceHelper.getStringById(activity, "ssc_welcome_back"), name), false, true);
    }
}
