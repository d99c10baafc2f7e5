/*
 * A short-lived activity that runs one Play Store purchase. onStart asks the billing service for a
 * buy intent, using the SKU and callback key left in TJGooglePurchase's static fields, and
 * launches it for a result. onActivityResult verifies the returned signature and consumes the item
 * unless it is in RestoreList. It then reports Purchased and LogPayment messages to Unity, or a
 * failure. flowDestroy records that a result was reported, so onDestroy sends an "out flow"
 * failure only when the activity closes without one.
 */
package com.tj.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class TJGooglePurchase_BillingActivity extends Activity 
{
	/**
	 * Set to true once onActivityResult has reported an outcome; onDestroy checks it so the same
	 * purchase isn't also reported as a failure.
	 */
	boolean flowDestroy = false;

    /**
     * Same check as TJGooglePurchase.verifyPurchase, reading the shared key from its static field.
     */
    private static boolean verifyPurchase(String signedData, String signature)
    {
        String base64PublicKey = TJGooglePurchase._base64PublicKey;
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey))
        {
            return false;
        }
        try
        {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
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

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The callback key is sent as the developer payload, so it comes back inside the
            // purchase JSON; that's why the later messages use developerPayload as their key.
            Bundle buyIntentBundle = TJGooglePurchase._IInAppBillingService.getBuyIntent(3, UnityPlayer.currentActivity.getPackageName(), TJGooglePurchase._sku, "inapp", TJGooglePurchase._cbk);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Without a buy intent the activity finishes and flowDestroy stays false, so onDestroy
            // reports the failure.
            if (pendingIntent == null) {
                finish();
            } else {
                // Request code 1001 is the value matched in onActivityResult; the three zeros are
                // the flag masks and extra flags.
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001)
        {
        	if(resultCode == RESULT_OK) 
        	{
    			try 
    			{
    	            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
    	            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
    	            // A rejected or missing signature ends the flow with a Failed message and no
    	            // consume attempt.
    	            if (!verifyPurchase(purchaseData, dataSignature))
    	            {
    	            	UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePurchase_OnPayResult", TJGooglePurchase._cbk + "|Purchase|Failed|" + "result error");
    	            	flowDestroy = true;
    	            	finish();
    	            	return;
    	            }
    	            JSONObject json = new JSONObject(purchaseData);
    	            String sku = json.getString("productId");
    	            // RestoreList items stay owned so Restore can report them later. Other items
    	            // are consumed so they can be bought again, and Purchased is sent only if
    	            // consumption returns 0.
    	            if (TJGooglePurchase.RestoreList.contains(sku))
    	            {
    	    	    	UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePurchase_OnPayResult", 
    	    	    			json.optString("developerPayload") + "|Purchase|Purchased|");
    	            }
    	            else
    	            {
    		            int response = TJGooglePurchase._IInAppBillingService.consumePurchase(3, UnityPlayer.currentActivity.getPackageName(), json.optString("purchaseToken"));
    		            if(response == 0)
    		            {
    		    	    	UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePurchase_OnPayResult", 
    		    	    			json.optString("developerPayload") + "|Purchase|Purchased|");
    		            }
    	            }
    		    	// Sent for every verified purchase that reaches here, even if consumption
    		    	// returned nonzero. It carries the SKU, raw purchase JSON and signature,
    		    	// pipe-separated.
    		    	UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePurchase_OnPayResult", 
    						json.optString("developerPayload") + "|LogPayment|" +  sku + "|" + purchaseData + "|" + dataSignature);
    			} 
    			catch (RemoteException e) 
    			{
    				e.printStackTrace();   				
    			} 
    			catch (JSONException e) 
    			{
    				e.printStackTrace();   				
    			}       
        	}
        	else
        	{
        		UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePurchase_OnPayResult", TJGooglePurchase._cbk + "|Purchase|Failed|" + "result error");
        	}
            // Reached after the success path, after a caught exception and after a cancelled or
            // failed result, so each of these counts as a reported outcome for onDestroy.
            flowDestroy = true;
        	finish();
        }
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// The activity ended before any result was reported, for example when no buy intent was
    	// returned.
    	if(flowDestroy == false)
    	{
    		UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePurchase_OnPayResult", TJGooglePurchase._cbk + "|Purchase|Failed|" + "out flow");
    	}
    }
}
