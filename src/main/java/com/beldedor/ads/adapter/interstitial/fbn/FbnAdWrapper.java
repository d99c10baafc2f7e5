/*
 * Wraps a Facebook InterstitialAd and forwards its events to one FbnInterstitialAdListener. Each
 * load destroys the current ad and builds a new one. If the first load fails while an extra id is
 * set, the onError handler loads again with the extra id, and the first error is dropped. show
 * acts only once the current ad reports it is loaded.
 */
package com.beldedor.ads.adapter.interstitial.fbn;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * A Facebook interstitial for adUnitId; when that load fails and an extra id is set, one more
 * load for the extra id. Only the last load's error is reported.
 */
public class FbnAdWrapper {

    private final Context context;
    private final String adUnitId;
    /**
     * When null or empty, a failed first load is reported at once.
     */
    private String extraId;
    private FbnInterstitialAdListener listener;
    private InterstitialAd ad;

    public FbnAdWrapper(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public void setExtraId(String extraId) {
        this.extraId = extraId;
    }

    public void setListener(FbnInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        // The fallback is chosen here, from extraId at the time of the call.
        load(adUnitId, !TextUtils.isEmpty(extraId));
    }

    private void load(String placementId, final boolean tryExtra) {
        // Releases any earlier ad, so at most one is held at a time.
        destroy();
        ad = new InterstitialAd(context, placementId);
        ad.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad failed, AdError error) {
                // The retry passes false, so a failing extra id ends with onError and there is no
                // further fallback.
                if (tryExtra) {
                    load(extraId, false);
                } else if (listener != null) {
                    listener.onError(error.getErrorCode());
                }
            }

            @Override
            public void onAdLoaded(Ad loaded) {
                if (listener != null) listener.onLoaded();
            }

            @Override
            public void onAdClicked(Ad clicked) {
                if (listener != null) listener.onClicked();
            }

            @Override
            public void onInterstitialDisplayed(Ad shown) {
                if (listener != null) listener.onDisplayed();
            }

            @Override
            public void onInterstitialDismissed(Ad dismissed) {
                if (listener != null) listener.onDismissed();
            }

            @Override
            public void onLoggingImpression(Ad logged) {
            }
        });
        ad.loadAd();
    }

    public boolean isReady() {
        // False before any load, after destroy, and while a load is still pending.
        return ad != null && ad.isAdLoaded();
    }

    public void show() {
        if (isReady()) ad.show();
    }

    public void destroy() {
        if (ad != null) {
            ad.destroy();
            ad = null;
        }
    }
}
