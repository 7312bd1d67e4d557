/*
 * Process-wide singleton that maps plugin types 1 to 3 to class names read from a properties
 * asset, then loads and instantiates those classes by reflection. loadPluginInfo must run before
 * isSupportedPlugin or initPlugin; until it does, the map is empty and no plugin is reported.
 * Every other key is kept as plain developer configuration in devInfo.
 */
package com.valvobex.psdk.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.valvobex.utils.SDKLogger;

import java.io.InputStream;
import java.util.Properties;

/**
 * 读取 assets/ssp_config.properties：PLUGIN_1/2/3 为用户、支付、广告监测插件类名，其余为开发配置
 */
public class PluginFactory {
    private static final String TAG = "PluginFactory";
    private static final String CONFIG_FILE = "ssp_config.properties";

    private static PluginFactory instance;

    private final ArrayMap<Integer, String> pluginClasses = new ArrayMap<>();
    private final ArrayMap<String, String> devInfo = new ArrayMap<>();

    public static synchronized PluginFactory getInstance() {
        if (instance == null) {
            instance = new PluginFactory();
        }
        return instance;
    }

    public void loadPluginInfo(Context context) {
        Properties props = new Properties();
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            props.load(in);
        } catch (Exception e) {
            SDKLogger.e(TAG, "load " + CONFIG_FILE + " failed: " + e.getLocalizedMessage());
            // A missing or unreadable asset returns early and leaves any previously loaded maps
            // untouched.
            return;
        }
        // Cleared only after a successful load, so reloading replaces entries instead of merging
        // them.
        pluginClasses.clear();
        devInfo.clear();
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key).trim();
            if (key.matches("PLUGIN_[123]")) {
                // The regex guarantees index 7 is the digit, so PLUGIN_2 is stored under key 2,
                // while keys such as PLUGIN_4 or plugin_1 land in devInfo.
                pluginClasses.put(key.charAt(7) - '0', value);
            } else {
                devInfo.put(key, value);
            }
        }
        SDKLogger.d(TAG, "plugins: " + pluginClasses + ", devInfo: " + devInfo);
    }

    public ArrayMap<String, String> getDevInfo() {
        // Returns the live map itself, so callers see later reloads and any change they make to
        // it.
        return devInfo;
    }

    public boolean isSupportedPlugin(int type) {
        // True only if a name is present and the class resolves; whether it can actually be
        // instantiated is not checked.
        return pluginClass(type) != null;
    }

    /**
     * Each call creates a new instance; nothing is cached.
     */
    public Object initPlugin(int type) {
        Class<?> clazz = pluginClass(type);
        if (clazz == null) {
            return null;
        }
        try {
            // Needs an accessible no-arg constructor; any failure is logged and yields null.
            return clazz.newInstance();
        } catch (Exception e) {
            SDKLogger.e(TAG, "initPlugin " + type + " failed: " + e.getLocalizedMessage());
        }
        return null;
    }

    private Class<?> pluginClass(int type) {
        String name = pluginClasses.get(type);
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            SDKLogger.d(TAG, "plugin class not found: " + name);
        }
        return null;
    }
}
