/*
 * Callback interface that the account center uses to report init, login, logout, exit, phone
 * binding and real-name results. The int codes follow the 1000 and 1001 convention stated above.
 */
package com.valvobex.center;

/**
 * 账号中心回调：1000 成功，1001 失败
 */
public interface SDKListener {
    void onInit(int code, String msg);

    // 成功时 msg 为账号中心token
    void onLogin(int code, String msg);

    void onLogout(int code, String msg);

    void onExit();

    void onBandPhone(int areaCode);

    void onRealName(int code);
}
