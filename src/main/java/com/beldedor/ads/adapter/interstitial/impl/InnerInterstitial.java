/*
 * The in-house interstitial: it loads only when the config's primaryUrl image is already
 * downloaded, and shows by opening InnerAdActivity on that image's local file. A load flag, set by
 * a successful load and cleared by show or destroy, limits each load to one show. Its load answers
 * at once: onLoaded or onError(ERROR_NOT_DOWNLOADED).
 */
package com.beldedor.ads.adapter.interstitial.impl;

import android.text.TextUtils;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.InnerAdActivity;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.beldedor.ads.resource.ResourcePathHelper;

import java.io.File;

/**
 * The SDK's own house ad: the image of the config's primaryUrl, once ResourceDownloader has it.
 */
public class InnerInterstitial extends BaseInterstitial {

    /** The load's error while the image is not downloaded. */
    public static final int ERROR_NOT_DOWNLOADED = 1;

    /**
     * True between a successful load and the next show or destroy.
     */
    private boolean loaded;

    @Override
    public boolean isReady() {
        // Rechecks the download each time, so a missing image makes the ad not ready even after a
        // load.
        return loaded && config != null && !TextUtils.isEmpty(config.primaryUrl)
                && ResourcePathHelper.isDownloaded(config.primaryUrl);
    }

    @Override
    public void show() {
        if (isReady()) {
            // Cleared before opening, so a second show needs a new load.
            loaded = false;
            InnerAdActivity.show(BeldedorAdsSdk.getContext(), new File(ResourcePathHelper.getImageDir(),
                    ResourcePathHelper.getFileName(config.primaryUrl)), adListener);
        }
    }

    @Override
    public void destroy() {
        loaded = false;
    }

    @Override
    public String getType() {
        return AdNetwork.INNER.getName();
    }

    @Override
    public void load(LoadCallback loadCallback) {
        // Set first because isReady needs it; with null config, empty primaryUrl or no download it
        // is reset below and error 1 is reported.
        loaded = true;
        if (isReady()) {
            loadTime = System.currentTimeMillis();
            if (loadCallback != null) {
                loadCallback.onLoaded();
            }
        } else {
            loaded = false;
            if (loadCallback != null) {
                loadCallback.onError(ERROR_NOT_DOWNLOADED);
            }
        }
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
