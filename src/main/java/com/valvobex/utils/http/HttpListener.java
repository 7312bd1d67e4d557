/*
 * Receives the outcome of an HTTP task: parsed data on success, or a code and message on failure,
 * then onCompleted. The empty defaults let a caller handle only onResponse.
 */
package com.valvobex.utils.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HttpTask的回调：onResponse必须实现，其余按需覆盖
 */
public abstract class HttpListener {

    /**
     * 请求成功(code为0)，data为返回的data字段
     */
    public abstract void onResponse(JSONObject data) throws JSONException;

    /**
     * 请求失败：服务端错误码及信息，网络或解析错误时code为-1
     */
    public void onFailed(int code, String msg) {
    }

    public void onCancelled() {
    }

    /**
     * 成功或失败之后调用
     */
    public void onCompleted() {
    }
}
