/*
 * IronSource interstitial for the config's placementId. The IronSource SDK is started by create.
 * Each load builds a new IronSourceAd whose listener stamps loadTime, forwards the load result to
 * that call's LoadCallback, and maps shown, clicked and dismissed to the adapter's
 * AdEventListener. setConfig must come before load.
 */
package com.beldedor.ads.adapter.interstitial.impl;

import android.content.Context;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.ironsource.ads.IronSourceAd;
import com.ironsource.ads.IronSource;

/**
 * IronSource interstitial for the config's placementId. A new ad object is built on every load.
 */
public class IronSourceInterstitial extends BaseInterstitial {

    /**
     * Null until the first load and after destroy.
     */
    private IronSourceAd ironSourceAd;

    /**
     * Starts the IronSource SDK with the context, then gives a new adapter.
     */
    public static IronSourceInterstitial create(Context context) {
        // Runs on each create.
        IronSource.start(context);
        return new IronSourceInterstitial();
    }

    @Override
    public boolean isReady() {
        // Asks the current ad object, so it is false until its own load succeeds.
        return ironSourceAd != null && ironSourceAd.isReady();
    }

    @Override
    public void show() {
        if (isReady()) {
            ironSourceAd.show();
        }
    }

    @Override
    public void destroy() {
        if (ironSourceAd != null) {
            ironSourceAd.destroy();
            ironSourceAd = null;
        }
    }

    @Override
    public String getType() {
        return AdNetwork.IRONSOURCE.getName();
    }

    @Override
    public void load(final LoadCallback loadCallback) {
        // Reads config.placementId, so config must be set; the field now points at the new object.
        ironSourceAd = new IronSourceAd(BeldedorAdsSdk.getContext(), this.config.placementId);
        ironSourceAd.setListener(new IronSourceAd.Listener() {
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
        ironSourceAd.load();
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
