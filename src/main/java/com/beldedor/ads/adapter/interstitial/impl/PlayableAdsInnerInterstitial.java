package com.beldedor.ads.adapter.interstitial.impl;

import android.text.TextUtils;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.InnerAdActivity;
import com.beldedor.ads.adapter.AdEventListener;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.common.AdNetwork;
import com.beldedor.analysis.config.EventLogger;
import com.beldedor.playablead.business.recommend.PlayableAdRecommender;
import com.beldedor.playablead.business.recommend.models.AdResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The in-house playable ad of the recommender, for the affkey in the config's adUnitId: an ad of
 * type 3 for the analytics user, whose unzipped index.html is shown; each show records a play.
 */
public class PlayableAdsInnerInterstitial extends BaseInterstitial {

    /** The load's error when the recommender has no ad. */
    public static final int ERROR_NO_AD = 2;
    private static final int AD_TYPE = 3;
    /** One recommender per affkey, shared by every adapter. */
    private static final Map<String, PlayableAdRecommender> recommenders = new HashMap<>();

    private AdResult ad;

    private static synchronized PlayableAdRecommender recommender(String affkey) {
        PlayableAdRecommender recommender = recommenders.get(affkey);
        if (recommender == null) {
            recommender = new PlayableAdRecommender(BeldedorAdsSdk.getContext(), affkey);
            recommenders.put(affkey, recommender);
        }
        return recommender;
    }

    @Override
    public boolean isReady() {
        return ad != null;
    }

    @Override
    public void show() {
        if (!isReady()) {
            return;
        }
        final AdResult shown = ad;
        ad = null;
        InnerAdActivity.show(BeldedorAdsSdk.getContext(), new File(shown.adModel.resourcePath, "index.html"),
                new AdEventListener() {
                    @Override
                    public void onDisplayed() {
                        recommender(config.adUnitId).recordPlay(shown.playableId);
                        if (adListener != null) {
                            adListener.onDisplayed();
                        }
                    }

                    @Override
                    public void onClicked() {
                        if (adListener != null) {
                            adListener.onClicked();
                        }
                    }

                    @Override
                    public void onClosed() {
                        if (adListener != null) {
                            adListener.onClosed();
                        }
                    }
                });
    }

    @Override
    public void destroy() {
        ad = null;
    }

    @Override
    public String getType() {
        return AdNetwork.PLAYABLEADS_INNER.getName();
    }

    /** The engine keys waiting requests by user id, so "" stands for a user not known yet. */
    @Override
    public void load(final LoadCallback loadCallback) {
        String userId = EventLogger.getUserId();
        recommender(config.adUnitId).requestAd(TextUtils.isEmpty(userId) ? "" : userId, AD_TYPE,
                new PlayableAdRecommender.Listener() {
                    @Override
                    public void onLoaded(AdResult result) {
                        ad = result;
                        loadTime = System.currentTimeMillis();
                        if (loadCallback != null) {
                            loadCallback.onLoaded();
                        }
                    }

                    @Override
                    public void onFailed(AdResult result) {
                        ad = null;
                        if (loadCallback != null) {
                            loadCallback.onError(ERROR_NO_AD);
                        }
                    }
                });
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
