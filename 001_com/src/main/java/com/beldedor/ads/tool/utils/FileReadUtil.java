package com.beldedor.ads.tool.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileReadUtil {

    public static boolean copyFile(String from, String to) {
        try {
            new File(to).getParentFile().mkdirs();
            Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
