/*
 * Loads an InMobi interstitial. Each load initializes the InMobi SDK with the configured account
 * id, then creates and loads a fresh InMobiInterstitial for the numeric placement. A single
 * listener field reports load success and failure to the stored loadCallback. It maps display,
 * dismiss and leave-application events to adListener's displayed, closed and clicked. Receipt,
 * pre-display, display failure, interaction and reward events are ignored.
 */
package com.beldedor.ads.adapter.interstitial.impl;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class InMobiInterstitial2 extends BaseInterstitial {

    private InMobiInterstitial inMobiInterstitial;
    private LoadCallback loadCallback;

    @Override
    public boolean isReady() {
        return inMobiInterstitial != null && inMobiInterstitial.isReady();
    }

    @Override
    public void show() {
        if (isReady()) {
            inMobiInterstitial.show();
        }
    }

    @Override
    public void destroy() {
        if (inMobiInterstitial != null) {
            // Clearing the listener keeps late SDK events from reaching the callbacks after
            // destroy; the ad itself is only dereferenced.
            inMobiInterstitial.setInterstitialAdListener(null);
            inMobiInterstitial = null;
        }
    }

    @Override
    public String getType() {
        return AdNetwork.INMOBI.getName();
    }

    @Override
    public void load(final LoadCallback loadCallback) {
        // Kept in a field because the listener field reports results through it; a new load
        // replaces it.
        this.loadCallback = loadCallback;
        // placementId 不是数字时使用 0
        long placementId = 0;
        try {
            // For example "12345" gives 12345, while "abc" or a null id throws, is caught, and the
            // load still goes ahead with placement 0.
            placementId =  Long.parseLong(config.placementId);
        } catch (Exception e) {
        }

        InMobiSdk.init(BeldedorAdsSdk.getContext(), config.inMobiAccountId);
        inMobiInterstitial = new InMobiInterstitial(BeldedorAdsSdk.getContext(), placementId, listener);
        inMobiInterstitial.load();
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }

    InMobiInterstitial.InterstitialAdListener2 listener = new InMobiInterstitial.InterstitialAdListener2() {

        @Override
        public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
            loadTime = System.currentTimeMillis();
            if (loadCallback != null) {
                loadCallback.onLoaded();
            }
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial,
                                   InMobiAdRequestStatus inMobiAdRequestStatus) {
            if (loadCallback != null) {
                // The request status is discarded; failures always report 0.
                loadCallback.onError(0);
            }
        }

        @Override
        public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
            if (adListener != null) {
                adListener.onDisplayed();
            }
        }

        // A failed display is not reported, so adListener gets no onClosed for it.
        @Override
        public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
        }

        @Override
        public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
            if (adListener != null) {
                adListener.onClosed();
            }
        }

        @Override
        public void onAdInteraction(InMobiInterstitial inMobiInterstitial,
                                    Map<Object, Object> map) {
        }

        @Override
        public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial,
                                              Map<Object, Object> map) {
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
            // Leaving the application is the only click signal, as onAdInteraction is ignored.
            if (adListener != null) {
                adListener.onClicked();
            }
        }
    };
}
