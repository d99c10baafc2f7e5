/*
 * Stand-in for AdMob's InterstitialAd: a load with an ad unit id succeeds, one without fails with
 * ERROR_CODE_INVALID_REQUEST; show reports opened, then closed. Callbacks run on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd {

    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        main.post(() -> {
            loaded = !TextUtils.isEmpty(adUnitId);
            if (listener == null) return;
            if (loaded) listener.onAdLoaded();
            else listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        main.post(() -> {
            if (listener != null) listener.onAdOpened();
            main.post(() -> {
                if (listener != null) listener.onAdClosed();
            });
        });
    }
}
