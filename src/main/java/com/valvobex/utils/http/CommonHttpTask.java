/*
 * Runs one plain GET or POST request off the main thread and hands the raw response text back on
 * the main thread. It also has two static helpers that turn a parameter map into a JSON body or a
 * form-encoded body. httpPost and httpGet store the listener and pack method, URL, body and
 * content type into the varargs that doInBackground reads by position. onPostExecute then picks
 * onSuccess or onFail. An AsyncTask instance can be executed only once, so each instance serves a
 * single request.
 */
package com.valvobex.utils.http;

import android.os.AsyncTask;

import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Description: 通用http请求类
 */
public class CommonHttpTask extends AsyncTask<String, Void, String> {

    /**
     * LOG_TAG
     */
    private static final String TAG = "CommonHttpTask";

    /**
     * GET请求类型
     */
    private static final String METHOD_GET = "GET";

    /**
     * POST请求类型
     */
    private static final String METHOD_POST = "POST";

    /**
     * 产品请求回调
     */
    private CommonHttpListener listener;

    /**
     * Post请求方法
     *
     * @param url         请求地址
     * @param body        请求Body
     * @param contentType 单独讲一下contentType这个字段吧，application/x-www-form-urlencoded，请求的参数用key=value的方式组成的串放在HTTP请求体（未表达的参数）
     *                    而application/json则是如字面意义那样，json体放在HTTP请求体（未表达的参数）
     *                    在应用一些服务时，如神策后台采集数据时，它的服务端对于请求的处理本就是以json为基础的，这时必须用json体来放请求参数，
     *                    所以这一块的设置一定要和应用相匹配，一般用的比较多的还是json
     * @param listener    回调监听 CommonHttpListener
     */
    public void httpPost(String url, String body, String contentType, CommonHttpListener listener) {
        this.listener = listener;
        // The varargs order is method, url, body, contentType, which doInBackground reads as
        // indexes 0 to 3, so the two places must change together.
        executeOnExecutor(THREAD_POOL_EXECUTOR, METHOD_POST, url, body, contentType);
    }

    /**
     * Get请求方法
     *
     * @param url      请求地址
     * @param listener 回调监听 CommonHttpListener
     */
    public void httpGet(String url, CommonHttpListener listener) {
        this.listener = listener;
        // GET passes a null body and a null content type so that indexes 2 and 3 still exist for
        // doInBackground.
        executeOnExecutor(THREAD_POOL_EXECUTOR, METHOD_GET, url, null, null);
    }

    @Override
    protected String doInBackground(String... params) {
        SDKLogger.d(TAG, params[0] + " URL: " + params[1]);
        try {
            // httpConnect takes url, method, content type and body in that order, so indexes 3 and
            // 2 are read swapped relative to how they were packed.
            return SDKUtils.httpConnect(params[1], params[0], params[3], params[2]);
        } catch (Exception e) {
            SDKLogger.d(TAG, "Exception: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        // Any exception becomes a null result, which onPostExecute reports as onFail, while an
        // empty but non-null response would still reach onSuccess.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // http请求成功判断
        if (listener != null) {
            if (result == null) {
                //失败
                listener.onFail();
            }
            //成功
            else {
                listener.onSuccess(result);
            }
        }
    }

    public static String map2json(Map<String, Object> params) {
        if (params == null) {
            // A null map gives an empty body, not "{}".
            return "";
        }
        SDKLogger.d(TAG, "map2json params: " + params.toString());
        JSONObject json = new JSONObject(params);
        return json.toString();
    }

    public static String map2form(Map<String, Object> params) {
        if (params == null) {
            return "";
        }
        SDKLogger.d(TAG, "map2form params: " + params.toString());
        String value;
        String result = "";
        for (String key : params.keySet()) {
            // Null values are kept as "key=" with an empty value rather than dropped, so {a=1,
            // b=null} gives "a=1&b=", in the map's key iteration order.
            if (params.get(key) != null) {
                value = "";
                try {
                    // Values are turned into text with String.valueOf and URL-encoded as UTF-8,
                    // while keys are appended without encoding.
                    value = URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                }
            } else {
                value = "";
            }
            result += key + "=" + value + "&";
        }
        // 去掉末尾的"&"，空map时没有"&"
        int end = result.lastIndexOf("&");
        // lastIndexOf finds the separator appended after the final pair, so "a=1&b=2&" becomes
        // "a=1&b=2".
        return end < 0 ? result : result.substring(0, end);
    }


    /**
     * Callbacks arrive on the main thread from onPostExecute, and only when a non-null listener
     * was given.
     */
    public interface CommonHttpListener {

        /**
         * 请求成功
         *
         * @param result 返回结果
         */
        void onSuccess(String result);

        /**
         * 请求失败
         */
        void onFail();
    }
}
