/*
 * Wraps a Google Mobile Ads InterstitialAd. load creates the ad once with the configured unit id,
 * installs a fresh listener on each call and issues the request on the main thread. The listener
 * keeps the loaded flag in step with load, open and close events and forwards them to loadCallback
 * and adListener. isReady and show choose their path by thread, asking the SDK directly on the UI
 * thread and relying on the flag elsewhere.
 */
package com.beldedor.ads.adapter.interstitial.impl;

import android.content.Context;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.beldedor.ads.helper.VersionReporter;
import com.beldedor.ads.tool.Helper;
import com.beldedor.ads.tool.LogHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobInterstitial extends BaseInterstitial {

    private InterstitialAd interstitial;
    private boolean loaded = false; // 非UI线程时用于判断是否已加载

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }

    /**
     * Reads the google_play_services_version integer resource and sends a report only when it
     * equals one of two exact values; any other value, a null context or any exception, such as a
     * missing resource, is silently ignored.
     */
    private void reportAdmobVersion(){
        // 统计admob版本
        try{
            Context context = BeldedorAdsSdk.getContext();
            if(context != null){
                int version = context.getResources().getInteger(Helper.getResId(context, "integer", "google_play_services_version"));
                LogHelper.i("CadUtils admob version: "+version);
                if (version == 9080000) {
                    new VersionReporter(context, interstitial).report("admob", 9);
                }
                if (version == 11020000) {
                    new VersionReporter(context, interstitial).report("admob", 11);
                }
            }
        }catch (Exception ex){}
    }

    @Override
    public boolean isReady() {
        // The SDK's isLoaded is only queried on the UI thread; on other threads the flag set in
        // onAdLoaded and cleared on fail, open and close stands in for it.
        if(Helper.isUIThread()){
            return interstitial != null && interstitial.isLoaded();
        }else{
            return interstitial != null && loaded;
        }
    }

    @Override
    public void show() {
        if(isReady()){
            if(Helper.isUIThread()){
                interstitial.show();
            }else{
                // Off the UI thread the show is posted to the main thread, and the ad is
                // null-checked again because destroy may run before the runnable does.
                Helper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if(interstitial != null){
                            interstitial.show();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void destroy() {

        if(interstitial != null){
            // Detaching the listener keeps late SDK callbacks from reaching loadCallback or
            // adListener after destroy.
            interstitial.setAdListener(null);
            interstitial = null;
        }
    }

    @Override
    public String getType() {
        return AdNetwork.ADMOB.getName();
    }

    @Override
    public void load(final LoadCallback loadCallback) {

        final AdRequest request = new AdRequest.Builder().build();
        // The InterstitialAd is reused across loads, so a change to config.adUnitId after the
        // first load has no effect until destroy clears the field.
        if(interstitial == null){
            interstitial = new InterstitialAd(BeldedorAdsSdk.getContext());
            interstitial.setAdUnitId(this.config.adUnitId);
        }

        interstitial.setAdListener(new AdListener(){

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loaded = false;
                if(adListener != null){
                    adListener.onClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                loaded = false;
                if(loadCallback != null){
                    loadCallback.onError(errorCode);
                }
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                if(adListener != null){
                    adListener.onClicked();
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                loadTime = System.currentTimeMillis();
                loaded = true;
                reportAdmobVersion();
                if(loadCallback != null){
                    loadCallback.onLoaded();
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                loaded = false;
                if(adListener != null){
                    adListener.onDisplayed();
                }
            }
        });
        // Cleared before the request so isReady off the UI thread reports not ready until
        // onAdLoaded fires again.
        loaded = false;
        if(Helper.isUIThread()){
            interstitial.loadAd(request);
        }else{
            Helper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    interstitial.loadAd(request);
                }
            });
        }
    }
}
