// Stand-in for the ad-tracking service's plugin (PLUGIN_3 in assets/ssp_config.properties):
// records each event it is given, with a copy of its map, for tests to read.
package standin;

import android.util.Log;

import com.valvobex.psdk.plugin.IAdTracking;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdTrackingStandIn implements IAdTracking {
    private static final String TAG = "AdTrackingStandIn";
    private static final List<Map.Entry<String, Map<String, Object>>> EVENTS = new ArrayList<>();

    /** The events received so far, oldest first: event name ("onActive", "onRegister", ...) and its map. */
    public static synchronized List<Map.Entry<String, Map<String, Object>>> getEvents() {
        return new ArrayList<>(EVENTS);
    }

    private static synchronized void record(String event, Map<String, Object> map) {
        Map<String, Object> copy = map == null ? new HashMap<String, Object>() : new HashMap<>(map);
        Log.d(TAG, event + " " + copy);
        EVENTS.add(new AbstractMap.SimpleImmutableEntry<>(event, copy));
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        return true;
    }

    @Override
    public void onActive(Map<String, Object> map) {
        record("onActive", map);
    }

    @Override
    public void onRegister(Map<String, Object> map) {
        record("onRegister", map);
    }

    @Override
    public void onLogin(Map<String, Object> map) {
        record("onLogin", map);
    }

    @Override
    public void onPurchase(Map<String, Object> map) {
        record("onPurchase", map);
    }

    @Override
    public void onCustomEvent(Map<String, Object> map) {
        record("onCustomEvent", map);
    }
}
