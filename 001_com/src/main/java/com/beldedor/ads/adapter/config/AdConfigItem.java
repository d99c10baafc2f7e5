package com.beldedor.ads.adapter.config;

/**
 * One ad of the ads config: its images, each with its size and md5.
 */
public class AdConfigItem {

    public String primaryUrl;
    public long primarySize;
    public String primaryMd5;
    public String secondaryUrl;
    public long secondarySize;
    public String secondaryMd5;
}
