package com.beldedor.ads.adapter;

import com.beldedor.ads.adapter.config.AdConfigItem;

/**
 * One ad of one network: the host sets its config and listener, then loads and shows it.
 */
public abstract class BaseAdAdapter {

    protected AdConfigItem config;
    protected AdEventListener adListener;
    /** When the last load succeeded, in milliseconds. */
    public long loadTime;

    public void setConfig(AdConfigItem config) {
        this.config = config;
    }

    public void setAdListener(AdEventListener adListener) {
        this.adListener = adListener;
    }

    public abstract void load(LoadCallback loadCallback);

    public abstract boolean isReady();

    public abstract void show();

    public abstract void destroy();

    public abstract String getType();

    public abstract void recycleForPreload();

    public abstract void restoreForPreload();
}
