/*
 * Posts order-check or order-notify requests and retries them until one succeeds or the attempts
 * run out. check and notify store the attempt count and interval, then post the ftoken from
 * SSPUser with the order data. doInBackground reads those two fields, so they must be set before
 * the post is started. Each attempt sends the request as RSA-encrypted JSON wrapped in a content
 * field and decrypts the content of the reply. It stops at the first OK status, sleeping the
 * interval between attempts.
 */
package com.valvobex.psdk.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.valvobex.psdk.SSPUser;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.utils.RsaUtil;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;
import com.valvobex.utils.http.HttpTask;

import java.util.Map;

import org.json.JSONObject;

/**
 * 轮询请求类
 */
public class OrderPollTask extends HttpTask {

    /**
     * Total attempts; 0 or 1 still gives exactly one attempt, because the loop is a do-while.
     */
    private int frequency = 0; // 轮询总次数
    /**
     * Seconds to wait between attempts; 0 or less retries at once.
     */
    private int interval = 0; // 时间间隔，单位秒

    public OrderPollTask(Context context) {
        super(context);
    }

    public void check(String orderNo, HttpListener listener, int frequency, int interval){
        this.frequency = frequency;
        this.interval = interval;
        Map<String, Object> params = new ArrayMap<>();
        params.put("ftoken", SSPUser.getInstance().getFToken());
        params.put("orderNo", orderNo);
        doPost("/fusion-order/fusion/order/check", params, listener);
    }

    public void notify(String orderNo, String info, HttpListener listener, int frequency, int interval){
        this.frequency = frequency;
        this.interval = interval;
        Map<String, Object> params = new ArrayMap<>();
        params.put("ftoken", SSPUser.getInstance().getFToken());
        params.put("orderNo", orderNo);
        params.put("channelInfo", info);
        doPost("/fusion-order/fusion/order/notify", params, listener);
    }

    @Override
    protected String doInBackground(String... params) {
        // This default base is replaced by a non-empty DOMAIN from dev info, and params[0] is
        // appended as the path.
        String domain = "http://rhs.game-host.example";
        ArrayMap<String, String> devInfo = PluginFactory.getInstance().getDevInfo();
        if (devInfo.containsKey("DOMAIN") && !TextUtils.isEmpty(devInfo.get("DOMAIN"))){
            domain = devInfo.get("DOMAIN");
        }
        String url = domain + params[0];
        SDKLogger.d(TAG, "URL: " + url);

        String req = new JSONObject(mParams).toString();
        SDKLogger.d(TAG, "Request: " + req);
        // The encrypted request is placed by concatenation into the content field of a one-field
        // JSON body.
        String reqBody = "{\"content\":\"" + RsaUtil.rsaEncrypt(req) + "\"}";

        int i = 0;
        String responseBody = null;

        do{
            SDKLogger.d(TAG, "RequestCount = " + i);
            try {
                // A null reply counts as a failed attempt and leaves responseBody null.
                responseBody = SDKUtils.httpConnect(url, "POST", "application/json", reqBody);
                if (responseBody != null){
                    responseBody = new JSONObject(responseBody).getString("content");
                    responseBody = RsaUtil.rsaDecrypt(responseBody);
                    SDKLogger.d(TAG, "Response: " + responseBody);
                    int code = new JSONObject(responseBody).getInt(RESPONSE_STATUS);
                    // On a non-OK status the decrypted body stays in responseBody, so if every
                    // attempt ends that way, the last body is what gets returned.
                    if (code == RESPONSE_STATUS_OK){
                        break;
                    }
                }

            } catch (Exception e) {
                SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
                // A half-processed answer is not handed on as the response.
                responseBody = null;
            }

            i++;
            // Example: frequency 3 and interval 5 give attempts at about 0, 5 and 10 seconds; no
            // sleep follows the third attempt, because 3 - 3 is 0. The sleep blocks the running
            // thread.
            if (frequency - i > 0 && interval > 0){
                // 防止阻塞以及浪费性能，必须在子线程中
                try {
                    Thread.sleep(interval * 1000);
                    SDKLogger.d(TAG, "Sleep: " + interval * 1000);
                } catch (InterruptedException e) {
                    // Cancelled or interrupted: no further polls.
                    break;
                }
            }
        } while (i < frequency);

        // Null when the last attempt failed to connect or threw.
        return responseBody;
    }
}
