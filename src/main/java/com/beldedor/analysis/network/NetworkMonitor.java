/*
 * Process-wide singleton that registers one connectivity-change BroadcastReceiver and passes each
 * broadcast on to the added NetworkCallback objects. On each broadcast it gets the connected and
 * wifi flags from AppUtil and copies the callback list under its lock. It then calls every
 * callback outside the lock, each in its own try. Callbacks are reported only after register has
 * succeeded. removeCallback needs addCallback to have run first, because the list is created
 * lazily.
 */
package com.beldedor.analysis.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.beldedor.analysis.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitors for changes in network connectivity.
 */
public class NetworkMonitor {

    private static NetworkMonitor instance;
    private List<NetworkCallback> callbacks;

    private BroadcastReceiver receiver;
    private boolean registered;

    public static NetworkMonitor getInstance() {
        // The instance is built on first use; the second check inside the lock stops two racing
        // threads from each building one.
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void register(Context context) {
        // Calling register again while registered does nothing. registered becomes true only when
        // registerReceiver succeeds, so a failed attempt can be retried.
        if (!registered) {
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, Intent intent) {
                    try {

                        boolean connected = AppUtil.isNetworkConnected(context);
                        boolean wifi = (AppUtil.getNetworkType(context) == ConnectivityManager.TYPE_WIFI);

                        if (callbacks != null) {
                            // Callbacks run on this snapshot, so they can add or remove callbacks
                            // without holding or disturbing the lock.
                            List<NetworkCallback> toNotify = new ArrayList<NetworkCallback>();
                            synchronized (callbacks) {
                                toNotify.addAll(callbacks);
                            }

                            for (NetworkCallback callback : toNotify) {

                                // One throwing callback is printed and skipped, and the remaining
                                // callbacks are still notified.
                                try {
                                    callback.onConnectivityChanged(connected, wifi);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            try {
                context.registerReceiver(receiver, intentFilter);
                registered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void unregister(Context context) {
        try {
            // If unregisterReceiver throws, the exception is printed and registered keeps its old
            // value.
            context.unregisterReceiver(receiver);
            registered = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addCallback(NetworkCallback callback) {
        if (callbacks == null) {
            callbacks = new ArrayList<NetworkCallback>();
        }
        synchronized (callbacks) {
            // The contains check makes adding the same callback twice a no-op.
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void removeCallback(final NetworkCallback callback) {
        // callbacks must already exist here; calling this before any addCallback throws
        // NullPointerException on the synchronized block.
        synchronized (callbacks) {
            if (callbacks.contains(callback)) {
                callbacks.remove(callback);
            }
        }
    }

}
