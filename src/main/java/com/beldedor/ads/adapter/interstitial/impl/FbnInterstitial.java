/*
 * Adapts FbnAdWrapper to the interstitial interface. load stores the callback and then, always on
 * the UI thread, runs loadFbnAd. loadFbnAd builds a new wrapper with the configured unit id and
 * extra id, installs a listener that forwards its events, and starts the load. Readiness, show and
 * destroy all go through the wrapper.
 */
package com.beldedor.ads.adapter.interstitial.impl;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.beldedor.ads.adapter.interstitial.fbn.FbnAdWrapper;
import com.beldedor.ads.adapter.interstitial.fbn.FbnInterstitialAdListener;
import com.beldedor.ads.tool.Helper;

public class FbnInterstitial extends BaseInterstitial {

    private FbnAdWrapper fbnAd;
    private LoadCallback loadCallback;

    @Override
    public boolean isReady() {
        return fbnAd != null && fbnAd.isReady();
    }

    @Override
    public void show() {
        if (this.isReady()) {
            fbnAd.show();
        }
    }

    @Override
    public void destroy() {
        if (this.fbnAd != null) {
            // The wrapper's destroy runs before the reference is dropped.
            fbnAd.destroy();
            fbnAd = null;
        }
    }

    @Override
    public String getType() {
        return AdNetwork.FBN.getName();
    }

    /**
     * Meant to run on the UI thread, which load ensures; each call replaces fbnAd with a fresh
     * wrapper.
     */
    private void loadFbnAd() {
        fbnAd = new FbnAdWrapper(BeldedorAdsSdk.getContext(), this.config.adUnitId);
        fbnAd.setExtraId(this.config.fbnExtraId);
        fbnAd.setListener(new FbnInterstitialAdListener() {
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

            @Override
            public void onDisplayed() {
                if (adListener != null) {
                    adListener.onDisplayed();
                }
            }

            // Errors reach the callback stored by the latest load, since the listener reads the
            // field rather than a captured parameter.
            @Override
            public void onError(int errorCode) {
                if (loadCallback != null) {
                    loadCallback.onError(errorCode);
                }
            }

            @Override
            public void onLoaded() {
                // loadTime is stamped before the callback so anything the callback does already
                // sees the new time.
                loadTime = System.currentTimeMillis();
                if (loadCallback != null) {
                    loadCallback.onLoaded();
                }
            }
        });
        fbnAd.load();
    }


    @Override
    public void load(final LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
        if (Helper.isUIThread()) {
            loadFbnAd();
        } else {
            Helper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loadFbnAd();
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
