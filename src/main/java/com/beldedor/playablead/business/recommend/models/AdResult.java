package com.beldedor.playablead.business.recommend.models;

import com.beldedor.playablead.scene.models.PlayableAdModel;

/**
 * The answer to an AdRequest: adModel is null when no ad could be loaded.
 */
public class AdResult {

    public String playableId;
    public String userId;
    public PlayableAdModel adModel;
    public boolean needCallback;
}
