package com.beldedor.ads.helper;

import android.content.Context;
import android.text.TextUtils;

import com.beldedor.ads.resource.ResourcePathHelper;
import com.beldedor.ads.tool.LogHelper;
import com.beldedor.ads.tool.TrackingHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dalvik.system.DexClassLoader;

/**
 * Loads the dex files (.dex, .jar, .apk) that the resource bundle brought into the res folder.
 */
public class DexLoaderHelper {

    private static final List<String> loaded = new ArrayList<>();
    private static ClassLoader classLoader;

    public static synchronized void loadDex(Context context) {
        loaded.clear();
        File[] files = ResourcePathHelper.getResDir().listFiles();
        StringBuilder path = new StringBuilder();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (name.endsWith(".dex") || name.endsWith(".jar") || name.endsWith(".apk")) {
                if (path.length() > 0) path.append(File.pathSeparator);
                path.append(file.getAbsolutePath());
                loaded.add(name);
            }
        }
        if (loaded.isEmpty()) return;
        try {
            classLoader = new DexClassLoader(path.toString(), context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath(), null,
                    context.getClassLoader());
        } catch (Throwable e) {
            LogHelper.cpLogE("dex not loaded: " + e);
            loaded.clear();
        }
    }

    /** The tracking event _DEX_LOAD names the files loaded, or "none". */
    public static synchronized void reportDex() {
        TrackingHelper.build().setKey("_DEX_LOAD").put("dex", loaded.isEmpty() ? "none" : TextUtils.join(",", loaded)).log();
    }
}
