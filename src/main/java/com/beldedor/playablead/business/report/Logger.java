package com.beldedor.playablead.business.report;

import android.util.Log;

public class Logger {

    /** Logs msg when show is true. */
    public static void log(String msg, boolean show) {
        if (show) {
            Log.i("PlayableAd", msg);
        }
    }
}
