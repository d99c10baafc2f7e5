package com.beldedor.ads.resource;

import android.net.Uri;
import android.text.TextUtils;

import com.beldedor.ads.BeldedorAdsSdk;

import java.io.File;

/**
 * The ads SDK's folders under the app's files folder: temp (downloads in progress), res (the
 * unzipped bundle) and image.
 */
public class ResourcePathHelper {

    private static File dir(String name) {
        File dir = new File(BeldedorAdsSdk.getContext().getFilesDir(), "beldedor_ads/" + name);
        dir.mkdirs();
        return dir;
    }

    public static File getTempDir() {
        return dir("temp");
    }

    public static File getResDir() {
        return dir("res");
    }

    public static File getImageDir() {
        return dir("image");
    }

    /** The url's last path segment. */
    public static String getFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return TextUtils.isEmpty(name) ? Integer.toHexString(url.hashCode()) : name;
    }

    /** True when the url's image is in the image folder, or there is no url. */
    public static boolean isDownloaded(String url) {
        return TextUtils.isEmpty(url) || new File(getImageDir(), getFileName(url)).isFile();
    }
}
