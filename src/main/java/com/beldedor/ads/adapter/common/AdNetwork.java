/*
 * Names the 15 ad networks, each with the lowercase string that the config and the adapter factory
 * use; getName returns that string.
 */
package com.beldedor.ads.adapter.common;

/**
 * The ad networks, by the names the ads config uses.
 */
public enum AdNetwork {
    ADMOB("admob"),
    ADMOB_R("admob_r"),
    FACEBOOK("facebook"),
    FBN("fbn"),
    INNER("inner"),
    VUNGLE("vungle"),
    PLAYABLEADS("playableads"),
    PLAYABLEADS_INNER("playableads_inner"),
    UNITY("unity"),
    MOBVISTA("mobvista"),
    VK("vk"),
    APPLOVIN("applovin"),
    BATMOBI("batmobi"),
    INMOBI("inmobi"),
    IRONSOURCE("ironsource");

    /**
     * Kept apart from name(), which gives the constant such as PLAYABLEADS_INNER.
     */
    private final String name;

    AdNetwork(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
