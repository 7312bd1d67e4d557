/*
 * Contract for a user plugin covering login, account UI, role reporting, real-name and
 * anti-addiction queries, and exit. login hands over a LoginCallBack that the plugin calls with a
 * verification string once its own login succeeds.
 */
package com.valvobex.psdk.plugin;

import com.valvobex.psdk.bean.RoleInfo;

/**
 * 用户插件接口（PLUGIN_1）
 */
public interface IUser {
    /**
     * 渠道登录成功后，将登录信息交给平台服务器验证
     */
    interface LoginCallBack {
        void doLoginVerify(String authCode);
    }

    boolean isSupportMethod(String methodName);

    void agreedPrivacy(boolean isAgreed);

    void login(LoginCallBack loginCallBack);

    void switchLogin();

    void showAccountCenter(String showData);

    void logout();

    void submitLoadingResult(int type, String param);

    void submitExtraData(RoleInfo roleInfo);

    void realNameRegister();

    void queryAntiAddiction();

    void showFloatIcon(boolean isShow);

    void exit();
}
