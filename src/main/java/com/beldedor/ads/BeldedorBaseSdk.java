package com.beldedor.ads;

import android.content.Context;

import com.beldedor.analysis.config.EventLogger;
import com.beldedor.analysis.config.SdkConfig;
import com.tj.sdk.TJAndroid;

/**
 * Starts the analytics SDK under the ads SDK, with the product and channel ids of the app's
 * manifest meta-data (BELDEDOR_PRODUCT_ID, BELDEDOR_CHANNEL_ID).
 */
public class BeldedorBaseSdk {

    public static void setDebuggable(boolean isDebuggable) {
        SdkConfig.debugLog = isDebuggable;
    }

    public static void init(Context context, boolean isIpForeign) {
        Context app = context.getApplicationContext();
        EventLogger.initWithForeign(app, TJAndroid.GetMetaID(app, "BELDEDOR_PRODUCT_ID"),
                TJAndroid.GetMetaID(app, "BELDEDOR_CHANNEL_ID"), isIpForeign);
    }
}
