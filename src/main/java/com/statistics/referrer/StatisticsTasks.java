package com.statistics.referrer;

import android.text.TextUtils;

import com.beldedor.analysis.config.EventLogger;
import com.beldedor.analysis.util.prefs.PrefsUtil;

/**
 * Logs the install referrer that ReferrerReceiver kept, once, as the event "_RF", as soon as a
 * user id exists. "receive_reffer" is "1" while it waits and "2" once it is logged.
 */
public class StatisticsTasks {

    private static volatile boolean pending;

    public static void init() {
        pending = "1".equals(PrefsUtil.getString("receive_reffer"));
    }

    public static boolean isReferrerPending() {
        return pending;
    }

    public static synchronized void startGetterTask() {
        if (!pending || TextUtils.isEmpty(EventLogger.getUserId())) return;
        EventLogger.logStringEvent("_RF", PrefsUtil.getString("referrer"));
        PrefsUtil.putString("receive_reffer", "2");
        pending = false;
    }

    static void onReferrerReceived(String referrer) {
        PrefsUtil.putString("referrer", referrer);
        PrefsUtil.putString("receive_reffer", "1");
        pending = true;
    }
}
