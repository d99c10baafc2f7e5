/*
 * Adapts the AdMob rewarded video singleton to the interstitial interface and is itself a lazily
 * created process-wide singleton. load stores the callback. If a video is already loaded, it
 * reports success at once; otherwise it requests a new video on the main thread, using the shared
 * listener field. The listener keeps two flags: loaded stands in for the SDK's isLoaded off the UI
 * thread, and playing blocks new loads from the moment the video opens until it closes. Reward
 * callbacks are received but not forwarded.
 */
package com.beldedor.ads.adapter.interstitial.impl;

import android.os.Bundle;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.beldedor.ads.tool.Helper;
import com.beldedor.ads.tool.LogHelper;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class AdMobRewardedInterstitial extends BaseInterstitial {

    private static AdMobRewardedInterstitial instance;

    private RewardedVideoAd rewardedVideoAd;
    private LoadCallback loadCallback;
    private boolean loaded = false;
    private boolean playing = false;

    /**
     * Creates the instance on first call, re-checking inside the class lock so two racing threads
     * do not both construct one.
     */
    public static AdMobRewardedInterstitial getInstance() {
        if (instance == null) {
            synchronized (AdMobRewardedInterstitial.class) {
                if (instance == null) {
                    instance = new AdMobRewardedInterstitial();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean isReady() {
        if (Helper.isUIThread()) {
            return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
        } else {
            return rewardedVideoAd != null && loaded;
        }
    }

    /**
     * Unlike the other methods here, show does no readiness check and always posts to the main
     * thread; the video is null-checked inside the runnable since destroy may clear it first.
     */
    @Override
    public void show() {
        Helper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (rewardedVideoAd != null) {
                    rewardedVideoAd.show();
                }
            }
        });
    }

    @Override
    public void destroy() {
        // Releases the SDK's rewarded ad with the app context; because this object is a singleton,
        // the next load fetches the SDK instance again.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(BeldedorAdsSdk.getContext());
            rewardedVideoAd = null;
        }
        loaded = false;
    }

    @Override
    public String getType() {
        return AdNetwork.ADMOB_R.getName();
    }

    @Override
    public void load(final LoadCallback loadCallback) {
        // A load requested while the video is on screen is dropped without calling loadCallback,
        // so the caller gets neither success nor error.
        if (playing) {
            LogHelper.i("admob_r 正在播放，不执行加载");
            return;
        }
        // Kept in a field because the shared listener reports the outcome; a later load replaces
        // the callback an earlier pending load would have used.
        this.loadCallback = loadCallback;

        if (rewardedVideoAd == null) {
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(BeldedorAdsSdk.getContext());
        }
        // An already loaded video is reused: the load time is refreshed and success is reported
        // without a new request.
        if (this.isReady()) {
            loadTime = System.currentTimeMillis();
            if (loadCallback != null) {
                loadCallback.onLoaded();
            }
            return;
        }
        Bundle extras = new Bundle();
        extras.putBoolean("_noRefresh", true);
        final AdRequest.Builder builder = new AdRequest.Builder();
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

        final AdRequest request = builder.build();
        loaded = false;
        if (Helper.isUIThread()) {
            // The listener is set right before each load so it is in place even when the SDK
            // instance was just fetched.
            rewardedVideoAd.setRewardedVideoAdListener(listener);
            rewardedVideoAd.loadAd(this.config.rewardedAdUnitId, request);
        } else {
            Helper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    rewardedVideoAd.setRewardedVideoAdListener(listener);
                    rewardedVideoAd.loadAd(config.rewardedAdUnitId, request);
                }
            });
        }

    }

    RewardedVideoAdListener listener = new RewardedVideoAdListener() {

        @Override
        public void onRewardedVideoAdClosed() {
            loaded = false;
            playing = false;
            if (adListener != null) {
                adListener.onClosed();
            }
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            loaded = false;
            if (loadCallback != null) {
                loadCallback.onError(errorCode);
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
            if (adListener != null) {
                adListener.onClicked();
            }
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            loadTime = System.currentTimeMillis();
            loaded = true;
            if (loadCallback != null) {
                loadCallback.onLoaded();
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            // Opening clears loaded so the same video is not reported ready again, and sets
            // playing so load refuses to run until onRewardedVideoAdClosed clears it.
            loaded = false;
            playing = true;
            if (adListener != null) {
                adListener.onDisplayed();
            }
        }

        @Override
        public void onRewarded(RewardItem rewardItem) {
        }

        @Override
        public void onRewardedVideoStarted() {
        }
    };

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
