/*
 * Sends SDK requests. doPost writes fixed game, channel and device fields into the parameter map,
 * and the task turns the map into JSON, RSA-encrypts it and posts it inside a "content" object to
 * a domain chosen by mWhat. Responses are RSA-decrypted, except when mWhat is 2, then parsed for
 * code, msg and data and handed to HttpListener on the main thread. A loading dialog is shown in
 * onPreExecute and closed in onPostExecute or onCancelled. Any non-empty "extra" object in a
 * response is saved under ssp_extra and sent back as extMap on later requests, except on the two
 * init paths, which clear it.
 */
package com.valvobex.utils.http;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.RsaUtil;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.SecTool;
import com.valvobex.utils.oaid.DeviceIdentifier;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: http请求类
 */
public class HttpTask extends AsyncTask<String, Void, String> {

    /**
     * LOG_TAG
     */
    protected static final String TAG = "HttpTask";

    /**
     * 请求成功
     */
    protected static final int RESPONSE_STATUS_OK = 0;

    /**
     * 响应字段
     */
    protected static final String RESPONSE_STATUS = "code";
    /**
     * onPostExecute reads these keys together with "code", and only a code of 0 counts as success.
     */
    private static final String RESPONSE_DATA = "data";
    private static final String RESPONSE_MSG = "msg";

    /**
     * Http回调接口
     */
    private HttpListener mListener;


    /**
     * 请求参数
     */
    protected Map<String, Object> mParams;

    /**
     * Activity Context
     */
    @SuppressLint("StaticFieldLeak")
    private Context mContext;

    /**
     * 自定义(0-默认域名; 1-zys域名; 2-jssb域名)
     */
    private int mWhat;

    /**
     * 加载Dialog
     */
    private Dialog mDialog;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public HttpTask(Context context) {
        mContext = context;
    }

    /**
     * HttpPost请求方法
     *
     * @param path      请求地址
     * @param params    请求参数(拼接参数在其中添加)
     * @param httpListener Http请求回调
     */
    public void doPost(String path, Map<String, Object> params, HttpListener httpListener) {
        // Uses the default domain (what 0) and shows no dialog.
        doPost(path, params, httpListener, 0, null);
    }

