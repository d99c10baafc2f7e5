/*
 * One ad request: the user, the wanted ad type, and needCallback, true when requestAd was given a
 * listener.
 */
package com.beldedor.playablead.business.recommend.models;

public class AdRequest {

    public String userId;
    public int adType;
    public boolean needCallback;
}
