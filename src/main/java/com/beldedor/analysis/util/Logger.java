/*
 * Writes debug messages to the Android log under the tag "BeldedorAnalysis".
 */
package com.beldedor.analysis.util;

import android.util.Log;

public class Logger {

    public static void log(String msg) {
        Log.d("BeldedorAnalysis", msg);
    }
}
