/*
 * User plugin backed by the platform's own account center, SSCenter. The constructor initialises
 * the center with a listener that turns its init, login, logout, exit and real-name events into
 * SSPSDK listener calls, and it registers an Activity hook that forwards configuration changes.
 * login stores the callback and then starts the center's login; on success, the center token and
 * user id reach that callback as JSON for server verification. The remaining methods delegate
 * straight to SSCenter or Floating.
 */
package com.valvobex.psdk.plugin;

import android.content.res.Configuration;

import com.valvobex.center.SDKListener;
import com.valvobex.center.SSCenter;
import com.valvobex.center.bean.RoleBean;
import com.valvobex.center.controller.Floating;
import com.valvobex.center.controller.LoginController;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.adapter.ActivityAdapter;
import com.valvobex.psdk.adapter.UserAdapter;
import com.valvobex.psdk.bean.RoleInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台自有账号中心的用户插件。mode 0：母包；mode 1：渠道包切换为平台登录（渠道已回调过初始化）
 */
public class SSCUser extends UserAdapter {
    /**
     * Only onInit reads this, to decide whether the game hears the init result.
     */
    private final int mode;

    public SSCUser(int mode) {
        this.mode = mode;
        // Runs inside the constructor, so SSPSDK must already hold its Activity and listener
        // before this plugin is built.
        SSCenter.getInstance().init(SSPSDK.getInstance().getContext(), new SDKListener() {
            @Override
            public void onInit(int code, String msg) {
                // In mode 1 the channel has already reported init, so the center's result is
                // dropped to avoid a second onInit reaching the game.
                if (SSCUser.this.mode == 0) {
                    SSPSDK.getInstance().getListener().onInit(code);
                }
            }

            @Override
            public void onLogin(int code, String msg) {
                // Any code other than 1000 is passed on as 1001 with the center's message; the
                // token path runs only on 1000.
                if (code != 1000) {
                    SSPSDK.getInstance().getListener().onLogin(1001, msg);
                    return;
                }
                // 账号中心token和用户id交给平台服务器验证，换取ftoken
                JSONObject info = new JSONObject();
                try {
                    // On success msg carries the center token, so the result is a JSON string with
                    // token and userId keys.
                    info.put("token", msg);
                    info.put("userId", LoginController.getInstance().getCurrUser().getUId());
                } catch (JSONException e) {
                    SSPSDK.getInstance().getListener().onLogin(1001, e.getLocalizedMessage());
                    return;
                }
                // Relies on login() having stored loginCallBack before the center reports success.
                loginCallBack.doLoginVerify(info.toString());
            }

            @Override
            public void onLogout(int code, String msg) {
                // Always reports 1000, whatever code the center gave.
                SSPSDK.getInstance().getListener().onLogout(1000);
            }

            @Override
            public void onExit() {
                SSPSDK.getInstance().getListener().onExit(1000);
            }

            @Override
            public void onBandPhone(int areaCode) {
            }

            @Override
            public void onRealName(int code) {
                SSPSDK.getInstance().getListener().onRealName(code);
            }
        });
        // Only onConfigurationChanged is overridden, forwarding the change to the center.
        SSPSDK.getInstance().setActivity(new ActivityAdapter() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                SSCenter.getInstance().onConfigurationChanged();
            }
        });
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        // Only "exit" is reported as supported, although the other methods are implemented here
        // too.
        return "exit".equals(methodName);
    }

    @Override
    public void login(LoginCallBack loginCallBack) {
        // Store the callback before starting the center login, because the success handler reads
        // it.
        super.login(loginCallBack);
        SSCenter.getInstance().login();
    }

    @Override
    public void switchLogin() {
        // The same center call as logout; no new login is started here.
        SSCenter.getInstance().logout();
    }

    @Override
    public void logout() {
        SSCenter.getInstance().logout();
    }

    @Override
    public void showAccountCenter(String showData) {
        // showData is used as the URL that the floating window opens.
        Floating.getInstance().openFloatByUrl(showData);
    }

    @Override
    public void submitLoadingResult(int type, String param) {
        SSCenter.getInstance().gameInitReport(type, param);
    }

    @Override
    public void submitExtraData(RoleInfo roleInfo) {
        // Only dataType, serverId and roleId reach the center; the other role fields are dropped.
        SSCenter.getInstance().setRoleBean(new RoleBean(roleInfo.getDataType(), roleInfo.getServerId(), roleInfo.getRoleId()));
    }

    @Override
    public void realNameRegister() {
        SSCenter.getInstance().realName();
    }

    @Override
    public void queryAntiAddiction() {
        // Answers synchronously through the listener with the age SSCenter currently reports.
        SSPSDK.getInstance().getListener().onAntiAddiction(SSCenter.getInstance().getUserAge());
    }

    @Override
    public void showFloatIcon(boolean isShow) {
        if (isShow) {
            Floating.getInstance().showFloat();
        } else {
            Floating.getInstance().hideFloat();
        }
    }

    @Override
    public void exit() {
        SSCenter.getInstance().exit();
    }
}
