/*
 * Stand-in for Facebook Audience Network's InterstitialAd: a load with a placement id succeeds,
 * one without fails with AdError.NO_PLACEMENT; show reports displayed, then dismissed. Callbacks
 * run on the main looper.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd implements Ad {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        main.post(() -> {
            loaded = !TextUtils.isEmpty(placementId);
            if (listener == null) return;
            if (loaded) listener.onAdLoaded(this);
            else listener.onError(this, new AdError(AdError.NO_PLACEMENT));
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        main.post(() -> {
            if (listener != null) listener.onInterstitialDisplayed(this);
            main.post(() -> {
                if (listener != null) listener.onInterstitialDismissed(this);
            });
        });
    }

    public void destroy() {
        loaded = false;
        listener = null;
    }
}
