/*
 * Singleton facade that forwards ad-tracking events (activation, registration, login, purchase,
 * custom) to the plugin PluginFactory creates for type 3. init must run first. Until it does, or
 * if no plugin is created, each event call does nothing and isSupport returns false.
 */
package com.valvobex.psdk;

import com.valvobex.psdk.plugin.IAdTracking;
import com.valvobex.psdk.plugin.PluginFactory;

import java.util.Map;

public class SSPAdTracking {

    private static SSPAdTracking instance;

    private IAdTracking adtPlugin;

    public static synchronized SSPAdTracking getInstance() {
        if (instance == null) {
            instance = new SSPAdTracking();
        }
        return instance;
    }


    /**
     * Replaces any earlier plugin; SSPSDK.onCreate calls this after it resolves its ids.
     */
    public void init() {
        // 3: 广告追踪插件类型
        adtPlugin = (IAdTracking) PluginFactory.getInstance().initPlugin(3);
    }

    public boolean isSupport(String method) {
        if (adtPlugin == null) {
            return false;
        }
        return adtPlugin.isSupportMethod(method);
    }

    public void onActive(Map<String, Object> map) {
        if (adtPlugin == null) {
            return;
        }
        adtPlugin.onActive(map);
    }

    public void onRegister(Map<String, Object> map) {
        if (adtPlugin == null) {
            return;
        }
        adtPlugin.onRegister(map);
    }

    public void onLogin(Map<String, Object> map) {
        if (adtPlugin == null) {
            return;
        }
        adtPlugin.onLogin(map);
    }

    public void onPurchase(Map<String, Object> map) {
        if (adtPlugin == null) {
            return;
        }
        adtPlugin.onPurchase(map);
    }

    public void onCustomEvent(Map<String, Object> map) {
        if (adtPlugin == null) {
            return;
        }
        adtPlugin.onCustomEvent(map);
    }
}
