/*
 * Sends the recommender's four analytics events through EventLogger. Each event is a map holding
 * extra and, for the id and resource events, one named value. Every public method passes its own
 * event key to report, and the Context argument is not used on the way.
 */
package com.beldedor.playablead.business.report;

import android.content.Context;

import com.beldedor.analysis.config.EventLogger;
import com.beldedor.analysis.controller.AnalysisController;

import java.util.HashMap;
import java.util.Map;

/**
 * The recommender's analytics events. They are dropped while the analytics SDK is not started.
 */
public class EventReporter {

    public static void reportAdIds(Context context, String encodedIds, String extra) {
        report("_PA_AD_IDS", "ids", encodedIds, extra);
    }

    public static void reportConfigLoaded(Context context, String extra) {
        report("_PA_CONFIG_OK", null, null, extra);
    }

    public static void reportConfigFailed(Context context, String extra) {
        report("_PA_CONFIG_FAIL", null, null, extra);
    }

    public static void reportResourceFailed(Context context, String playableId, String extra) {
        report("_PA_RES_FAIL", "playableId", playableId, extra);
    }

    private static void report(String key, String name, String value, String extra) {
        // A null state means analytics has not started, so the event goes only to the "PlayableAd"
        // info log and is never sent.
        if (AnalysisController.getInstance().getState() == null) {
            Logger.log("analytics not started, " + key + " dropped", true);
            return;
        }
        // A fresh map per event: extra is always present, even when null.
        Map<String, String> map = new HashMap<>();
        map.put("extra", extra);
        // The two config events pass a null name, so their map carries extra alone and never gets
        // a null key.
        if (name != null) map.put(name, value);
        EventLogger.logMapEvent(key, map);
    }
}
