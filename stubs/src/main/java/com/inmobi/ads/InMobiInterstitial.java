/*
 * Stand-in for InMobi's InMobiInterstitial: a load for a placement id above 0 succeeds, one for 0
 * fails; show reports will-display, displayed, then dismissed. Callbacks run on the main looper.
 */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class InMobiInterstitial {

    public interface InterstitialAdListener2 {
        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdReceived(InMobiInterstitial ad);

        void onAdWillDisplay(InMobiInterstitial ad);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdDisplayFailed(InMobiInterstitial ad);

        void onAdDismissed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

        void onUserLeftApplication(InMobiInterstitial ad);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final long placementId;
    private InterstitialAdListener2 listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener2 listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setInterstitialAdListener(InterstitialAdListener2 listener) {
        this.listener = listener;
    }

    /**
     * Only the placement id is checked, with no network request: any id above 0 loads and 0 or a
     * negative id fails, whereas the real SDK fetches an ad from InMobi's servers.
     */
    public void load() {
        main.post(() -> {
            ready = placementId > 0;
            if (listener == null) return;
            if (ready) {
                listener.onAdReceived(this);
                listener.onAdLoadSucceeded(this);
            } else {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus("invalid placement id " + placementId));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        ready = false;
        main.post(() -> {
            if (listener == null) return;
            listener.onAdWillDisplay(this);
            listener.onAdDisplayed(this);
            main.post(() -> {
                if (listener != null) listener.onAdDismissed(this);
            });
        });
    }
}
