// Stand-in for the one-key phone login service's SDK (com.mobile.auth.gatewayauth): the parsed
// answer {"code", "msg", "token"} that PhoneNumberAuthHelper hands to the TokenResultListener.
package com.mobile.auth.gatewayauth.model;

import org.json.JSONObject;

public class TokenRet {
    private String code;
    private String msg;
    private String token;

    /** Never null: text that is not JSON gives a TokenRet with empty fields. */
    public static TokenRet fromJson(String json) {
        TokenRet ret = new TokenRet();
        JSONObject object;
        try {
            object = new JSONObject(json);
        } catch (Exception e) {
            object = new JSONObject();
        }
        ret.code = object.optString("code");
        ret.msg = object.optString("msg");
        ret.token = object.optString("token");
        return ret;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getToken() {
        return token;
    }
}
