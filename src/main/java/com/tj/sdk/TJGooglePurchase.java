/*
 * Runs in-app billing through the Play Store's bound billing service, API version 3. Init stores
 * the public key and binds the service. The binder arrives asynchronously, so Purchase and Restore
 * report an error until it is set. Purchase first settles items already owned: it consumes
 * consumables and reports them, and opens TJGooglePurchase_BillingActivity only when the requested
 * product isn't already covered, handing it the SKU and callback key through static fields.
 * Results go to Unity as "key|Action|Status|" strings. SKUs in RestoreList are never consumed, so
 * they stay owned and Restore can report them.
 */
package com.tj.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TJGooglePurchase 
{
	/**
	 * Base64 X.509 RSA public key used for every signature check; the billing activity reads it
	 * too.
	 */
	public static String _base64PublicKey = null;
	public static ServiceConnection _ServiceConnection = null;
	public static IInAppBillingService _IInAppBillingService = null;
	/**
	 * Handoff to TJGooglePurchase_BillingActivity: written just before it starts and read in its
	 * onStart, so one purchase flow at a time shares them.
	 */
	public static String _sku = null;
	public static String _cbk = null;
	/**
	 * SKUs treated as permanent: never consumed, skipped by the consume-and-report pass, and the
	 * only ones Restore reports.
	 */
	public static ArrayList<String> RestoreList = new ArrayList<String>();
	
	public static void Init(String base64PublicKey)
	{
		_base64PublicKey = base64PublicKey;
        _ServiceConnection = new ServiceConnection() 
        {
        	public void onServiceConnected(ComponentName name, IBinder service) {
                // The service becomes usable only here, once bindService completes; until then the
                // Purchase and Restore calls take their error branch.
                _IInAppBillingService = IInAppBillingService.Stub.asInterface(service);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binds only if the Play Store package resolves the billing intent; otherwise the service
		// field stays null for the rest of the process.
		List<ResolveInfo> intentServices = UnityPlayer.currentActivity.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (intentServices != null && !intentServices.isEmpty()) 
		{
		    // service available to handle that Intent
			UnityPlayer.currentActivity.bindService(serviceIntent, _ServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	private static boolean verifyPurchase(String signedData, String signature)
	{
		// Empty data, signature or key returns false instead of throwing; any decoding or crypto
		// failure below also yields false.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(_base64PublicKey))
		{
			return false;
		}
		try
		{
			byte[] keyBytes = Base64.decode(_base64PublicKey, Base64.DEFAULT);
			// Decodes the key as X.509 RSA, hashes the UTF-8 bytes of the purchase JSON with
			// SHA1withRSA, and checks them against the decoded signature.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public static void Dispose()
	{
		if (_ServiceConnection != null) 
		{
			UnityPlayer.currentActivity.unbindService(_ServiceConnection);
        }
	}
	
	public static void SetRestoreList(int t, String[] rs)
	{
		// Replaces the list rather than appending; duplicates in rs are kept as given.
		RestoreList.clear();
		for(int i = 0; i < rs.length; i++)
		{
			RestoreList.add(rs[i]);
		}
	}
	
	public static void Purchase(String productid, String cbk)
	{
		if(_IInAppBillingService == null)
		{
			UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePurchase_OnPayResult", cbk + "|Purchase|Error|");
		}
		else
		{
			try 
			{		    	
		    	String pkName = UnityPlayer.currentActivity.getPackageName();
		    	// Lists owned in-app items; a null continuation token asks for the first page
		    	// only. A response code of 0 means success.
		    	Bundle ownedItems = _IInAppBillingService.getPurchases(3, pkName, "inapp", null);
		    	int response = ownedItems.getInt("RESPONSE_CODE");
		    	// On a nonzero response the owned-items pass is skipped and the purchase flow
		    	// starts directly.
		    	if (response == 0) {
		    		ArrayList<String> ownedSkus =
		    		   ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		    		ArrayList<String> purchaseDataList =
		    		   ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		    		ArrayList<String> signatureList =
		    		   ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		    		// Example: with RestoreList {"noads"}, asking for "noads" while it is owned
		    		// clears productid, so Purchased is sent without a new purchase. Asking for
		    		// "gems" while owned and unconsumed consumes it, clears productid and reports
		    		// it once after the loop. Another owned consumable, "coins", is consumed and
		    		// reported under its own developerPayload.
		    		for (int i = 0; i < ownedSkus.size(); ++i) 
		    		{
		    		   String purchaseDataT = purchaseDataList.get(i);
		    		   String skuT = ownedSkus.get(i);
		    		   String signatureT = (signatureList != null && i < signatureList.size()) ? signatureList.get(i) : null;
		    		   // Items with a bad or missing signature are skipped: neither consumed nor
		    		   // reported.
		    		   if (!verifyPurchase(purchaseDataT, signatureT))
		    		   {
		    			   continue;
		    		   }
		    		   
    				   if (RestoreList.contains(skuT))
    				   {
    		    		   if(skuT.equals(productid))
    		    		   {
    		    			   productid = null;
    		    		   }
    				   }
    				   else
    				   {
			    		   JSONObject json = new JSONObject(purchaseDataT);
		    		       
		    		       // The purchase token comes from the signed JSON; a missing token
		    		       // becomes "" through optString.
		    		       response = _IInAppBillingService.consumePurchase(3, UnityPlayer.currentActivity.getPackageName(), json.optString("purchaseToken"));
		    		       if(response == 0)
		    		       {
		    		    	   if(skuT.equals(productid))
		    		    	   {
		    		    		   productid = null;
		    		    	   }
		    		    	   else
		    		    	   {
				    		       UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePurchase_OnPayResult",
				    		    		   json.optString("developerPayload") + "|Purchase|Purchased|");
		    		    	   }
		    		       }
		    		       else
		    		       {
		    		    	   // A failed consume of the requested product still stops a new
		    		    	   // purchase flow. Clearing cbk makes the final message start with
		    		    	   // the literal text null instead of the caller's key.
		    		    	   if(skuT.equals(productid))
		    		    	   {
		    		    		   productid = null;
		    		    		   cbk = null;
		    		    	   }
		    		       }
    				   }
		    		   
		    		}
		    	}

		    	
		    	// A null productid means the requested SKU was found owned and settled above, so
		    	// Unity gets Purchased with the caller's key and the store UI never opens.
		    	if(productid == null)
		    	{
		    		UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePurchase_OnPayResult", cbk + "|Purchase|Purchased|");
		    	}
		    	else
		    	{			    		    		
		            // The activity reads these statics in onStart and runs the store purchase
		            // flow.
		            _sku = productid;
		            _cbk = cbk;
		    		UnityPlayer.currentActivity.startActivity(new Intent(UnityPlayer.currentActivity, TJGooglePurchase_BillingActivity.class)); 
		    	}
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
				UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePurchase_OnPayResult", cbk + "|Purchase|Error|");
			}
			catch(JSONException e)
			{
				e.printStackTrace();
				UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePurchase_OnPayResult", cbk + "|Purchase|Error|");
			}		
		}
	}
	
	public static void Restore()
	{
		if(_IInAppBillingService == null)
		{
			UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePurchase_OnPayResult", "|Restore|Failed|");
		}
		else
		{
			try 
			{		    	
		    	String pkName = UnityPlayer.currentActivity.getPackageName();
		    	Bundle ownedItems = _IInAppBillingService.getPurchases(3, pkName, "inapp", null);
		    	int response = ownedItems.getInt("RESPONSE_CODE");
		    	if (response == 0) {
		    		ArrayList<String> ownedSkus =
		    		   ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		    		ArrayList<String> purchaseDataList =
		    		   ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		    		ArrayList<String> signatureList =
		    		   ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		    		for (int i = 0; i < ownedSkus.size(); ++i) 
		    		{
		    		   String skuT = ownedSkus.get(i);
		    		   String purchaseDataT = (purchaseDataList != null && i < purchaseDataList.size()) ? purchaseDataList.get(i) : null;
		    		   String signatureT = (signatureList != null && i < signatureList.size()) ? signatureList.get(i) : null;
		    		   // An SKU is reported only if it is in RestoreList and its signature checks
		    		   // out; each one sends its own message keyed by the SKU.
		    		   if (RestoreList.contains(skuT) && verifyPurchase(purchaseDataT, signatureT))
		    		   {
			    		   UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePurchase_OnPayResult", skuT + "|Purchase|Restored|");
		    		   }
		    		}
		    	}

		    	// Sent after the loop even when the query returned a nonzero code, so Completed
		    	// alone doesn't mean any items were checked.
		    	UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePurchase_OnPayResult", "|Restore|Completed|");
			}
			catch(RemoteException e)
			{
				e.printStackTrace();
				UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePurchase_OnPayResult", "|Restore|Failed|");
			}
		}
	}
}
