package com.beldedor.playablead.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class TextEncoder {

    /** Base64 of the UTF-8 text, on one line. */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
