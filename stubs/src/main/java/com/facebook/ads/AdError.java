/*
 * Stand-in for Facebook Audience Network's AdError.
 */
package com.facebook.ads;

public class AdError {

    /** A load without a placement id. */
    public static final int NO_PLACEMENT = 1002;

    private final int errorCode;

    public AdError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
