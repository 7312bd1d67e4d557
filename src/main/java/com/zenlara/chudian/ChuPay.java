/*
 * Converts a Payment and RoleInfo into the channel SDK's PayInfoBean and starts the channel
 * payment with the SSPSDK context. Each channel result becomes an onPay call on the SSPSDK
 * listener: 1000 with the order id on success, or 1001 with the error message or the text
 * onPayCancel.
 */
package com.zenlara.chudian;

import com.bbbtgo.supersdk.common.bean.PayInfoBean;
import com.bbbtgo.supersdk.common.callback.ISdkPayCallback;
import com.bbbtgo.supersdk.common.model.ChudianSDK;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.adapter.PayAdapter;
import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;

public class ChuPay extends PayAdapter {
    @Override
    protected void payByChannel(RoleInfo roleInfo, Payment payment) {
        PayInfoBean payInfoBean = new PayInfoBean();
        payInfoBean.setOrderId(payment.getOrderId());
        // The price is passed unchanged but declared in Fen, so a value of 600 is read as 6 yuan.
        payInfoBean.setPrice(payment.getProductPrice());
        //支付金额单位-人民币-分
        payInfoBean.setMoneyUnit(PayInfoBean.MoneyUnit.Fen);
        payInfoBean.setProductId(payment.getProductId());
        payInfoBean.setProductName(payment.getProductName());
        payInfoBean.setProductDesc(payment.getProductDesc());
        payInfoBean.setServerId(roleInfo.getServerId());
        payInfoBean.setServerName(roleInfo.getServerName());
        payInfoBean.setRoleId(roleInfo.getRoleId());
        payInfoBean.setRoleName(roleInfo.getRoleName());
        payInfoBean.setRoleLevel(String.valueOf(roleInfo.getRoleLevel()));
        // Ext1 carries the SSPSDK channel ID as text.
        payInfoBean.setExt1(String.valueOf(SSPSDK.getInstance().getChannelID()));

        ChudianSDK.pay(SSPSDK.getInstance().getContext(), payInfoBean,
                new ISdkPayCallback() {//回调方法，需该开发自己实现

                    @Override
                    public void onPaySuccess() { //支付成功回调
                        SSPSDK.getInstance().getListener().onPay(1000, payment.getOrderId());
                    }

                    @Override
                    public void onPayFailed(String errorMsg) { //支付失败回调
                        SSPSDK.getInstance().getListener().onPay(1001, errorMsg);
                    }

                    @Override
                    public void onPayCancel() { //支付取消回调
                        SSPSDK.getInstance().getListener().onPay(1001, "onPayCancel");
                    }
                });
    }

    @Override
    public boolean isSupportMethod(String name) {
        return true;
    }
}
