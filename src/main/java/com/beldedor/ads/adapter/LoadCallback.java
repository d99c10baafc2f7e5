package com.beldedor.ads.adapter;

/**
 * Hears how one load of an ad ended: onError gets the code the adapter forwards.
 */
public interface LoadCallback {

    void onLoaded();

    void onError(int errorCode);
}
