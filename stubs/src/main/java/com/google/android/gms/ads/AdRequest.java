/*
 * Stand-in for AdMob's AdRequest: one ad request; the network extras it is given change nothing
 * here.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    /** A load without an ad unit id. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public static class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle bundle) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
