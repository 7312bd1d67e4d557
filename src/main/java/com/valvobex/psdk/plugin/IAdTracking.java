/*
 * Contract for an ad-tracking plugin: each event hook takes a loose key/value map, and
 * isSupportMethod lets callers probe which hooks are handled.
 */
package com.valvobex.psdk.plugin;

import java.util.Map;

/**
 * 广告监测插件接口（PLUGIN_3）
 */
public interface IAdTracking {
    boolean isSupportMethod(String methodName);

    void onActive(Map<String, Object> map);

    void onRegister(Map<String, Object> map);

    void onLogin(Map<String, Object> map);

    void onPurchase(Map<String, Object> map);

    void onCustomEvent(Map<String, Object> map);
}