    /**
     * HttpPost请求方法
     *
     * @param path         请求地址
     * @param params       请求参数(拼接参数在其中添加)
     * @param httpListener Http请求回调
     * @param what         自定义 1：zys域名，2：jssb域名，其他：默认域名
     * @param dialog       请求时显示的加载Dialog
     */
    public void doPost(String path, Map<String, Object> params, HttpListener httpListener, int what, Dialog dialog) {
        this.mListener = httpListener;
        this.mWhat = what;
        this.mDialog = dialog;

        // The caller's map is used as is, so every field added below is also written into the
        // caller's own map. Only a null map is replaced with a new ArrayMap.
        this.mParams = params;
        if (mParams == null) {
            mParams = new ArrayMap<>();
        }
        //[必传]游戏Id
        mParams.put("gameId", SSPSDK.getInstance().getGameID());
        //[必传]SDK类型
        mParams.put("sdkTypeId", SSPSDK.getInstance().getSDKType());
        //[必传]渠道Id
        mParams.put("subChannelId", SSPSDK.getInstance().getChannelID());
        //[必传]idfa,ios下设备信息
        mParams.put("idfa", SDKUtils.getPsuedoID2(mContext));
        //[必传]IMEI:设备唯一标识
        mParams.put("imei", SDKUtils.getIMEI(mContext, true));
        //[必传]安卓设备信息
        mParams.put("androidId", SDKUtils.getAndroidID(mContext));
        //[必传]deviceId
        String imei = SDKUtils.getIMEI(mContext);
        /*
        * imei为空时使用oaid
        * */
        if (TextUtils.isEmpty(imei))
            imei = DeviceIdentifier.getOAID();
        // deviceId comes from the one-argument getIMEI and falls back to the OAID when that is
        // empty. The imei field above comes from a separate two-argument call.
        mParams.put("deviceId", imei);
        //[必传]macAdress:mac地址
        mParams.put("macAddress", SDKUtils.getMacAddress(mContext));
        //[必传]机型标识
        mParams.put("model", SDKUtils.getModel());
        //[必传]"AND[os版本]":系统版本号
        mParams.put("release", "AND" + SDKUtils.getRelease());
        //[必传]版本号
        mParams.put("version", SSPSDK.VERSION);
        //[可空]Session信息
        mParams.put("session", SDKUtils.getSession());

        // Keeps an "extra" the caller already put in the map and otherwise sends an empty string,
        // so the key is always present.
        mParams.put("extra", mParams.containsKey("extra") ? mParams.get("extra") : "");
        // The two init paths reset the stored ssp_extra to empty and send an empty extMap, so no
        // previously saved value goes out with an init.
        if (path.equals("/fusion-user/fusion/init") || path.equals("/user/s/init")) {
            SDKUtils.saveSP(mContext, "ssp_extra", "");
            mParams.put("extMap", "");
        } else {
            mParams.put("extMap", SDKUtils.getSP(mContext, "ssp_extra", ""));
        }

        // The path is the only vararg. All other request state lives in the fields set above, so
        // the task must be started through doPost.
        executeOnExecutor(THREAD_POOL_EXECUTOR, path);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mDialog != null) {
            // onPreExecute runs on the main thread before doInBackground, so the dialog is showing
            // before the network call begins.
            mDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String domain = "http://rhs.gameservice.example";
        ArrayMap<String, String> devInfo = PluginFactory.getInstance().getDevInfo();
        // A non-empty DOMAIN entry in the plugin dev info overrides the built-in domain.
        if (devInfo.containsKey("DOMAIN") && !TextUtils.isEmpty(devInfo.get("DOMAIN"))) {
            domain = devInfo.get("DOMAIN");
        }
        // For mWhat 1 and 2, the first occurrence of "rhs" in the chosen domain is replaced. A
        // DOMAIN override without "rhs" stays unchanged.
        if (mWhat == 1) {
            domain = domain.replaceFirst("rhs", "zys");
        }
        if (mWhat == 2) {
            domain = domain.replaceFirst("rhs", "jssb");
        }
        // The path is appended as is, with no separator added, so for example "/user/s/init"
        // follows the domain directly.
        String url = domain + params[0];
        SDKLogger.d(TAG, "URL: " + url);

        // 1:根据参数map生成String：rdata
        String rStr = new JSONObject(mParams).toString();
        SDKLogger.d(TAG, "Request: " + rStr);
        // 2:将rdata RSA加密：edata
        String edata = RsaUtil.rsaEncrypt(rStr);
        // 3：生成Http提交字符串：sendData；
        String sendData = "{\"content\":\"" + edata + "\"}";
        // For mWhat 2, when plugin 1 is not supported, a "sec" field computed by SecTool from the
        // encrypted text is added. If that throws, the content-only body is kept.
        if (mWhat == 2 && !PluginFactory.getInstance().isSupportedPlugin(1)) {
            try {
                sendData = "{\"content\":\"" + edata + "\",\"sec\":\"" + new SecTool().enCode(mContext, edata) + "\"}";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // 4：http提交，获取返回数据
            String result = SDKUtils.httpConnect(url, "POST", "application/json", sendData);

            // A null from httpConnect ends here, and onPostExecute then treats it as a connection
            // failure.
            if (result == null) return null;

            // jssb域名的返回数据不解密
            if (mWhat == 2) {
                SDKLogger.d(TAG, "Response: " + result);
                // For mWhat 2 the raw body is returned, so it must itself be the code/msg/data
                // JSON.
                return result;
            }

            // 5：RSA解密返回数据
            JSONObject jsonData = new JSONObject(result);
            // Other domains reply with a "content" field whose decrypted text is the code/msg/data
            // JSON. A missing content key throws, which ends in null.
            String content = jsonData.getString("content");
            result = RsaUtil.rsaDecrypt(content);
            SDKLogger.d(TAG, "Response: " + result);
            return result;
        } catch (Exception e) {
            SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        // Every failure in sending, parsing or decrypting ends in this null return.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (mDialog != null) {
            // The dialog is dismissed before any listener callback runs.
            mDialog.dismiss();
        }

        if (mListener == null) return;

        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);

                JSONObject extra = jsonObject.optJSONObject("extra");
                if (extra != null && extra.length() > 0) {
                    // The value is saved even when code is not 0, but only when extra is a
                    // non-empty object. The next non-init doPost then sends it as extMap.
                    SDKUtils.saveSP(mContext, "ssp_extra", extra.toString());
                }

                // A code of 0 passes data to onResponse, and that data is null if it is missing or
                // not an object. Any other code goes to onFailed with msg, and a missing msg
                // throws into the catch below.
                if (jsonObject.getInt(RESPONSE_STATUS) == RESPONSE_STATUS_OK) {
                    mListener.onResponse(jsonObject.optJSONObject(RESPONSE_DATA));
                } else {
                    mListener.onFailed(jsonObject.getInt(RESPONSE_STATUS),
                            jsonObject.getString(RESPONSE_MSG));
                }
            } catch (JSONException e) {
                SDKLogger.d(TAG, "Http response body wasn't json format!");
                // Unparseable JSON, including a missing code, is reported as -1 with the
                // ssc_http_error string.
                mListener.onFailed(-1, ResourceHelper.getStringById(mContext, "ssc_http_error"));
                e.printStackTrace();
            }
        } else {
            SDKLogger.d(TAG, "Http connect exception or http code wasn't 200!");
            if (isCancelled()) {
                mListener.onCancelled();
            } else {
                mListener.onFailed(-1, ResourceHelper.getStringById(mContext, "ssc_http_error"));
            }
        }
        // onCompleted runs after every onResponse or onFailed path here, but onCancelled below
        // does not call it.
        mListener.onCompleted();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // onPostExecute does not run after a cancel, so the loading dialog is closed here.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (mListener != null) {
            mListener.onCancelled();
            // Clearing the listener stops any later callback from reaching it through this task.
            mListener = null;
        }
    }
}
