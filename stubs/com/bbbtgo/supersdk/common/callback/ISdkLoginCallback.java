// Stand-in for the Chudian channel SDK (sign-in and billing service): its login callback.
package com.bbbtgo.supersdk.common.callback;

import android.os.Bundle;

public interface ISdkLoginCallback {
    void onLoginSuccess(String sid, String sessionId, Bundle b);

    void onLoginFailed(String msg);
}
