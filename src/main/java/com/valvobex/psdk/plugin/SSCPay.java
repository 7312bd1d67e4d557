/*
 * Default pay plugin. After checking login and real-name status, it posts the order to the
 * platform server, opens the returned pay page in WebActivity, then polls the order and reports
 * the outcome through SSPSDK's listener. The codes are 1000 for success, carrying the game's order
 * id, and 1001 for every failure, carrying a reason string. Each early check reports once and
 * returns without contacting the server.
 */
package com.valvobex.psdk.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.ArrayMap;

import com.valvobex.center.SSCenter;
import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.widget.WebActivity;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.SSPUser;
import com.valvobex.psdk.adapter.PayAdapter;
import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.task.OrderPollTask;
import com.valvobex.utils.http.HttpListener;
import com.valvobex.utils.http.HttpTask;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 母包支付：服务器下单，WebActivity打开收银台，轮询订单结果
 */
public class SSCPay extends PayAdapter {
    /**
     * Count and spacing handed to OrderPollTask.check; together 10 checks at 2 seconds span about
     * 20 seconds of waiting.
     */
    private static final int POLL_FREQUENCY = 10; // 轮询次数
    private static final int POLL_INTERVAL = 2; // 轮询间隔，秒

    @Override
    public boolean isSupportMethod(String methodName) {
        return "pay".equals(methodName);
    }

    @Override
    protected void payByChannel(RoleInfo roleInfo, final Payment payment) {
        final Activity activity = SSPSDK.getInstance().getContext();
        UserBean user = LoginController.getInstance().getCurrUser();
        // Needs both the center's Logined status and a current user; if either is missing, 1001 is
        // reported and no request is sent.
        if (SSCenter.getInstance().getStatus() != SSCenter.Status.Logined || user == null) {
            SSPSDK.getInstance().getListener().onPay(1001, "user not logged in");
            return;
        }
        // 未实名用户不能支付
        if (user.getAge() == 0) {
            // Age 0 counts as unverified: the real-name flow opens and this attempt fails at once,
            // so the game has to call pay again after verification.
            SSCenter.getInstance().realName();
            SSPSDK.getInstance().getListener().onPay(1001, "user not verified by real name");
            return;
        }

        // The request body is the platform ftoken plus every payment field and the role's server,
        // role and level fields; the price stays in fen.
        Map<String, Object> params = new ArrayMap<>();
        params.put("ftoken", SSPUser.getInstance().getFToken());
        params.put("cpOrderId", payment.getOrderId());
        params.put("productId", payment.getProductId());
        params.put("productName", payment.getProductName());
        params.put("productDesc", payment.getProductDesc());
        params.put("price", payment.getProductPrice());
        params.put("ratio", payment.getRatio());
        params.put("extra", payment.getExtra());
        params.put("serverId", roleInfo.getServerId());
        params.put("serverName", roleInfo.getServerName());
        params.put("roleId", roleInfo.getRoleId());
        params.put("roleName", roleInfo.getRoleName());
        params.put("roleLevel", roleInfo.getRoleLevel());
        params.put("vipLevel", roleInfo.getVipLevel());
        // HttpTask runs the post. onResponse continues the flow, and onFailed reports 1001 with
        // the server's message.
        new HttpTask(activity).doPost("/fusion-order/fusion/order/create", params, new HttpListener() {
            @Override
            public void onResponse(JSONObject data) throws JSONException {
                // Both orderNo and payUrl must be present; a missing key throws JSONException
                // before the pay page opens.
                String orderNo = data.getString("orderNo");
                Intent intent = new Intent(activity, WebActivity.class);
                intent.putExtra("url", data.getString("payUrl"));
                activity.startActivity(intent);
                // Polling starts right after the pay page is launched, and it uses the server's
                // orderNo rather than the game's order id.
                new OrderPollTask(activity).check(orderNo, new HttpListener() {
                    @Override
                    public void onResponse(JSONObject data) {
                        // Success reports the game's own order id so the game can match the result
                        // to its purchase.
                        SSPSDK.getInstance().getListener().onPay(1000, payment.getOrderId());
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        SSPSDK.getInstance().getListener().onPay(1001, msg);
                    }
                }, POLL_FREQUENCY, POLL_INTERVAL);
            }

            @Override
            public void onFailed(int code, String msg) {
                SSPSDK.getInstance().getListener().onPay(1001, msg);
            }
        });
    }
}
