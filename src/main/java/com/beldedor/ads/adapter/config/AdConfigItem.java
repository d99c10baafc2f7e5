package com.beldedor.ads.adapter.config;

/**
 * One ad of the ads config: its network ids, and its images, each with its size and md5.
 */
public class AdConfigItem {

    public String adUnitId;
    public String rewardedAdUnitId;
    public String placementId;
    public String batmobiAppId;
    public String fbnExtraId;
    public String inMobiAccountId;

    public String primaryUrl;
    public long primarySize;
    public String primaryMd5;
    public String secondaryUrl;
    public long secondarySize;
    public String secondaryMd5;
}
