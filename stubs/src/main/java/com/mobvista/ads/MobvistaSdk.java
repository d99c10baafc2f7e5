/*
 * Stand-in for the Mobvista SDK: its ads load only once it is started.
 */
package com.mobvista.ads;

import android.content.Context;

public class MobvistaSdk {

    private static volatile boolean started;

    public static void start(Context context) {
        started = context != null;
    }

    public static boolean isStarted() {
        return started;
    }
}
