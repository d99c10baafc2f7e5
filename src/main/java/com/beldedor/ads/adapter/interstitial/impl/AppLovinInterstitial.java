/*
 * Uses AppLovin's incentivized interstitial as a plain interstitial. On the first load for this
 * object, load initializes the AppLovin SDK; on every load it creates a new ad and preloads it.
 * Three listener fields turn AppLovin load, display and click events into loadCallback and
 * adListener calls. Readiness comes straight from the SDK, with no local loaded flag.
 */
package com.beldedor.ads.adapter.interstitial.impl;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;
import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.common.AdNetwork;

public class AppLovinInterstitial extends BaseInterstitial {

    private AppLovinIncentivizedInterstitial incentivizedAd;
    private LoadCallback loadCallback;
    /**
     * A per-instance flag, so each new adapter the factory builds initializes the SDK again on its
     * first load.
     */
    private boolean sdkInitialized = false;

    @Override
    public boolean isReady() {
        return incentivizedAd != null && incentivizedAd.isAdReadyToDisplay();
    }

    @Override
    public void show() {
        if (this.isReady()) {
            // Shown with the app context and the configured placement; the two nulls leave the
            // reward and video playback listeners unset.
            incentivizedAd.show(BeldedorAdsSdk.getContext(), this.config.placementId, null, null, displayListener, clickListener);
        }
    }

    @Override
    public void destroy() {
        // Only drops the reference; nothing is released in the SDK.
        if (incentivizedAd != null) {
            incentivizedAd = null;
        }
    }

    @Override
    public String getType() {
        return AdNetwork.APPLOVIN.getName();
    }

    @Override
    public void load(final LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
        if (!sdkInitialized) {
            AppLovinSdk.initializeSdk(BeldedorAdsSdk.getContext());
            sdkInitialized = true;
        }
        // Each load creates a new ad object, so a previously preloaded one is discarded.
        incentivizedAd = AppLovinIncentivizedInterstitial.create(BeldedorAdsSdk.getContext());
        incentivizedAd.preload(loadListener);
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }

    AppLovinAdLoadListener loadListener = new AppLovinAdLoadListener() {

        @Override
        public void adReceived(AppLovinAd ad) {
            loadTime = System.currentTimeMillis();
            if (loadCallback != null) {
                loadCallback.onLoaded();
            }
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            if (loadCallback != null) {
                // The AppLovin error code is not passed on; callers always receive 0.
                loadCallback.onError(0);
            }
        }
    };

    AppLovinAdDisplayListener displayListener = new AppLovinAdDisplayListener() {

        @Override
        public void adDisplayed(AppLovinAd ad) {
            if (adListener != null) {
                adListener.onDisplayed();
            }
        }

        @Override
        public void adHidden(AppLovinAd ad) {
            if (adListener != null) {
                adListener.onClosed();
            }
        }
    };

    AppLovinAdClickListener clickListener = new AppLovinAdClickListener() {

        @Override
        public void adClicked(AppLovinAd ad) {
            if (adListener != null) {
                adListener.onClicked();
            }
        }
    };


}
