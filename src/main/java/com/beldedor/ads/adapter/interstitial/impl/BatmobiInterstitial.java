/*
 * Loads a Batmobi interstitial on the main thread, initializing the Batmobi library with the
 * configured app id on each load, and keeps the ad object delivered in onAdLoadFinish for show.
 * The listener field drives the loaded flag: it is set on a successful load and cleared on close
 * and on click, because a click also reports a close. isReady asks the delivered ad itself.
 */
package com.beldedor.ads.adapter.interstitial.impl;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.beldedor.ads.tool.Helper;
import com.batmobi.AdError;
import com.batmobi.BatAdBuild;
import com.batmobi.BatAdType;
import com.batmobi.BatInterstitialAd;
import com.batmobi.BatmobiLib;
import com.batmobi.IAdListener;

public class BatmobiInterstitial extends BaseInterstitial {

    private BatInterstitialAd batAd;
    /**
     * After this instance loads and before a close or destroy, its load does nothing.
     */
    private boolean loaded;
    private LoadCallback loadCallback;

    @Override
    public boolean isReady() {
        return batAd != null && batAd.isAdLoaded();
    }

    @Override
    public void show() {
        if(isReady()){
            batAd.show();
        }
    }

    @Override
    public void destroy() {
        if(batAd != null){
            batAd.onDestory();
            batAd = null;
        }
        loaded = false;
    }

    @Override
    public String getType() {
        return AdNetwork.BATMOBI.getName();
    }

    @Override
    public void load(final LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
        // When already loaded, the callback is stored but this call invokes nothing, so the caller
        // hears nothing until a later event.
        if(!loaded){
            Helper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    BatmobiLib.init(BeldedorAdsSdk.getContext(), config.batmobiAppId);
                    // Requests the 320x480 interstitial type for the configured placement, with
                    // the listener field receiving the result.
                    BatmobiLib.load(new BatAdBuild.Builder(BeldedorAdsSdk
                                    .getContext(), config.placementId, BatAdType.INTERSTITIAL_320X480.getType(),
                            listener).build());
                }
            });
        }
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }

    IAdListener listener = new IAdListener() {
        @Override
        public void onAdError(AdError adError) {
            if(loadCallback != null){
                // Batmobi's AdError details are dropped; the callback always gets 0.
                loadCallback.onError(0);
            }
        }

        @Override
        public void onAdLoadFinish(Object ad) {
            // A result that is null or not a BatInterstitialAd is ignored, so neither onLoaded nor
            // onError is reported for it.
            if(ad != null && ad instanceof BatInterstitialAd){
                batAd = (BatInterstitialAd) ad;
                loadTime = System.currentTimeMillis();
                loaded = true;
                if(loadCallback != null){
                    loadCallback.onLoaded();
                }
            }
        }

        @Override
        public void onAdShowed() {
            if(adListener != null){
                adListener.onDisplayed();
            }
        }

        @Override
        public void onAdClicked() {
            if(adListener != null){
                adListener.onClicked();
            }
            // A click reports both onClicked and onClosed and clears loaded, so a following load
            // can go ahead.
            onAdClosed();
        }

        @Override
        public void onAdClosed() {
            loaded = false;
            if(adListener != null){
                adListener.onClosed();
            }
        }
    };


}
