/*
 * Stand-in for the Play Store's billing service: nothing is ever paid. getPurchases answers
 * RESPONSE_CODE 0 with empty lists and getBuyIntent gives no BUY_INTENT; only a test's own call
 * to addOwnedPurchase makes an item owned.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {

    private final ArrayList<String> skus = new ArrayList<>();
    private final ArrayList<String> data = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();

    /** For tests: the store reports this purchase as owned until it is consumed. */
    public synchronized void addOwnedPurchase(String sku, String purchaseData, String signature) {
        skus.add(sku);
        data.add(purchaseData);
        signatures.add(signature);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(skus));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(data));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
        return bundle;
    }

    /** 0 when an owned purchase has that token, which is then no longer owned; 8 (not owned) otherwise. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < data.size(); i++) {
            if (!purchaseToken.isEmpty() && purchaseToken.equals(tokenOf(data.get(i)))) {
                skus.remove(i);
                data.remove(i);
                signatures.remove(i);
                return 0;
            }
        }
        return 8;
    }

    private static String tokenOf(String purchaseData) {
        try {
            return new JSONObject(purchaseData).optString("purchaseToken");
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 3);
        return bundle;
    }
}
