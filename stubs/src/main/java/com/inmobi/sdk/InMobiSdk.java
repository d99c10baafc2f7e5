/*
 * Stand-in for InMobi's InMobiSdk: keeps the account id it is started with.
 */
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {

    private static volatile String accountId;

    public static void init(Context context, String accountId) {
        InMobiSdk.accountId = accountId;
    }
}
