// Stand-in for the Chudian channel SDK (sign-in and billing service): its pay callback.
package com.bbbtgo.supersdk.common.callback;

public interface ISdkPayCallback {
    void onPaySuccess();

    void onPayFailed(String errorMsg);

    void onPayCancel();
}
