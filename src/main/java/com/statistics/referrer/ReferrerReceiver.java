/*
 * On an install referrer broadcast, makes sure prefs are ready, has StatisticsTasks store the
 * referrer as pending, and tries to log it at once when analytics has started. Otherwise it stays
 * pending for a later startGetterTask.
 */
package com.statistics.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.beldedor.analysis.controller.AnalysisController;
import com.beldedor.analysis.util.prefs.PrefsUtil;

/**
 * Receives com.android.vending.INSTALL_REFERRER and keeps the referrer for StatisticsTasks.
 */
public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // A missing or empty referrer leaves the kept referrer and its state untouched.
        if (TextUtils.isEmpty(referrer)) return;
        // The broadcast can arrive before the app set up prefs, and onReferrerReceived writes to
        // them.
        if (!PrefsUtil.isReady()) PrefsUtil.init(context.getApplicationContext());
        StatisticsTasks.onReferrerReceived(referrer);
        // Even here, startGetterTask logs nothing until EventLogger has a user id, and the pending
        // flag keeps the referrer for a later call.
        if (AnalysisController.getInstance().getState() != null) {
            StatisticsTasks.startGetterTask();
        }
    }
}
