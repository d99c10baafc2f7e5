/*
 * Stand-in for AppLovin's AppLovinIncentivizedInterstitial: preload succeeds once the SDK has its
 * key and fails with NO_SDK_KEY before; show reports displayed, then hidden. Callbacks run on the
 * main looper.
 */
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinIncentivizedInterstitial {

    public static final int NO_SDK_KEY = -300;

    private final Handler main = new Handler(Looper.getMainLooper());
    private AppLovinAd ad;

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void preload(final AppLovinAdLoadListener listener) {
        main.post(() -> {
            if (AppLovinSdk.isInitialized()) {
                ad = new AppLovinAd();
                if (listener != null) listener.adReceived(ad);
            } else if (listener != null) {
                listener.failedToReceiveAd(NO_SDK_KEY);
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    /**
     * Unlike AppLovin, this stub ignores the context, the placement and the reward, playback and
     * click listeners, so it never reports a reward or a click.
     */
    public void show(Context context, String placement, Object rewardListener, Object playbackListener,
                     final AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        final AppLovinAd shown = ad;
        ad = null;
        main.post(() -> {
            if (displayListener != null) displayListener.adDisplayed(shown);
            main.post(() -> {
                if (displayListener != null) displayListener.adHidden(shown);
            });
        });
    }
}
