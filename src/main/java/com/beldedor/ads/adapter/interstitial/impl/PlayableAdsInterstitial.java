package com.beldedor.ads.adapter.interstitial.impl;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.playableads.PlayableAd;

/**
 * PlayableAds interstitial for the config's adUnitId. A new ad object is built on every load.
 */
public class PlayableAdsInterstitial extends BaseInterstitial {

    private PlayableAd playableAd;

    @Override
    public boolean isReady() {
        return playableAd != null && playableAd.isReady();
    }

    @Override
    public void show() {
        if (isReady()) {
            playableAd.show();
        }
    }

    @Override
    public void destroy() {
        if (playableAd != null) {
            playableAd.destroy();
            playableAd = null;
        }
    }

    @Override
    public String getType() {
        return AdNetwork.PLAYABLEADS.getName();
    }

    @Override
    public void load(final LoadCallback loadCallback) {
        playableAd = new PlayableAd(BeldedorAdsSdk.getContext(), this.config.adUnitId);
        playableAd.setListener(new PlayableAd.Listener() {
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
        playableAd.load();
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
