/*
 * Template for pay plugins: pay passes its role and payment arguments unchanged to payByChannel,
 * which each concrete plugin implements, and isSupportMethod is left to subclasses.
 */
package com.valvobex.psdk.adapter;

import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.plugin.IPay;

/**
 * 支付插件基类：pay交给子类的payByChannel
 */
public abstract class PayAdapter implements IPay {
    @Override
    public void pay(RoleInfo roleInfo, Payment payment) {
        payByChannel(roleInfo, payment);
    }

    protected abstract void payByChannel(RoleInfo roleInfo, Payment payment);
}
