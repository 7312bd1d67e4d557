// Stand-in for the Chudian channel SDK (sign-in and billing service): its account state callback.
package com.bbbtgo.supersdk.common.callback;

public interface ISdkStateChangeCallback {
    void onSwitchAccount(String userId, String sessionId);

    void onLogout();
}
