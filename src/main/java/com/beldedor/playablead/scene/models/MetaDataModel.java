package com.beldedor.playablead.scene.models;

import java.util.List;

/**
 * An ad's own config: its playables, and the request they were loaded for.
 */
public class MetaDataModel {

    public List<PlayableAdModel> ads;
    public String affkey;
    public String userId;
    public int adType;
    public String extra;

    public void setRequestInfo(String affkey, String userId, int adType, String extra) {
        this.affkey = affkey;
        this.userId = userId;
        this.adType = adType;
        this.extra = extra;
    }
}
