/*
 * Parses the recommender's JSON texts into models: the ads config into
 * PlayableRecommendedAdsConfig with its list of ads, and each ad's own config into MetaDataModel.
 * toCacheJson stamps a config with the save time before it is cached. Each method catches all
 * exceptions and returns null, so null is the one sign of bad input.
 */
package com.beldedor.playablead.business;

import com.beldedor.playablead.business.recommend.models.PlayableRecommendedAd;
import com.beldedor.playablead.business.recommend.models.PlayableRecommendedAdsConfig;
import com.beldedor.playablead.scene.models.MetaDataModel;
import com.beldedor.playablead.scene.models.PlayableAdModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The ads config: {"productId","channelId","expireSeconds","savedTime","ads":[{"playableId","name",
 * "url","ext","adType","weight","playedTimes","maxPlayTimes"}]}. An ad's own config:
 * {"ads":[{"playableId","name","hashName","adType"}]}.
 */
public class ConfigParser {

    /** Null when the text is no ads config. */
    public static PlayableRecommendedAdsConfig parseAdsConfig(String json) {
        try {
            JSONObject root = new JSONObject(json);
            PlayableRecommendedAdsConfig config = new PlayableRecommendedAdsConfig();
            config.productId = root.optString("productId");
            config.channelId = root.optString("channelId");
            // Missing top-level fields fall back to the org.json defaults: "" for strings and 0
            // for numbers.
            config.expireSeconds = root.optInt("expireSeconds");
            config.savedTime = root.optLong("savedTime");
            config.ads = new ArrayList<>();
            // A missing or non-array "ads" makes the whole parse return null.
            JSONArray ads = root.getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                JSONObject o = ads.getJSONObject(i);
                PlayableRecommendedAd ad = new PlayableRecommendedAd();
                // playableId is required: one ad without it rejects the entire config, while the
                // other ad fields default to "" or 0.
                ad.playableId = o.getString("playableId");
                ad.name = o.optString("name");
                ad.url = o.optString("url");
                ad.ext = o.optString("ext");
                ad.adType = o.optInt("adType");
                ad.weight = o.optInt("weight");
                ad.playedTimes = o.optInt("playedTimes");
                ad.maxPlayTimes = o.optInt("maxPlayTimes");
                config.ads.add(ad);
            }
            return config;
        } catch (Exception e) {
            return null;
        }
    }

    /** The config with savedTime set to now (System.currentTimeMillis); null when the text is no JSON. */
    public static String toCacheJson(String json) {
        try {
            // All other fields are kept; only savedTime is added or replaced, and parseAdsConfig
            // later reads it back as savedTime.
            return new JSONObject(json).put("savedTime", System.currentTimeMillis()).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Null when the text is no ad config. */
    public static MetaDataModel parseMetaData(String json) {
        try {
            JSONArray ads = new JSONObject(json).getJSONArray("ads");
            MetaDataModel model = new MetaDataModel();
            model.ads = new ArrayList<>();
            for (int i = 0; i < ads.length(); i++) {
                JSONObject o = ads.getJSONObject(i);
                PlayableAdModel ad = new PlayableAdModel();
                // Unlike parseAdsConfig, a missing playableId here gives "" instead of rejecting
                // the config.
                ad.playableId = o.optString("playableId");
                ad.name = o.optString("name");
                ad.hashName = o.optString("hashName");
                ad.adType = o.optInt("adType");
                model.ads.add(ad);
            }
            return model;
        } catch (Exception e) {
            return null;
        }
    }
}
