/*
 * Starts AppsFlyer tracking for the running Unity app and attaches the Android ID and IMEI, then
 * reports purchases as af_purchase events with revenue and content id. Init registers the dev key
 * and app id that later events are tracked under.
 */
package com.tj.sdk;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class TJAppsFlyer
{
	public static void Init(String Devkey, String ApiKey)
	{
		// Any exception is swallowed, so a failing step, such as getDeviceId throwing
		// SecurityException without phone-state permission, silently skips the steps after it.
		try{
			AppsFlyerLib.getInstance().startTracking(UnityPlayer.currentActivity.getApplication(), Devkey);
			AppsFlyerLib.getInstance().setAppId(ApiKey);
			// The "" prefix turns a null ANDROID_ID into the string "null" instead of passing
			// null.
			String androidId = "" + android.provider.Settings.Secure.getString(
					UnityPlayer.currentActivity.getContentResolver(),android.provider.Settings.Secure.ANDROID_ID);
			AppsFlyerLib.getInstance().setAndroidIdData(androidId);

			TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
			String IMEI = tm.getDeviceId();	
			
			AppsFlyerLib.getInstance().setImeiData(IMEI);
		}catch(Exception ex)
		{
			
		}
	}

	public static void PurchaseEvent(String id, float price)
	{
		Log.v("unity", "PurchaseEvent" + " id = " + id + "  price = " + price);
		Map<String, Object> eventValue = new HashMap<String, Object>();
		// Revenue is boxed as a Float; currency and content type are fixed values, not derived
		// from the product.
		eventValue.put("af_revenue", price);
		eventValue.put("af_content_type","category_a");
		eventValue.put("af_content_id", id);
		eventValue.put("af_currency","USD");
		AppsFlyerLib.getInstance().trackEvent(UnityPlayer.currentActivity, "af_purchase", eventValue);
	}
}
