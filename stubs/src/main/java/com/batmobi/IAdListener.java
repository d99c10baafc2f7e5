/*
 * Stand-in for Batmobi's IAdListener.
 */
package com.batmobi;

public interface IAdListener {

    void onAdError(AdError error);

    void onAdLoadFinish(Object ad);

    void onAdShowed();

    void onAdClicked();

    void onAdClosed();
}
