/*
 * Stand-in for Batmobi's BatmobiLib: after init with an app id, a request with a placement id
 * delivers an interstitial; otherwise it reports an error. Callbacks run on the main looper.
 */
package com.batmobi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class BatmobiLib {

    private static volatile String appId;

    public static void init(Context context, String appId) {
        BatmobiLib.appId = appId;
    }

    public static void load(final BatAdBuild build) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(build.placementId)) {
                build.listener.onAdError(new AdError("no app id or placement id"));
            } else {
                build.listener.onAdLoadFinish(new BatInterstitialAd(build.listener));
            }
        });
    }
}
