// Stand-in for the one-key phone login service's SDK (com.mobile.auth.gatewayauth): the result
// callback. Each answer is the JSON text of a TokenRet.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String json);

    void onTokenFailed(String json);
}
