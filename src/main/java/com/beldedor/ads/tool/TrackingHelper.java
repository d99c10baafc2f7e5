package com.beldedor.ads.tool;

import com.beldedor.analysis.config.EventLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracking events of the ads SDK, logged through the analytics SDK as map events that carry the
 * values of addToConfigMap.
 */
public class TrackingHelper {

    private static final Map<String, String> configMap = new ConcurrentHashMap<>();

    private String key;
    private final Map<String, String> values = new HashMap<>(configMap);

    public static void addToConfigMap(String key, String value) {
        configMap.put(key, value);
    }

    public static TrackingHelper build() {
        return new TrackingHelper();
    }

    public TrackingHelper setKey(String key) {
        this.key = key;
        return this;
    }

    public TrackingHelper put(String name, String value) {
        values.put(name, value);
        return this;
    }

    public void log() {
        EventLogger.logMapEvent(key, values);
    }
}
