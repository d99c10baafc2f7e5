/*
 * Stand-in for the PlayableAds interstitial ad (see stubs.StandInAd).
 */
package com.playableads;

import android.content.Context;

import stubs.StandInAd;

public class PlayableAd extends StandInAd {

    public PlayableAd(Context context, String adUnitId) {
        super(adUnitId, true);
    }
}
