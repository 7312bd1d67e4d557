// Stand-in for the ThinkingData analytics SDK's cn.thinkingdata.android.ThinkingAnalyticsSDK (not
// the real library): keeps a distinct id and the super properties on the device; nothing is sent.
package cn.thinkingdata.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ThinkingAnalyticsSDK {

    private static final String TAG = "ThinkingAnalyticsSDK";
    private static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();

    public enum AutoTrackEventType {
        APP_INSTALL, APP_START, APP_CRASH, APP_END
    }

    private final SharedPreferences prefs;
    private final String appId;
    private final JSONObject superProperties = new JSONObject();

    private ThinkingAnalyticsSDK(Context context, String appId) {
        this.prefs = context.getApplicationContext().getSharedPreferences("com.thinkingdata.analyse", Context.MODE_PRIVATE);
        this.appId = appId;
    }

    /**
     * The url is ignored in this stub; the real SDK sends its events to that server address.
     */
    public static synchronized ThinkingAnalyticsSDK sharedInstance(Context context, String appId, String url) {
        ThinkingAnalyticsSDK instance = instances.get(appId);
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK(context, appId);
            instances.put(appId, instance);
        }
        return instance;
    }

    /** A random id made once and kept in preferences. */
    public synchronized String getDistinctId() {
        String key = "distinctId_" + appId;
        String id = prefs.getString(key, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).apply();
        }
        return id;
    }

    /** Merged into the kept super properties (a key set again takes the new value). */
    public synchronized void setSuperProperties(JSONObject properties) {
        merge(properties, superProperties);
    }

    /**
     * Only logs here; the real SDK records the listed automatic events and reports them.
     */
    public void enableAutoTrack(List<AutoTrackEventType> eventTypeList) {
        Log.i(TAG, "enableAutoTrack " + eventTypeList + " (nothing is sent)");
    }

    /** Test reader: a copy of the kept super properties. */
    public synchronized JSONObject getSuperProperties() {
        JSONObject copy = new JSONObject();
        merge(superProperties, copy);
        return copy;
    }

    private static void merge(JSONObject from, JSONObject to) {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                to.put(key, from.opt(key));
            } catch (JSONException e) {
                Log.e(TAG, "property " + key + " not kept: " + e.getMessage());
            }
        }
    }
}
