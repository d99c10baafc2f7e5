package com.beldedor.analysis.util;

import android.content.Context;

import java.io.File;

public class StorageUtil {

    /**
     * The app's external files folder, where a log.txt turns on the debug log; "" when there is none.
     */
    public static String getDataDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir == null ? "" : dir.getAbsolutePath();
    }
}
