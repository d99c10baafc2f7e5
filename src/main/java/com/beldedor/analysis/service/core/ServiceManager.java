package com.beldedor.analysis.service.core;

import android.content.Context;

import com.beldedor.analysis.controller.AnalysisController;
import com.beldedor.analysis.network.NetworkMonitor;
import com.beldedor.analysis.upload.UploadUrls;
import com.beldedor.analysis.util.HttpUtil;

/**
 * Starts the SDK's services: the network monitor and the remote config fetch.
 */
public class ServiceManager {

    private static final ServiceManager instance = new ServiceManager();
    private boolean initialized;

    public static ServiceManager getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The config is fetched after the rest of start-up, so it overrides the saved one.
     */
    public void init(Context context) {
        initialized = true;
        NetworkMonitor.getInstance().register(context);
        AnalysisController.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                AnalysisController.getInstance().setConfig(HttpUtil.request(UploadUrls.getConfUrl(), null));
            }
        });
    }
}
