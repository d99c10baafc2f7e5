package com.beldedor.playablead.business.recommend.models;

import com.beldedor.ads.tool.utils.Md5Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * One ad of the ads config: its zip (url), how it is picked (adType, weight) and how often it may
 * play.
 */
public class PlayableRecommendedAd {

    public String playableId;
    public String name;
    public String url;
    public String ext;
    public int adType;
    public int weight;
    public int playedTimes;
    public int maxPlayTimes;
    public String tempPath;
    public String resourcePath;

    /** The md5 of the url, in hex: the name of the folder the zip is unzipped into. */
    public String getHashName() {
        try {
            return Md5Utils.toHex(MessageDigest.getInstance("MD5").digest(String.valueOf(url).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }
}
