/*
 * Stand-in for the native decoder of the recommender's server replies. Here the wire format is
 * Base64 of UTF-8 text, and this decodes that.
 */
package com.sm.avid.decode;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class AvidDecode {

    /** The decoded text; null for null or text that is no Base64. */
    public static String decodeTextForString(String text, String key) {
        if (text == null) return null;
        try {
            return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
