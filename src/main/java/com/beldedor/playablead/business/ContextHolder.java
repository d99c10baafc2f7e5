package com.beldedor.playablead.business;

import android.content.Context;

/**
 * The application context of the recommender, set by its start class.
 */
public class ContextHolder {

    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        ContextHolder.context = context.getApplicationContext();
    }
}
