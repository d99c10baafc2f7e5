/*
 * Extracts every entry of a zip file into a folder and reports one of three codes: UNZIP_NO_FILE
 * when the path is no regular file, UNZIP_FAILED on any exception, and UNZIP_OK after the last
 * entry.
 */
package com.beldedor.ads.tool.utils;

import com.beldedor.analysis.util.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnZipper {

    public static final int UNZIP_NO_FILE = 1;
    public static final int UNZIP_FAILED = 2;
    public static final int UNZIP_OK = 3;

    /** Unzips every entry into dir: UNZIP_OK (3) when all came out. */
    public static int unzip(String zipPath, String dir) {
        if (!new File(zipPath).isFile()) return UNZIP_NO_FILE;
        try (ZipFile zip = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Made for every file entry, because a zip need not hold separate directory
                // entries for its folders.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    AppUtil.copy(in, out);
                }
            }
            return UNZIP_OK;
        } catch (Exception e) {
            e.printStackTrace();
            return UNZIP_FAILED;
        }
    }
}
