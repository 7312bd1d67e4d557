/*
 * Connects SSPSDK user calls to the channel SDK. The constructor registers an ActivityAdapter, so
 * each host lifecycle event is forwarded to ChudianSDK with the SSPSDK context. login passes a
 * successful channel login to the inherited callback for server verification and reports failure
 * as onLogin 1001. logout, switchLogin and exit call ChudianSDK directly.
 */
package com.zenlara.chudian;

import android.content.Intent;
import android.os.Bundle;

import com.bbbtgo.supersdk.common.bean.RoleInfoBean;
import com.bbbtgo.supersdk.common.callback.ISdkLoginCallback;
import com.bbbtgo.supersdk.common.callback.ISdkStateChangeCallback;
import com.bbbtgo.supersdk.common.model.ChudianSDK;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.adapter.ActivityAdapter;
import com.valvobex.psdk.adapter.UserAdapter;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.plugin.IUser;

import java.util.Arrays;
import java.util.List;

public class ChuUser extends UserAdapter {
    /**
     * Only exit is listed, so isSupportMethod answers true for exit and false for any other name,
     * such as logout.
     */
    private static final String[] supportedMethods = new String[]{"exit"};

    public ChuUser() {
        // Registered in the constructor, so lifecycle forwarding is in place as soon as this
        // adapter exists.
        SSPSDK.getInstance().setActivity(new ActivityAdapter() {
            @Override
            public void onCreate() {
                ChudianSDK.onActivityCreate(SSPSDK.getInstance().getContext());
                // An account switch and a logout are both reported as onLogout(1000); no login is
                // reported here for the switched account.
                ChudianSDK.setStateChangeCallback(new ISdkStateChangeCallback() {

                    @Override
                    public void onSwitchAccount(String userId, String sessionId) { //用户切换了账号并登录成功通知
                        SSPSDK.getInstance().getListener().onLogout(1000);
                    }

                    @Override
                    public void onLogout() { //用户注销成功通知
                        SSPSDK.getInstance().getListener().onLogout(1000);
                    }
                });
                // Init success is reported only from activity onCreate, after the state callback
                // has been installed.
                SSPSDK.getInstance().getListener().onInit(1000);
            }

            @Override
            public void onStart() {
                ChudianSDK.onActivityStart(SSPSDK.getInstance().getContext());
            }

            @Override
            public void onPause() {
                ChudianSDK.onActivityPause(SSPSDK.getInstance().getContext());
            }

            @Override
            public void onRestart() {
                ChudianSDK.onActivityRestart(SSPSDK.getInstance().getContext());
            }

            @Override
            public void onResume() {
                ChudianSDK.onActivityResume(SSPSDK.getInstance().getContext());
            }

            @Override
            public void onStop() {
                ChudianSDK.onActivityStop(SSPSDK.getInstance().getContext());
            }

            @Override
            public void onDestroy() {
                ChudianSDK.onActivityDestroy(SSPSDK.getInstance().getContext());
            }

            @Override
            public void onNewIntent(Intent intent) {
                ChudianSDK.onActivityNewIntent(SSPSDK.getInstance().getContext(), intent);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                ChudianSDK.onActivityResult(SSPSDK.getInstance().getContext(), requestCode, resultCode, data);
            }
        });
    }

    @Override
    public void login(IUser.LoginCallBack loginCallBack) {
        // super.login runs first, and the success path below reads the inherited loginCallBack
        // field rather than the parameter.
        super.login(loginCallBack);
        ChudianSDK.login(SSPSDK.getInstance().getContext(),
                new ISdkLoginCallback() {//此回调方法需要开发者自己实现

                    @Override
                    public void onLoginSuccess(String sid, String sessionId, Bundle b) { //用户登录成功回调
                        //构建用于服务器验签的jsonData数据字符串
                        String jsonData = "{\"uid\":\"" + sid + "\", \"token\":\"" + sessionId + "\"}";
                        // With sid u1 and sessionId s9, the string is {"uid":"u1", "token":"s9"}.
                        ChuUser.this.loginCallBack.doLoginVerify(jsonData);//服务器验签
                    }

                    @Override
                    public void onLoginFailed(String msg) { // 登录失败
                        SSPSDK.getInstance().getListener().onLogin(1001, msg);
                    }
                });
    }

    @Override
    public void switchLogin() {
        // Switching is only a channel logout; no new login is started here.
        logout();
    }

    @Override
    public void logout() {
        ChudianSDK.logout(SSPSDK.getInstance().getContext());
    }

    @Override
    public void submitExtraData(RoleInfo roleInfo) {
        //游戏调用以下方法上报玩家游戏信息
        RoleInfoBean roleInfoBean = new RoleInfoBean();

        roleInfoBean.setServerId(roleInfo.getServerId());
        roleInfoBean.setServerName(roleInfo.getServerName());
        roleInfoBean.setRoleId(roleInfo.getRoleId());
        roleInfoBean.setRoleName(roleInfo.getRoleName());
        roleInfoBean.setRoleLevel(String.valueOf(roleInfo.getRoleLevel()));
        roleInfoBean.setRoleVipLevel(String.valueOf(roleInfo.getVipLevel()));
        roleInfoBean.setRolePower("0");
        // Power is always sent as 0, and the second argument is true only for dataType 1.
        ChudianSDK.setRoleInfo(roleInfoBean, roleInfo.getDataType() == 1);
    }

    @Override
    public void queryAntiAddiction() {
        // Always reports 20 without querying the channel SDK.
        SSPSDK.getInstance().getListener().onAntiAddiction(20);
    }

    @Override
    public void exit() {
        // No exit callback is passed to the channel SDK.
        ChudianSDK.exit(SSPSDK.getInstance().getContext(), null);
    }

    @Override
    public boolean isSupportMethod(String name) {
        List<String> list = Arrays.asList(supportedMethods);
        return list.contains(name);
    }
}
