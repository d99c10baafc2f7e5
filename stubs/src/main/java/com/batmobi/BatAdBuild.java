/*
 * Stand-in for Batmobi's BatAdBuild: one ad request.
 */
package com.batmobi;

import android.content.Context;

public class BatAdBuild {

    final String placementId;
    final int adType;
    final IAdListener listener;

    private BatAdBuild(Builder builder) {
        placementId = builder.placementId;
        adType = builder.adType;
        listener = builder.listener;
    }

    public static class Builder {
        private final String placementId;
        private final int adType;
        private final IAdListener listener;

        public Builder(Context context, String placementId, int adType, IAdListener listener) {
            this.placementId = placementId;
            this.adType = adType;
            this.listener = listener;
        }

        public BatAdBuild build() {
            return new BatAdBuild(this);
        }
    }
}
