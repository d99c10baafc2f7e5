package com.beldedor.ads.request;

import android.content.Context;

import com.beldedor.ads.tool.Helper;
import com.beldedor.ads.tool.LogHelper;
import com.beldedor.ads.tool.SpHelper;
import com.beldedor.analysis.util.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AB-testing config: the arguments are posted as JSON, and the answer, placement id -> config
 * object, is kept for getConfig.
 */
public class AbtConfigRequest {

    static final String URL = "http://abtest.example/abt_config";
    private static final String KEY_ABT_CONFIG = "ABT_CONFIG";

    public void initConfig(final Context context, String gameAccountId, boolean isTest, int sendType, String userTag,
                           String version, int abSrc, String[] abGroups) {
        final JSONObject body = new JSONObject();
        try {
            body.put("gameAccountId", gameAccountId).put("isTest", isTest).put("sendType", sendType)
                    .put("userTag", userTag).put("version", version).put("abSrc", abSrc)
                    .put("abGroups", abGroups == null ? new JSONArray() : new JSONArray(abGroups))
                    .put("package", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Helper.runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                String answer = HttpUtil.request(URL, body.toString());
                try {
                    new JSONObject(answer);
                    SpHelper.putString(context, KEY_ABT_CONFIG, answer);
                } catch (Exception e) {
                    LogHelper.i("abt config not kept: " + answer);
                }
            }
        });
    }

    public JSONObject getConfig(Context context, String placementId) {
        String saved = SpHelper.getString(context, KEY_ABT_CONFIG);
        try {
            return saved == null ? null : new JSONObject(saved).optJSONObject(placementId);
        } catch (Exception e) {
            return null;
        }
    }
}
