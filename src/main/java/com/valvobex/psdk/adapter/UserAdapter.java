/*
 * Base for user plugins that implements every IUser method as a no-op, so a subclass overrides
 * only what its channel supports. login only stores the callback, so a subclass must call
 * super.login before starting its own flow and later invoke the stored callback once the channel
 * reports success.
 */
package com.valvobex.psdk.adapter;

import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.plugin.IUser;

/**
 * IUser的空实现；login保存回调，供子类登录成功后调用
 */
public abstract class UserAdapter implements IUser {
    /**
     * Null until login runs, and replaced on each call, so it always holds the most recent
     * callback.
     */
    protected IUser.LoginCallBack loginCallBack;

    @Override
    public boolean isSupportMethod(String methodName) {
        // Reports no optional methods unless a subclass overrides this.
        return false;
    }

    @Override
    public void agreedPrivacy(boolean isAgreed) {
    }

    @Override
    public void login(IUser.LoginCallBack loginCallBack) {
        this.loginCallBack = loginCallBack;
    }

    @Override
    public void switchLogin() {
    }

    @Override
    public void showAccountCenter(String showData) {
    }

    @Override
    public void logout() {
    }

    @Override
    public void submitLoadingResult(int type, String param) {
    }

    @Override
    public void submitExtraData(RoleInfo roleInfo) {
    }

    @Override
    public void realNameRegister() {
    }

    @Override
    public void queryAntiAddiction() {
    }

    @Override
    public void showFloatIcon(boolean isShow) {
    }

    @Override
    public void exit() {
    }
}
