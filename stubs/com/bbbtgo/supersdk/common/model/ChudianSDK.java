// Stand-in for the Chudian channel SDK (sign-in and billing service), com.bbbtgo.supersdk.
// Signs in one local stand-in account (uid and session made once per process), tells the state
// callback of a logout, logs the role report, finishes the activity on exit, and answers a
// payment unpaid unless a test has set it to pay. Callbacks arrive on the main thread.
package com.bbbtgo.supersdk.common.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bbbtgo.supersdk.common.bean.PayInfoBean;
import com.bbbtgo.supersdk.common.bean.RoleInfoBean;
import com.bbbtgo.supersdk.common.callback.ISdkLoginCallback;
import com.bbbtgo.supersdk.common.callback.ISdkPayCallback;
import com.bbbtgo.supersdk.common.callback.ISdkStateChangeCallback;

import java.util.UUID;

public class ChudianSDK {
    private static final String TAG = "ChudianSDK";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final String UID = String.valueOf(100000 + (long) (Math.random() * 900000));
    private static final String SESSION = UUID.randomUUID().toString().replace("-", "");

    private static ISdkStateChangeCallback stateCallback;
    private static volatile boolean payPaid;

    /** A test's own call: true makes the next payments succeed, false (the default) leaves them unpaid. */
    public static void setPayResultForTest(boolean paid) {
        payPaid = paid;
    }

    public static void onActivityCreate(Activity a) {
        Log.d(TAG, "onActivityCreate " + a);
    }

    public static void onActivityStart(Activity a) {
        Log.d(TAG, "onActivityStart");
    }

    public static void onActivityPause(Activity a) {
        Log.d(TAG, "onActivityPause");
    }

    public static void onActivityRestart(Activity a) {
        Log.d(TAG, "onActivityRestart");
    }

    public static void onActivityResume(Activity a) {
        Log.d(TAG, "onActivityResume");
    }

    public static void onActivityStop(Activity a) {
        Log.d(TAG, "onActivityStop");
    }

    public static void onActivityDestroy(Activity a) {
        Log.d(TAG, "onActivityDestroy");
    }

    public static void onActivityNewIntent(Activity a, Intent intent) {
        Log.d(TAG, "onActivityNewIntent " + intent);
    }

    public static void onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public static void setStateChangeCallback(ISdkStateChangeCallback callback) {
        stateCallback = callback;
    }

    public static void login(Activity a, final ISdkLoginCallback callback) {
        Log.d(TAG, "login uid=" + UID);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onLoginSuccess(UID, SESSION, new Bundle());
            }
        });
    }

    public static void logout(Activity a) {
        Log.d(TAG, "logout uid=" + UID);
        final ISdkStateChangeCallback callback = stateCallback;
        if (callback == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onLogout();
            }
        });
    }

    public static void setRoleInfo(RoleInfoBean bean, boolean selectServer) {
        Log.d(TAG, "setRoleInfo " + bean + " selectServer=" + selectServer);
    }

    public static void exit(Activity a, Runnable onExited) {
        Log.d(TAG, "exit");
        a.finish();
        if (onExited != null) {
            onExited.run();
        }
    }

    public static void pay(Activity a, final PayInfoBean payInfo, final ISdkPayCallback callback) {
        final boolean paid = payPaid;
        Log.d(TAG, "pay " + payInfo + " paid=" + paid);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    callback.onPaySuccess();
                } else {
                    callback.onPayFailed("order " + payInfo.getOrderId() + " unpaid");
                }
            }
        });
    }
}
