package com.beldedor.ads.adapter.interstitial.impl;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.vungle.ads.VungleAd;

/**
 * Vungle interstitial for the config's placementId. A new ad object is built on every load.
 */
public class VungleInterstitial extends BaseInterstitial {

    private VungleAd vungleAd;

    @Override
    public boolean isReady() {
        return vungleAd != null && vungleAd.isReady();
    }

    @Override
    public void show() {
        if (isReady()) {
            vungleAd.show();
        }
    }

    @Override
    public void destroy() {
        if (vungleAd != null) {
            vungleAd.destroy();
            vungleAd = null;
        }
    }

    @Override
    public String getType() {
        return AdNetwork.VUNGLE.getName();
    }

    @Override
    public void load(final LoadCallback loadCallback) {
        vungleAd = new VungleAd(BeldedorAdsSdk.getContext(), this.config.placementId);
        vungleAd.setListener(new VungleAd.Listener() {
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
        vungleAd.load();
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
