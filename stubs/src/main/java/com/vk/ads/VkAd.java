/*
 * Stand-in for the VK interstitial ad (see stubs.StandInAd).
 */
package com.vk.ads;

import android.content.Context;

import stubs.StandInAd;

public class VkAd extends StandInAd {

    public VkAd(Context context, String slotId) {
        super(slotId, true);
    }
}
