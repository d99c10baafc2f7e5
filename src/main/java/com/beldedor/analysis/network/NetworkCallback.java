package com.beldedor.analysis.network;

/**
 * Classes that want to be notified on network changes must implement this callback
 */
public interface NetworkCallback {

    void onConnectivityChanged(boolean connected, boolean wifi);

}
