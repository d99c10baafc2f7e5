package com.beldedor.playablead.business.recommend.models;

import java.util.List;

/**
 * The ads config; savedTime is System.currentTimeMillis() when it was cached.
 */
public class PlayableRecommendedAdsConfig {

    public List<PlayableRecommendedAd> ads;
    public long savedTime;
    public int expireSeconds;
    public String productId;
    public String channelId;
}
