/*
 * Stand-in for AppLovin's AppLovinSdk: initializeSdk takes the SDK key from the app's manifest
 * meta-data "applovin.sdk.key"; ads load only once a key is known.
 */
package com.applovin.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public class AppLovinSdk {

    private static volatile String sdkKey;

    public static void initializeSdk(Context context) {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            sdkKey = meta == null ? null : meta.getString("applovin.sdk.key");
        } catch (PackageManager.NameNotFoundException e) {
            sdkKey = null;
        }
    }

    public static boolean isInitialized() {
        return !TextUtils.isEmpty(sdkKey);
    }
}
