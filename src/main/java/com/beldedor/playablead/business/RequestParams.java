/*
 * Builds a fresh map of the query parameters shared by recommender requests: the affkey as given,
 * and the Android SDK level as text, for example "30".
 */
package com.beldedor.playablead.business;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * The query parameters every recommender request carries.
 */
public class RequestParams {

    public static Map<String, String> build(Context context, String affkey) {
        Map<String, String> params = new HashMap<>();
        params.put("__affkey", affkey);
        params.put("__os_ver", String.valueOf(Build.VERSION.SDK_INT));
        return params;
    }
}
