package com.beldedor.analysis.event;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class EventFactory {

    /**
     * The event type is kept in msgKey, the only column the insert writes besides key and value.
     */
    public static AnalysisEvent createEvent(String key, int type, int level, String value) {
        AnalysisEvent evt = new AnalysisEvent();
        evt.key = key;
        evt.value = value;
        evt.msgKey = String.valueOf(type);
        evt.level = level;
        evt.sendState = 1;
        return evt;
    }

    /**
     * Trims the text; null or blank text gives "".
     */
    public static String formatValue(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * JSON object text; null or an empty map gives "".
     */
    public static String formatMap(Map<String, String> map) {
        if (map == null || map.isEmpty()) return "";
        return new JSONObject(map).toString();
    }

    /**
     * JSON array text of objects; null or an empty list gives "".
     */
    public static String formatList(List<Map<String, String>> list) {
        if (list == null || list.isEmpty()) return "";
        JSONArray array = new JSONArray();
        for (Map<String, String> map : list) {
            array.put(new JSONObject(map));
        }
        return array.toString();
    }
}
