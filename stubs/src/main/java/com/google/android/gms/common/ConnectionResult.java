/*
 * Stand-in for Google Play services' ConnectionResult: an error code and its resolution.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SIGN_IN_REQUIRED = 4;
    public static final int RESOLUTION_REQUIRED = 6;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** Opens the sign-in screen, here a plain Intent naming the error, for a result. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent("com.google.android.gms.SIGN_IN").putExtra("error", errorCode), requestCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + errorCode + "}";
    }
}
