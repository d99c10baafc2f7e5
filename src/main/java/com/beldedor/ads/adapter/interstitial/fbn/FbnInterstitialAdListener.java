/*
 * Receives the Facebook interstitial's load result and screen events from FbnAdWrapper.
 */
package com.beldedor.ads.adapter.interstitial.fbn;

public interface FbnInterstitialAdListener {

    void onLoaded();

    void onError(int errorCode);

    void onDisplayed();

    void onClicked();

    void onDismissed();
}
