package com.beldedor.ads.manager.config;

import android.content.Context;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.config.AdConfigItem;
import com.beldedor.ads.tool.SpHelper;
import com.beldedor.analysis.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The ads config: the resource bundle (url, md5, size), the resource items and the retry limit.
 * {"res":{"url":..,"md5":..,"size":..},"items":[{"primaryUrl":..,"primaryMd5":..,"primarySize":..,
 * "secondaryUrl":..,..}],"maxRetryTimes":3}. The last one fetched is kept for the next start.
 */
public class AdsConfigManager {

    private static final String KEY_ADS_CONFIG = "ADS_CONFIG";
    private static volatile AdsConfigManager instance;

    private String resUrl;
    private String resMd5;
    private long resSize;
    private final ArrayList<AdConfigItem> resItems = new ArrayList<>();
    private int maxRetryTimes;

    /** Null until a config is loaded. */
    public static AdsConfigManager getInstance() {
        return instance;
    }

    static String getConfigUrl() {
        return (BeldedorAdsSdk.sIsIpForeign ? "http://ads-global.example" : "http://ads-cn.example") + "/ads_config";
    }

    /** Fetches the config, or takes the kept one when that fails. Blocks: call it off the main thread. */
    public static void load(Context context) {
        String json = HttpUtil.request(getConfigUrl(), null);
        AdsConfigManager manager = parse(json);
        if (manager != null) {
            SpHelper.putString(context, KEY_ADS_CONFIG, json);
        } else {
            manager = parse(SpHelper.getString(context, KEY_ADS_CONFIG));
        }
        if (manager != null) instance = manager;
    }

    private static AdsConfigManager parse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            AdsConfigManager manager = new AdsConfigManager();
            JSONObject res = root.getJSONObject("res");
            manager.resUrl = res.getString("url");
            manager.resMd5 = res.optString("md5", null);
            manager.resSize = res.optLong("size");
            manager.maxRetryTimes = root.optInt("maxRetryTimes", 3);
            JSONArray items = root.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AdConfigItem item = new AdConfigItem();
                item.primaryUrl = o.optString("primaryUrl", null);
                item.primaryMd5 = o.optString("primaryMd5", null);
                item.primarySize = o.optLong("primarySize");
                item.secondaryUrl = o.optString("secondaryUrl", null);
                item.secondaryMd5 = o.optString("secondaryMd5", null);
                item.secondarySize = o.optLong("secondarySize");
                manager.resItems.add(item);
            }
            return manager;
        } catch (Exception e) {
            return null;
        }
    }

    public String getResUrl() {
        return resUrl;
    }

    public String getResMd5() {
        return resMd5;
    }

    public long getResSize() {
        return resSize;
    }

    public ArrayList<AdConfigItem> getResItems() {
        return resItems;
    }

    public int getMaxRetryTimes() {
        return maxRetryTimes;
    }
}
