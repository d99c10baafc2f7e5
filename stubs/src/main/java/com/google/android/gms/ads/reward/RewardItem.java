/*
 * Stand-in for AdMob's RewardItem: what a finished rewarded video grants.
 */
package com.google.android.gms.ads.reward;

public class RewardItem {
}
