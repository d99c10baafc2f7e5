/*
 * Hashes a file with MD5 in 8 KB chunks, so a large file is never read into memory whole, and
 * turns the digest into hex through toHex.
 */
package com.beldedor.ads.tool.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {

    /** The file's md5 in lower-case hex. */
    public static String fileMd5(String path) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
        }
        return toHex(digest.digest());
    }

    /** The bytes in lower-case hex. */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Two digits per byte, negative bytes included: -1 gives "ff" and 10 gives "0a", so a
            // 16-byte MD5 digest becomes 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
