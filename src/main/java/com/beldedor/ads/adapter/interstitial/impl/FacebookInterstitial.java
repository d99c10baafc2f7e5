/*
 * Wraps the Audience Network InterstitialAd. Each load builds a new ad for the configured unit id
 * and attaches a listener. The listener forwards load results to loadCallback and display, click
 * and dismiss events to adListener. The request itself starts on the UI thread. Readiness and
 * showing defer to the SDK's isAdLoaded.
 */
package com.beldedor.ads.adapter.interstitial.impl;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.beldedor.ads.tool.Helper;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class FacebookInterstitial extends BaseInterstitial {

    private InterstitialAd facebookAd;

    @Override
    public boolean isReady() {
        return facebookAd != null && facebookAd.isAdLoaded();
    }

    @Override
    public void show() {
        if(isReady()){
            facebookAd.show();
        }
    }

    @Override
    public void destroy() {
        if(facebookAd != null){
            facebookAd.destroy();
            facebookAd = null;
        }
    }

    @Override
    public String getType() {
        return AdNetwork.FACEBOOK.getName();
    }

    @Override
    public void load(final LoadCallback loadCallback) {
        // A new ad is created for every load; the earlier one is simply replaced.
        facebookAd = new InterstitialAd(BeldedorAdsSdk.getContext(), this.config.adUnitId);
        facebookAd.setAdListener(new InterstitialAdListener() {

            @Override
            public void onError(Ad ad, AdError error) {

                if(loadCallback != null){
                    // Only the error code is passed on; the message is dropped.
                    loadCallback.onError(error.getErrorCode());
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                loadTime = System.currentTimeMillis();
                if(loadCallback != null){
                    loadCallback.onLoaded();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

                if(adListener != null){
                    adListener.onClicked();
                }
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

                if(adListener != null){
                    adListener.onDisplayed();
                }
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

                if(adListener != null){
                    adListener.onClosed();
                }
            }

            // Impression logging is ignored; onInterstitialDisplayed is the display signal.
            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        // loadAd runs directly on the UI thread and is posted there otherwise; the posted runnable
        // reads the field when it runs, so it loads whichever ad is current then.
        if(Helper.isUIThread()){
            facebookAd.loadAd();
        }else{
            Helper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    facebookAd.loadAd();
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

}
