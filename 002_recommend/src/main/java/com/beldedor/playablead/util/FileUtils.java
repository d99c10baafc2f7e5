package com.beldedor.playablead.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

    /** The file's text, or null when it cannot be read. */
    public static String readText(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the text, making the folders it needs; null text writes nothing. */
    public static void writeText(String text, String path) {
        if (text == null) return;
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
