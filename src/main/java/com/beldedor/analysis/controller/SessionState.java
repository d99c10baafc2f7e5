/*
 * Mutable holder for identity, version, checkin time and config, shared through
 * AnalysisController.getState.
 */
package com.beldedor.analysis.controller;

import java.util.Map;

public class SessionState {

    public String productId;
    public String channelId;

    public String userId;
    public int appVersionCode;

    public long lastCheckinTime;

    public Map<String, String> extraMap;
    public Map<String, Object> configMap;
}
