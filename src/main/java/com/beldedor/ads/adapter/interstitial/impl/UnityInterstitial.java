package com.beldedor.ads.adapter.interstitial.impl;

import android.content.Context;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.unity3d.ads.UnityAd;
import com.unity3d.ads.UnityAds;

/**
 * Unity Ads interstitial for the config's placementId. A new ad object is built on every load.
 */
public class UnityInterstitial extends BaseInterstitial {

    private UnityAd unityAd;

    /**
     * Starts the Unity Ads SDK with the context, then gives a new adapter.
     */
    public static UnityInterstitial create(Context context) {
        UnityAds.start(context);
        return new UnityInterstitial();
    }

    @Override
    public boolean isReady() {
        return unityAd != null && unityAd.isReady();
    }

    @Override
    public void show() {
        if (isReady()) {
            unityAd.show();
        }
    }

    @Override
    public void destroy() {
        if (unityAd != null) {
            unityAd.destroy();
            unityAd = null;
        }
    }

    @Override
    public String getType() {
        return AdNetwork.UNITY.getName();
    }

    @Override
    public void load(final LoadCallback loadCallback) {
        unityAd = new UnityAd(BeldedorAdsSdk.getContext(), this.config.placementId);
        unityAd.setListener(new UnityAd.Listener() {
            @Override
            public void onLoaded() {
                loadTime = System.currentTimeMillis();
                if (loadCallback != null) {
                    loadCallback.onLoaded();
                }
            }

            @Override
            public void onFailed(int errorCode) {
                if (loadCallback != null) {
                    loadCallback.onError(errorCode);
                }
            }

            @Override
            public void onShown() {
                if (adListener != null) {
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
                if (adListener != null) {
                    adListener.onClosed();
                }
            }
        });
        unityAd.load();
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
