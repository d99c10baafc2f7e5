/*
 * Stand-in for the Unity Ads interstitial ad (see stubs.StandInAd).
 */
package com.unity3d.ads;

import android.content.Context;

import stubs.StandInAd;

public class UnityAd extends StandInAd {

    public UnityAd(Context context, String placementId) {
        super(placementId, UnityAds.isStarted());
    }
}
