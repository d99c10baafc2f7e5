package com.beldedor.playablead.util;

import com.beldedor.analysis.util.AppUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileUtils {

    /** The file's text, or null when it cannot be read. */
    public static String readText(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return AppUtil.readText(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the text, making the folders it needs; null text writes nothing. */
    public static void writeText(String text, String path) {
        if (text == null) return;
        File file = new File(path);
        file.getParentFile().mkdirs();
        AppUtil.writeFile(text, file);
    }
}
