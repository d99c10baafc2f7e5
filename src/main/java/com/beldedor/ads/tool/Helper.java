package com.beldedor.ads.tool;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * The main thread and the SDK's one work thread.
 */
public class Helper {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Handler workHandler;

    public static boolean isUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void runOnMainThread(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void removeOnMainThread(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    public static void runOnWorkThread(Runnable runnable) {
        getWorkHandler().post(runnable);
    }

    public static void removeOnWorkThread(Runnable runnable) {
        getWorkHandler().removeCallbacks(runnable);
    }

    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private static synchronized Handler getWorkHandler() {
        if (workHandler == null) {
            HandlerThread thread = new HandlerThread("beldedor_ads_work");
            thread.start();
            workHandler = new Handler(thread.getLooper());
        }
        return workHandler;
    }
}
