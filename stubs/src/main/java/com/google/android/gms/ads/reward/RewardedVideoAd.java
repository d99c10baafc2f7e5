/*
 * Stand-in for AdMob's RewardedVideoAd: a load with an ad unit id succeeds, one without fails with
 * ERROR_CODE_INVALID_REQUEST; show reports opened, started, rewarded, then closed. Callbacks run
 * on the main looper.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {

    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final String adUnitId, AdRequest request) {
        main.post(() -> {
            loaded = !TextUtils.isEmpty(adUnitId);
            if (listener == null) return;
            if (loaded) listener.onRewardedVideoAdLoaded();
            else listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Here the reward is always granted on the next main-looper turn, while the real SDK calls
     * onRewarded only once the user finishes the video.
     */
    public void show() {
        loaded = false;
        main.post(() -> {
            if (listener == null) return;
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoStarted();
            main.post(() -> {
                if (listener == null) return;
                listener.onRewarded(new RewardItem());
                listener.onRewardedVideoAdClosed();
            });
        });
    }

    public void destroy(Context context) {
        loaded = false;
        listener = null;
    }
}
