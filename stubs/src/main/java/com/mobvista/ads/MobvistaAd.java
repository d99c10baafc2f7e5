/*
 * Stand-in for the Mobvista interstitial ad (see stubs.StandInAd).
 */
package com.mobvista.ads;

import android.content.Context;

import stubs.StandInAd;

public class MobvistaAd extends StandInAd {

    public MobvistaAd(Context context, String unitId) {
        super(unitId, MobvistaSdk.isStarted());
    }
}
