/*
 * Stand-in for the IronSource SDK: its ads load only once it is started.
 */
package com.ironsource.ads;

import android.content.Context;

public class IronSource {

    private static volatile boolean started;

    public static void start(Context context) {
        started = context != null;
    }

    public static boolean isStarted() {
        return started;
    }
}
