/*
 * Stand-in for Batmobi's AdError.
 */
package com.batmobi;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMsg() {
        return message;
    }
}
