/*
 * Stand-in for the IronSource interstitial ad (see stubs.StandInAd).
 */
package com.ironsource.ads;

import android.content.Context;

import stubs.StandInAd;

public class IronSourceAd extends StandInAd {

    public IronSourceAd(Context context, String placementId) {
        super(placementId, IronSource.isStarted());
    }
}
