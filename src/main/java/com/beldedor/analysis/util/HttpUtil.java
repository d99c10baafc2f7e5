/*
 * Performs one blocking HTTP request and returns the answer body as UTF-8 text. A non-null body
 * makes it a POST, and any failure, timeout or non-200 status gives null.
 */
package com.beldedor.analysis.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

    /**
     * GETs the url, or POSTs the body when there is one. Gives the answer's text for HTTP 200,
     * null otherwise.
     */
    public static String request(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Allows up to 25 seconds to connect and 12 seconds between reads before the request
            // fails with null.
            conn.setConnectTimeout(25 * 1000);
            conn.setReadTimeout(12 * 1000);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = conn.getInputStream()) {
                return AppUtil.readText(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every return path, including the early null for a non-200 status.
            if (conn != null) conn.disconnect();
        }
    }
}
