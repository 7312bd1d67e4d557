/*
 * Callback interface through which the SDK reports init, login, anti-addiction, logout, pay, exit
 * and real-name results to the game.
 */
package com.valvobex.psdk;

/**
 * 游戏回调接口：1000 成功，1001 失败
 */
public interface GameListener {
    void onInit(int result);

    void onLogin(int result, String msg);

    // result 为用户年龄
    void onAntiAddiction(int result);

    void onLogout(int result);

    // 成功时 msg 为订单号
    void onPay(int result, String msg);

    void onExit(int result);

    void onRealName(int result);
}
