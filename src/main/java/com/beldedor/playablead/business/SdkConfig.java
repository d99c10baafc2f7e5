package com.beldedor.playablead.business;

import android.content.Context;

import java.io.File;

/**
 * The recommender's server (global or China) and its folders under the app's files folder.
 */
public class SdkConfig {

    public static boolean useGlobalHost = true;

    /** The cached ads config. */
    public static String getConfigPath(Context context, String name) {
        return path(context, "config", name);
    }

    /** Each ad's own config, as downloaded. */
    public static String getAdConfigPath(Context context, String name) {
        return path(context, "adconfig", name);
    }

    /** The unzipped resources; "temp" holds the downloads. */
    public static String getResourcePath(Context context, String name) {
        return path(context, "resource", name);
    }

    private static String path(Context context, String folder, String name) {
        return new File(new File(context.getFilesDir(), "playablead/" + folder), name).getAbsolutePath();
    }
}
