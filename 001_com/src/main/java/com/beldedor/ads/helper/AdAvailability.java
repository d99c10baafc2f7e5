package com.beldedor.ads.helper;

/**
 * A network is enabled when its SDK is in the app.
 */
public class AdAvailability {

    private static boolean has(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isAdmobEnabled() {
        return has("com.google.android.gms.ads.InterstitialAd");
    }

    public static boolean isFacebookEnabled() {
        return has("com.facebook.ads.InterstitialAd");
    }

    public static boolean isApplovinEnabled() {
        return has("com.applovin.sdk.AppLovinSdk");
    }

    public static boolean isBatmobiEnabled() {
        return has("com.batmobi.BatmobiLib");
    }

    public static boolean isInmobiEnabled() {
        return has("com.inmobi.sdk.InMobiSdk");
    }
}
