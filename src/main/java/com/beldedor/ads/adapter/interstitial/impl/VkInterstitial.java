package com.beldedor.ads.adapter.interstitial.impl;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.vk.ads.VkAd;

/**
 * VK interstitial for the config's placementId. A new ad object is built on every load.
 */
public class VkInterstitial extends BaseInterstitial {

    private VkAd vkAd;

    @Override
    public boolean isReady() {
        return vkAd != null && vkAd.isReady();
    }

    @Override
    public void show() {
        if (isReady()) {
            vkAd.show();
        }
    }

    @Override
    public void destroy() {
        if (vkAd != null) {
            vkAd.destroy();
            vkAd = null;
        }
    }

    @Override
    public String getType() {
        return AdNetwork.VK.getName();
    }

    @Override
    public void load(final LoadCallback loadCallback) {
        vkAd = new VkAd(BeldedorAdsSdk.getContext(), this.config.placementId);
        vkAd.setListener(new VkAd.Listener() {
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
        vkAd.load();
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
