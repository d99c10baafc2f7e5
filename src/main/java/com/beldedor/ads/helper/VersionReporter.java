package com.beldedor.ads.helper;

import android.content.Context;

import com.beldedor.ads.tool.TrackingHelper;

/**
 * Reports which version of a network's SDK serves an ad, as the tracking event _AD_SDK_VER.
 */
public class VersionReporter {

    private final Object ad;

    public VersionReporter(Context context, Object ad) {
        this.ad = ad;
    }

    public void report(String network, int version) {
        TrackingHelper.build().setKey("_AD_SDK_VER").put("network", network).put("version", String.valueOf(version))
                .put("ad", ad == null ? "" : ad.getClass().getName()).log();
    }
}
