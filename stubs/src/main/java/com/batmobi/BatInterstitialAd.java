/*
 * Stand-in for Batmobi's BatInterstitialAd: show reports showed, then closed, on the main looper.
 */
package com.batmobi;

import android.os.Handler;
import android.os.Looper;

public class BatInterstitialAd {

    private final Handler main = new Handler(Looper.getMainLooper());
    private IAdListener listener;

    BatInterstitialAd(IAdListener listener) {
        this.listener = listener;
    }

    public boolean isAdLoaded() {
        return listener != null;
    }

    public void show() {
        final IAdListener shown = listener;
        main.post(() -> {
            shown.onAdShowed();
            main.post(shown::onAdClosed);
        });
    }

    public void onDestory() {
        listener = null;
    }
}
