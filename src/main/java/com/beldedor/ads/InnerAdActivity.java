/*
 * Shows one in-house ad full screen in a WebView that loads a local file by its path. show hands
 * the listener over in a static field and starts the activity; onCreate takes the listener and
 * reports onDisplayed once loading starts. Each ACTION_UP touch reports onClicked, and onDestroy
 * detaches and destroys the WebView before reporting onClosed. The handover is one slot, so a
 * second show before the first activity's onCreate replaces the first listener.
 */
package com.beldedor.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.beldedor.ads.adapter.AdEventListener;
import com.beldedor.ads.warmup.AdsWarmupHelper;

import java.io.File;

/**
 * Shows an in-house ad, a local image or page, full screen in a WebView, and tells the adapter
 * that opened it when it is displayed, tapped and closed.
 */
public class InnerAdActivity extends Activity {

    /**
     * The intent extra holding the file's absolute path.
     */
    private static final String EXTRA_PATH = "path";
    /** The listener of the ad being opened; full-screen ads open one at a time. */
    private static AdEventListener pendingListener;

    /**
     * This activity's own listener, read by the touch listener and by onDestroy.
     */
    private AdEventListener listener;
    private WebView webView;

    /**
     * The listener is an object and cannot travel in the intent, so it waits in pendingListener.
     * NEW_TASK lets a non-activity context, such as the SDK's stored context, start the activity.
     */
    public static void show(Context context, File file, AdEventListener listener) {
        pendingListener = listener;
        context.startActivity(new Intent(context, InnerAdActivity.class)
                .putExtra(EXTRA_PATH, file.getAbsolutePath())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Cleared at once, so a later show never finds an old listener.
        listener = pendingListener;
        pendingListener = null;

        // Uses a prepared WebView when AdsWarmupHelper has one, otherwise builds a new one.
        webView = AdsWarmupHelper.takeWebView();
        if (webView == null) {
            webView = new WebView(this);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // ACTION_UP counts one click per tap; returning false leaves the WebView to handle
                // the touch as usual.
                if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onClicked();
                }
                return false;
            }
        });
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.loadUrl(Uri.fromFile(new File(getIntent().getStringExtra(EXTRA_PATH))).toString());
        if (listener != null) {
            listener.onDisplayed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        if (listener != null) {
            // Reported after the WebView is gone.
            listener.onClosed();
        }
    }
}
