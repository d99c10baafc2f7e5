/*
 * Maps a network name string to an interstitial adapter, checking the matching AdAvailability flag
 * before building it. createAdapter only delegates to createInterstitial, so callers of the
 * generic factory get the same result. The checks run in a fixed order and the first match wins. A
 * name that matches but whose network is disabled does not build anything and normally ends in
 * null.
 */
package com.beldedor.ads.adapter.interstitial;

import android.content.Context;

import com.beldedor.ads.adapter.BaseAdAdapter;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.beldedor.ads.adapter.common.BaseAdapterFactory;
import com.beldedor.ads.adapter.interstitial.impl.AdMobInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.AdMobRewardedInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.AppLovinInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.BaseInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.BatmobiInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.FacebookInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.FbnInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.InMobiInterstitial2;
import com.beldedor.ads.adapter.interstitial.impl.InnerInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.IronSourceInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.MobvistaInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.PlayableAdsInnerInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.PlayableAdsInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.UnityInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.VkInterstitial;
import com.beldedor.ads.adapter.interstitial.impl.VungleInterstitial;
import com.beldedor.ads.helper.AdAvailability;

public class InterstitialAdapterFactory extends BaseAdapterFactory {

    /**
     * Hands back the BaseInterstitial as a BaseAdAdapter, including null for unknown or disabled
     * types.
     */
    @Override
    public BaseAdAdapter createAdapter(Context context, String type){
        return createInterstitial(context, type);
    }

    // 按广告平台类型创建对应的Interstitial，不可用时返回null
    public BaseInterstitial createInterstitial(Context context, String type) {
        // type is dereferenced first, so a null type throws NullPointerException instead of
        // returning null; the comparison is case-sensitive.
        if (type.equals(AdNetwork.ADMOB.getName()) && AdAvailability.isAdmobEnabled()) {
            return new AdMobInterstitial();
        }
        if (type.equals(AdNetwork.FACEBOOK.getName()) && AdAvailability.isFacebookEnabled()) {
            return new FacebookInterstitial();
        }
        // The inner network is the only branch with no availability check, so it is created
        // whenever the name matches.
        if (type.equals(AdNetwork.INNER.getName())) {
            return new InnerInterstitial();
        }

        // FBN is gated by Facebook's enablement flag rather than a flag of its own.
        if (type.equals(AdNetwork.FBN.getName()) && AdAvailability.isFacebookEnabled()) {
            return new FbnInterstitial();
        }

        if (type.equals(AdNetwork.VUNGLE.getName()) && AdAvailability.isVungleEnabled()) {
            return new VungleInterstitial();
        }
        if (type.equals(AdNetwork.PLAYABLEADS.getName()) && AdAvailability.isPlayableAdsEnabled()) {
            return new PlayableAdsInterstitial();
        }

        // Unity, Mobvista and IronSource are built through static create methods that receive the
        // context; the other networks use no-argument constructors, except ADMOB_R.
        if (type.equals(AdNetwork.UNITY.getName()) && AdAvailability.isUnityEnabled()) {
            return UnityInterstitial.create(context);
        }

        if (type.equals(AdNetwork.MOBVISTA.getName()) && AdAvailability.isMobvistaEnabled()) {
            return MobvistaInterstitial.create(context);
        }

        // ADMOB_R returns the process-wide AdMobRewardedInterstitial, so every call with this name
        // yields the same object and shares its loaded and playing state; it uses the same AdMob
        // flag as plain interstitials.
        if (type.equals(AdNetwork.ADMOB_R.getName()) && AdAvailability.isAdmobEnabled()) {
            return AdMobRewardedInterstitial.getInstance();
        }

        if (type.equals(AdNetwork.VK.getName()) && AdAvailability.isVkEnabled()) {
            return new VkInterstitial();
        }

        if (type.equals(AdNetwork.APPLOVIN.getName()) && AdAvailability.isApplovinEnabled()) {
            return new AppLovinInterstitial();
        }

        if (type.equals(AdNetwork.BATMOBI.getName()) && AdAvailability.isBatmobiEnabled()) {
            return new BatmobiInterstitial();
        }

        if (type.equals(AdNetwork.INMOBI.getName()) && AdAvailability.isInmobiEnabled()) {
            return new InMobiInterstitial2();
        }

        if (type.equals(AdNetwork.IRONSOURCE.getName()) && AdAvailability.isIronSourceEnabled()) {
            return IronSourceInterstitial.create(context);
        }

        if (type.equals(AdNetwork.PLAYABLEADS_INNER.getName()) && AdAvailability.isPlayableAdsInnerEnabled()) {
            return new PlayableAdsInnerInterstitial();
        }
        // Reached for unknown names and for known names whose network is disabled; callers must
        // handle null.
        return null;
    }
}
