package com.beldedor.ads.warmup;

import android.webkit.WebView;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.tool.Helper;

/**
 * Starts one WebView early, so the first in-house ad opens without the engine's start-up delay.
 */
public class AdsWarmupHelper {

    private static WebView webView;

    public static void warmup() {
        Helper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (webView == null) {
                    webView = new WebView(BeldedorAdsSdk.getContext());
                }
            }
        });
    }

    /** The warmed-up WebView, handed over once; null when there is none. Main thread only. */
    public static WebView takeWebView() {
        WebView view = webView;
        webView = null;
        return view;
    }
}
