package com.beldedor.ads.tool.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileReadUtil {

    public static boolean copyFile(String from, String to) {
        try {
            new File(to).getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                copy(in, out);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Writes what is left of the stream to out. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int offset;
        while ((offset = in.read(buffer)) != -1) {
            out.write(buffer, 0, offset);
        }
    }
}
