/*
 * Mobvista interstitial for the config's adUnitId. The Mobvista SDK is started by create. Each
 * load builds a new MobvistaAd whose listener stamps loadTime, forwards the load result to that
 * call's LoadCallback, and maps shown, clicked and dismissed to the adapter's AdEventListener.
 * setConfig must come before load.
 */
package com.beldedor.ads.adapter.interstitial.impl;

import android.content.Context;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.mobvista.ads.MobvistaAd;
import com.mobvista.ads.MobvistaSdk;

/**
 * Mobvista interstitial for the config's adUnitId. A new ad object is built on every load.
 */
public class MobvistaInterstitial extends BaseInterstitial {

    /**
     * Null until the first load and after destroy.
     */
    private MobvistaAd mobvistaAd;

    /**
     * Starts the Mobvista SDK with the context, then gives a new adapter.
     */
    public static MobvistaInterstitial create(Context context) {
        // Runs on each create.
        MobvistaSdk.start(context);
        return new MobvistaInterstitial();
    }

    @Override
    public boolean isReady() {
        // Asks the current ad object, so it is false until its own load succeeds.
        return mobvistaAd != null && mobvistaAd.isReady();
    }

    @Override
    public void show() {
        if (isReady()) {
            mobvistaAd.show();
        }
    }

    @Override
    public void destroy() {
        if (mobvistaAd != null) {
            mobvistaAd.destroy();
            mobvistaAd = null;
        }
    }

    @Override
    public String getType() {
        return AdNetwork.MOBVISTA.getName();
    }

    @Override
    public void load(final LoadCallback loadCallback) {
        // Reads config.adUnitId, so config must be set; the field now points at the new object.
        mobvistaAd = new MobvistaAd(BeldedorAdsSdk.getContext(), this.config.adUnitId);
        mobvistaAd.setListener(new MobvistaAd.Listener() {
            @Override
            public void onLoaded() {
                // Stamps the success time in epoch milliseconds before the callback.
                loadTime = System.currentTimeMillis();
                if (loadCallback != null) {
                    loadCallback.onLoaded();
                }
            }

            @Override
            public void onFailed(int errorCode) {
                // The network's code goes through as it is.
                if (loadCallback != null) {
                    loadCallback.onError(errorCode);
                }
            }

            @Override
            public void onShown() {
                if (adListener != null) {
                    // adListener is read when the event fires, so a listener set after load still
                    // gets it.
                    adListener.onDisplayed();
                }
            }

            @Override
            public void onClicked() {
                if (adListener != null) {
                    adListener.onClicked();
                }
            }

            @Override
            public void onDismissed() {
                // The network's dismiss becomes the SDK's onClosed.
                if (adListener != null) {
                    adListener.onClosed();
                }
            }
        });
        mobvistaAd.load();
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
