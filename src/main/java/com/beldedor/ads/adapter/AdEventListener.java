package com.beldedor.ads.adapter;

/**
 * Hears what happens to an ad on screen.
 */
public interface AdEventListener {

    void onDisplayed();

    void onClicked();

    void onClosed();
}
