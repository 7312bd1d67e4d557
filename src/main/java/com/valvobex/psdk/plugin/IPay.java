/*
 * Contract for a pay plugin: pay starts a purchase for a role, and isSupportMethod reports
 * optional support.
 */
package com.valvobex.psdk.plugin;

import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;

/**
 * 支付插件接口（PLUGIN_2）
 */
public interface IPay {
    boolean isSupportMethod(String methodName);

    void pay(RoleInfo roleInfo, Payment payment);
}
