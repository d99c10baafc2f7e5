/*
 * Copies one file to another path, making the target's parent folders first; it returns true on
 * success and false, with a printed stack trace, on any failure.
 */
package com.beldedor.ads.tool.utils;

import com.beldedor.analysis.util.AppUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileReadUtil {

    public static boolean copyFile(String from, String to) {
        try {
            new File(to).getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                AppUtil.copy(in, out);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
