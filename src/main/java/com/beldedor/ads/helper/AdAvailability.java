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

    public static boolean isVungleEnabled() {
        return has("com.vungle.ads.VungleAd");
    }

    public static boolean isPlayableAdsEnabled() {
        return has("com.playableads.PlayableAd");
    }

    public static boolean isUnityEnabled() {
        return has("com.unity3d.ads.UnityAds");
    }

    public static boolean isMobvistaEnabled() {
        return has("com.mobvista.ads.MobvistaSdk");
    }

    public static boolean isVkEnabled() {
        return has("com.vk.ads.VkAd");
    }

    public static boolean isIronSourceEnabled() {
        return has("com.ironsource.ads.IronSource");
    }

    public static boolean isPlayableAdsInnerEnabled() {
        return has("com.beldedor.playablead.business.recommend.PlayableAdRecommender");
    }
}
