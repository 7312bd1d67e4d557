/*
 * Singleton that checks a payment request and passes it to the active pay plugin. That plugin is
 * either the channel plugin PluginFactory provides for type 2, or the built-in SSCPay when type 2
 * is not supported. Each failed check reports code 1001 with a message to the SSPSDK game listener
 * and stops.
 */
package com.valvobex.psdk;

import android.text.TextUtils;

import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.plugin.IPay;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.psdk.plugin.SSCPay;
import com.valvobex.utils.SDKLogger;

public class SSPPay {
    private static final String TAG = "SSPPay";

    private static SSPPay instance;

    // 渠道sdk 支付插件
    private IPay payPlugin;

    public static synchronized SSPPay getInstance() {
        if (instance == null) {
            instance = new SSPPay();
        }
        return instance;
    }

    /**
     * On the unsupported path payPlugin becomes an SSCPay, so it is non-null after init.
     */
    public void init() {

        // 2: 支付插件类型；不支持时使用自有支付
        if (!PluginFactory.getInstance().isSupportedPlugin(2)) {
            payPlugin = new SSCPay();
        } else {
            payPlugin = (IPay) PluginFactory.getInstance().initPlugin(2);
        }
    }

    public boolean isSupport() {
        if (payPlugin == null) {
            return false;
        }
        return payPlugin.isSupportMethod("pay");
    }

    public void pay(final RoleInfo roleInfo, final Payment payment) {

        // Checks run in this order: null beans, server and role id, order id and product name,
        // price above 0, then plugin readiness. Only the first failure is reported; for example, a
        // price of 0 together with an empty order id reports the order id message.
        if (roleInfo == null || payment == null) {
            SSPSDK.getInstance().getListener().onPay(1001, "pay params is null");
            return;
        }
        SDKLogger.d(TAG, "pay roleInfo: " + roleInfo.toString());
        SDKLogger.d(TAG, "pay payment: " + payment.toString());

        if (TextUtils.isEmpty(roleInfo.getServerId()) || TextUtils.isEmpty(roleInfo.getRoleId())) {
            SSPSDK.getInstance().getListener().onPay(1001, "player's server id or role id is empty");
            return;
        }

        if (TextUtils.isEmpty(payment.getOrderId()) || TextUtils.isEmpty(payment.getProductName())) {
            SSPSDK.getInstance().getListener().onPay(1001, "order id or product name is empty");
            return;
        }

        if (payment.getProductPrice() <= 0) {
            SSPSDK.getInstance().getListener().onPay(1001, "order amount error!");
            return;
        }

        // 支付插件未初始化，返回错误码信息
        if (payPlugin == null) {
            SSPSDK.getInstance().getListener().onPay(1001, "init not completed!");
            return;
        }

        payPlugin.pay(roleInfo, payment);
    }

}
