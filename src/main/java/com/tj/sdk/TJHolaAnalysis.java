/*
 * Forwards Unity calls to the analytics EventLogger, the HolaLogin account calls and HolaPay
 * payment logging. SetPlayer stores the account id that the login and payment calls attach. Until
 * it is called, those calls pass null.
 */
package com.tj.sdk;

import android.text.TextUtils;
import android.util.Log;

import com.beldedor.analysis.config.EventLogger;
import com.hola.account.HolaLogin;
import com.hola.pay.HolaPay;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class TJHolaAnalysis 
{
	/**
	 * Shared by every login and payment call; only SetPlayer assigns it.
	 */
	static String PlayerId = null;
	
	public static void Init(String productId, String channelId)
	{		
		EventLogger.init(UnityPlayer.currentActivity.getApplication(), productId, channelId);
		Log.v("unity", "HolaAnalysis.init" + " productId = " + productId + " channelId = " + channelId);
	}
	
	public static void SetPlayer(String account)
	{
		PlayerId = account;
	}
	
	public static void GuestLogin()
	{
		HolaLogin.guestLogin(PlayerId);
	}
	
	public static void FacebookLogin(String name, String open_token)
	{
		HolaLogin.facebookLogin(PlayerId, name, open_token);
	}
	
	public static void LogPayment(String iabPurchaseOriginalJson, String iabPurchaseSignature)
	{
		HolaPay.logPayment(PlayerId, iabPurchaseOriginalJson, iabPurchaseSignature);
		Log.v("unity", "iabPurchaseOriginalJson = " + iabPurchaseOriginalJson + "  iabPurchaseSignature = " + iabPurchaseSignature);
	}
	
	public static void Log(String event)
	{
		EventLogger.logKeyEvent(event);
	}
	
	public static void Log(String event, String param)
	{
		Log.v("unity", event + " = " + param);
		// param holds "key:value" pairs separated by backticks
		String[] datas = param.split("`");
		// Example: "level:3`mode:hard" splits into two parts and is logged as the map {level=3,
		// mode=hard}. "3" has no backtick and goes through as a string event. So does "a:1`",
		// because split drops trailing empty strings. A part with no colon maps to "", and in
		// "a:b:c" only "b" is kept as the value.
		if(datas.length > 1)
		{
			Map<String, String> map = new HashMap<String, String>();
			for(int i = 0; i < datas.length; i++)
			{
				if(TextUtils.isEmpty(datas[i]))continue;
				Log.v("unity", i + " = " + datas[i]);
				String[] kv = datas[i].split(":");
				map.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			EventLogger.logMapEvent(event, map);
		}
		else
		{
			EventLogger.logStringEvent(event, param);
		}
	}
	
	public static void Count(String event)
	{
		EventLogger.count(event);
	}
}
