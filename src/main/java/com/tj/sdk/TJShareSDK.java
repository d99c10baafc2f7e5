/*
 * Opens the ShareSDK one-key share UI with a title, text and an optional image and link. Each
 * outcome goes to Unity as a pipe-separated message tagged with the caller's cbKey. Share is an
 * instance method, unlike the static bridges in the other classes, so the caller needs an
 * instance.
 */
package com.tj.sdk;

import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class TJShareSDK 
{
	public void Share(final String cbKey, String title, String text, String imagePath, String url)
	{
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize(); 
		oks.setTitle(title);
		oks.setText(text);
		// A null or empty image path or URL is left unset rather than passed through.
		if(!TextUtils.isEmpty(imagePath))
		{
			oks.setImagePath(imagePath);
		}
		if(!TextUtils.isEmpty(url))
		{
			oks.setUrl(url);
		}
		oks.setSilent(true);
		oks.setCallback(new PlatformActionListener(){

			@Override
			public void onCancel(Platform platform, int action) {
				// Each callback sends "event|cbKey|platform|action", with the result map or error
				// appended on completion or failure; platform, result and error are turned into
				// text through toString.
				UnityPlayer.UnitySendMessage("TJSDK", "TJShareSDK_OnShareResult", "onCancel|" + cbKey + "|" + platform + "|" + action);
			}

			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> result) {				
				UnityPlayer.UnitySendMessage("TJSDK", "TJShareSDK_OnShareResult", "onComplete|" + cbKey + "|" + platform + "|" + action + "|" + result);
			}

			@Override
			public void onError(Platform platform, int action, Throwable error) {
				UnityPlayer.UnitySendMessage("TJSDK", "TJShareSDK_OnShareResult", "onError|" + cbKey + "|" + platform +  "|" + action +  "|" +error);
			}
			
		});

		// 启动分享GUI
		oks.show(UnityPlayer.currentActivity);
	}
}
