package com.beldedor.ads.manager.lifecycle;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.manager.config.AdsConfigManager;
import com.beldedor.ads.resource.ResourceDownloader;
import com.beldedor.ads.tool.Helper;

/**
 * Asks for the ads config and refreshes the resources. Until the SDK's dex step has run
 * (processPending), both are held as pending.
 */
public class AdsLifecycleManager {

    private static final AdsLifecycleManager instance = new AdsLifecycleManager();

    public volatile boolean hasPendingLoad;
    public volatile boolean hasPendingRequest;
    private volatile boolean ready;

    public static AdsLifecycleManager getInstance() {
        return instance;
    }

    public void init() {
        if (ready) {
            Helper.runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    requestConfig();
                }
            });
        } else {
            hasPendingRequest = true;
        }
    }

    public void onResume() {
        if (ready) {
            Helper.runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    ResourceDownloader.getInstance().refresh();
                }
            });
        } else {
            hasPendingLoad = true;
        }
    }

    /** Runs on the work thread once the dex step is done. */
    public void processPending() {
        ready = true;
        if (hasPendingRequest) {
            hasPendingRequest = false;
            hasPendingLoad = false;
            requestConfig();
        } else if (hasPendingLoad) {
            hasPendingLoad = false;
            ResourceDownloader.getInstance().refresh();
        }
    }

    /** The config, then the resources it names. */
    private void requestConfig() {
        AdsConfigManager.load(BeldedorAdsSdk.getContext());
        ResourceDownloader.getInstance().refresh();
    }
}
