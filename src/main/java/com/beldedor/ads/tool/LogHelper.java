package com.beldedor.ads.tool;

import android.util.Log;

import com.beldedor.ads.BeldedorAdsSdk;

/**
 * i is shown only while the SDK is debuggable; the cpLog lines, meant for the app's developer,
 * always.
 */
public class LogHelper {

    private static String TAG = "AdsSdk";

    public static void setTAG(String tag) {
        TAG = tag;
    }

    public static void i(String msg) {
        if (BeldedorAdsSdk.isDebuggable()) {
            Log.i(TAG, msg);
        }
    }

    public static void cpLogI(String msg) {
        Log.i(TAG, msg);
    }

    public static void cpLogE(String msg) {
        Log.e(TAG, msg);
    }
}
