/*
 * Stand-in for the Vungle interstitial ad (see stubs.StandInAd).
 */
package com.vungle.ads;

import android.content.Context;

import stubs.StandInAd;

public class VungleAd extends StandInAd {

    public VungleAd(Context context, String placementId) {
        super(placementId, true);
    }
}
