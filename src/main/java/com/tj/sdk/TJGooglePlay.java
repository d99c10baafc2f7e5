/*
 * Holds one static GoogleApiClient for Play Games sign-in, leaderboard score submission and the
 * leaderboard screen. Init builds the client and Connect starts connecting. Every connection
 * callback is forwarded to the Unity object "TJSDK" as a "|event|detail" string. Init has to run
 * first, because the other methods dereference the static client without a null check.
 */
package com.tj.sdk;

import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.unity3d.player.UnityPlayer;

public class TJGooglePlay 
{
	static GoogleApiClient _GoogleApiClient = null;	
	public static void Init()
	{
		_GoogleApiClient = new GoogleApiClient.Builder(UnityPlayer.currentActivity)
		.addApi(Games.API).addScope(Games.SCOPE_GAMES)
		.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks(){
			
			@Override
			public void onConnected(Bundle connectionHint) {	
				UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePlay_OnConnectResult", "|onConnected|" + connectionHint);
			}

			@Override
			public void onConnectionSuspended(int cause) {	
				UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePlay_OnConnectResult", "|onConnectionSuspended|" + cause);
			}	
		
		}).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener(){
			
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				UnityPlayer.UnitySendMessage("TJSDK", "TJGooglePlay_OnConnectResult", "|onConnectionFailed|" + result);
				// Only the listed error codes get an interactive fix, launched from the Unity
				// activity with request code 999; other failures reach Unity only as the message
				// above.
				if(result != null)
				{
					switch(result.getErrorCode())
					{
						case ConnectionResult.SIGN_IN_REQUIRED:
						case ConnectionResult.RESOLUTION_REQUIRED:
						case 19:
							try {  
								result.startResolutionForResult(UnityPlayer.currentActivity, 999);  
				            } catch (IntentSender.SendIntentException e) {
				                e.printStackTrace();  
				            }
							break;	
					}
				}
			}
			
		}).build();
	}
	
	public static void Connect()
	{
		_GoogleApiClient.connect();	
	}
	
	public static boolean IsConnected()
	{
		return _GoogleApiClient.isConnected();
		
	}
	
	public static void SubmitScore(String id, long score)
	{
		// While disconnected, the score is dropped without any message to Unity, so callers should
		// check IsConnected first.
		if(_GoogleApiClient.isConnected())
		{
			Games.Leaderboards.submitScore(_GoogleApiClient, id, score);	
		}
	}
	
	public static void ShowLeaderboards(String id)
	{
		if(_GoogleApiClient.isConnected())
		{
			// Opens the leaderboard screen with request code 100; nothing in these files handles
			// its result.
			UnityPlayer.currentActivity.startActivityForResult(
					
					Games.Leaderboards.getLeaderboardIntent(_GoogleApiClient, id), 100);		
		}
	}
}
