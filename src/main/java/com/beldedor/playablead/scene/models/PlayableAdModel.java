package com.beldedor.playablead.scene.models;

/**
 * One playable of an ad's own config; resourcePath is the folder its page is unzipped in.
 */
public class PlayableAdModel {

    public String playableId;
    public String name;
    public String hashName;
    public int adType;
    public String resourcePath;
    public String tempPath;
}
