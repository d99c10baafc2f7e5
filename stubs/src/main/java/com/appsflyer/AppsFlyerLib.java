/*
 * Stand-in for the AppsFlyer attribution SDK: records what it is told.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public String devKey;
    public String appId;
    public String androidId;
    public String imei;
    /** Each tracked event as "name values". */
    public final List<String> events = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void startTracking(Application application, String devKey) {
        this.devKey = devKey;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAndroidIdData(String androidId) {
        this.androidId = androidId;
    }

    public void setImeiData(String imei) {
        this.imei = imei;
    }

    /**
     * Here the event is only added to events; the real SDK sends it to AppsFlyer's servers.
     */
    public void trackEvent(Context context, String name, Map<String, Object> values) {
        events.add(name + " " + values);
    }
}
