/*
 * Stand-in for the Unity Ads SDK: its ads load only once it is started.
 */
package com.unity3d.ads;

import android.content.Context;

public class UnityAds {

    private static volatile boolean started;

    public static void start(Context context) {
        started = context != null;
    }

    public static boolean isStarted() {
        return started;
    }
}
