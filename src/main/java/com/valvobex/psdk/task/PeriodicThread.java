/*
 * Sends heartbeat posts about once a minute until it is stopped or the server says the player is
 * offline. The constructor builds the heartbeat address from DOMAIN dev info or the default,
 * replacing the first "rhs" and appending the path. It also adds game, channel, version and device
 * fields to the params map. run adds a serial number, the sleep length, the time and the saved
 * extra data on each round. An offline flag in a successful reply sends the server message to the
 * handler and ends the loop, while interrupt is the stop path SSPUser uses.
 */
package com.valvobex.psdk.task;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.oaid.DeviceIdentifier;

import java.util.Map;

import org.json.JSONObject;

public class PeriodicThread extends Thread{
    private static final String TAG = PeriodicThread.class.getSimpleName();
    private Map<String, Object> params;
    private Handler mHandler;
    private String url = "https://rhs.game-host.example";
    /**
     * Grows by one each round after the sleep, starting at 1, even when the post fails.
     */
    private int serialId = 0;
    /**
     * The thread's own run flag, volatile so that a stop from another thread is seen by run; it is
     * separate from Thread.isAlive().
     */
    private volatile boolean isAlive = true;

    public PeriodicThread(Map<String, Object> params, Handler handler){
        ArrayMap<String, String> devInfo = PluginFactory.getInstance().getDevInfo();
        if (devInfo.containsKey("DOMAIN") && !TextUtils.isEmpty(devInfo.get("DOMAIN"))){
            url = devInfo.get("DOMAIN");
        }
        // Only the first "rhs" in the whole address changes, including inside a DOMAIN taken from
        // dev info.
        url = url.replaceFirst("rhs", "xtsb");

        url += "/report/heartbeat";

        this.params = params;
        // A null map is replaced by a new one; otherwise the caller's map is written to directly.
        if (this.params == null){
            this.params = new ArrayMap<>();
        }
        this.params.put("gameId", SSPSDK.getInstance().getGameID());
        this.params.put("subChannelId", SSPSDK.getInstance().getChannelID());
        this.params.put("version", SSPSDK.VERSION);
        // 设备标识：IMEI，其次OAID，最后伪ID
        String imei = SDKUtils.getIMEI(SSPSDK.getInstance().getContext());
        if (TextUtils.isEmpty(imei)) {
            imei = DeviceIdentifier.getOAID();
        }
        this.params.put("deviceId", TextUtils.isEmpty(imei) ? SDKUtils.getPsuedoID2(SSPSDK.getInstance().getContext()) : imei);
        this.params.put("model", SDKUtils.getModel());
        // The OS release is sent with the prefix "AND".
        this.params.put("release", "AND" + SDKUtils.getRelease());

        mHandler = handler;

        setUncaughtExceptionHandler(new ErrHandler());
    }

    @Override
    public void run() {

        while (isAlive){
            try{
                // 60 plus a value in [0, 10), truncated, gives 60 to 69 seconds; for example,
                // random 0.57 gives 65.7, cast to 65, so the thread sleeps 65000 ms and sends 65
                // as blank.
                int time = (int) (60 + Math.random() * 10);
                SDKLogger.d(TAG, String.format("PeriodicThread sleep %ss", time));
                sleep(time * 1000);
                // Checked again after the sleep, so a stop during the wait sends no request.
                if (!isAlive) break;
                serialId++;
                params.put("serialId", serialId);
                params.put("blank", time);
                params.put("time", System.currentTimeMillis());
                // extMap echoes the extra object from an earlier reply, and is "" until one
                // arrives.
                params.put("extMap", SDKUtils.getSP(SSPSDK.getInstance().getContext(), "ssp_extra", ""));

                SDKLogger.d(TAG, "URL: " + url);
                String req = new JSONObject(params).toString();
                SDKLogger.d(TAG, "Request: " + req);
                String respJson = SDKUtils.httpConnect(url, "POST", "application/json", req);
                // An empty reply skips the round and the loop sleeps again.
                if (TextUtils.isEmpty(respJson)) continue;
                SDKLogger.d(TAG, "Response: " + respJson);
                JSONObject json = new JSONObject(respJson);
                JSONObject extra = json.optJSONObject("extra");
                // Only a non-empty extra overwrites the saved value.
                if (extra != null && extra.length() > 0){
                    SDKUtils.saveSP(SSPSDK.getInstance().getContext(), "ssp_extra", extra.toString());
                }
                int code = json.getInt("code");
                // Replies with a non-zero code are ignored, so offline is acted on only when code
                // is 0.
                if (code != 0) continue;
                String msg = json.getString("msg");
                JSONObject data = json.getJSONObject("data");
                int offline = data.getInt("offline");
                // Offline 1 sends one message to the handler and ends the loop after this round.
                if (offline == 1){
                    Message message = mHandler.obtainMessage();
                    message.obj = msg;
                    mHandler.sendMessage(message);
                    isAlive = false;
                }

            }catch (Exception e){
                // Any exception only ends the current round; InterruptedException is not logged,
                // and because it is swallowed here, the loop stops only because interrupt cleared
                // isAlive.
                if (!(e instanceof InterruptedException)){
                    SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
                }
            }
        }

    }

    @Override
    public void interrupt() {
        super.interrupt();
        // Clearing the flag is what ends the loop, because run's catch swallows the
        // InterruptedException thrown by sleep.
        isAlive = false;
        SDKLogger.d(TAG, "PeriodicThread interrupted");
    }

    static class ErrHandler implements UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            e.printStackTrace();
            t.start();
        }
    }
}
