/*
 * Static helpers that Unity script calls through the Java bridge, each working against
 * UnityPlayer.currentActivity: opening the store page, a share chooser, toasts, a quit prompt,
 * manifest meta-data lookup, launching the Unity activity and typed key-value storage. The toast
 * and dialog code is posted to the activity's UI thread, since Android builds and shows those
 * views there. Every Save/Load pair uses the same private SharedPreferences file, "TJData". A key
 * written with one type must be read back with the matching Load method, or SharedPreferences
 * throws a ClassCastException.
 */
package com.tj.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class TJAndroid
{
	/*一些unity接口*/
	public static void ReviewApp()
	{
		// Builds a view intent for this app's own Play Store page from its package name; if
		// nothing on the device handles the URL, startActivity throws ActivityNotFoundException.
		UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id="+UnityPlayer.currentActivity.getPackageName())));
	}
	
	public static void NativeShare(String p)
	{
		// Shares a fixed link, subject and text rather than anything passed in; the wildcard MIME
		// type lets any send target appear in the chooser.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("*/*");
		Uri uri = Uri.parse("http://game.example/get_game/fq/bb?host=ball_breaker");
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "这是标题");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "这是内容");
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The chooser wraps the configured intent, so the user picks a target each time instead of
		// a remembered default.
		sendIntent = Intent.createChooser(sendIntent, "这是个分享面板");
		UnityPlayer.currentActivity.startActivity(sendIntent);
	}
	
	public static void ShowMessage(final String msg)
	{
		// msg is final so the anonymous Runnable can capture it; the toast runs later on the UI
		// thread, not during this call.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(UnityPlayer.currentActivity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public static void QuitDialog()
	{
		// On the positive button, System.exit(0) ends the whole process at once rather than
		// finishing the activity; the negative button only dismisses the dialog.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
	    AlertDialog.Builder normalDialog = new AlertDialog.Builder(UnityPlayer.currentActivity);
	    normalDialog.setTitle("提示");
	    normalDialog.setMessage("是否退出游戏？");
	    normalDialog.setPositiveButton("是",
	        new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	System.exit(0);
	            }
	        });
	    normalDialog.setNegativeButton("否",
	        new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	            }
	        });
	    normalDialog.show();	
			}
		});
	}
	
	/*其它辅助函数*/
	
	public static Context UnityContext()
	{
		// Returns the activity itself, whose lifetime is the activity's; ApplicationContext below
		// gives the process-wide context, which outlives it.
		return UnityPlayer.currentActivity;
	}
	
	public static Context ApplicationContext()
	{
		return UnityPlayer.currentActivity.getApplicationContext();
	}
	
	public static String GetMetaID(String name)
	{
		// Shorthand that reads the meta-data through the current Unity activity.
		return GetMetaID(UnityPlayer.currentActivity, name);
	}
	
	/**
	 * Reads a string <meta-data> entry from the manifest. A missing key gives null from
	 * Bundle.getString; the initial value is returned when the manifest has no meta-data or the
	 * package lookup throws.
	 */
	public static String GetMetaID(Context c, String name)
	{
		String ret = "";
		try{
			ApplicationInfo appInfo = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) ret = appInfo.metaData.getString(name);
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		return ret;
	}
	
	public static void IntoUnity(Context c)
	{
		// TextUtils.isEmpty treats both a key absent from the manifest (null) and an empty value
		// as unset, which falls back to the stock UnityPlayerActivity; otherwise the value must be
		// a fully qualified class name.
		String ClassName = GetMetaID(c, "TJSDK_UnityClassName");
		if(TextUtils.isEmpty(ClassName))
		{
			c.startActivity(new Intent(c, UnityPlayerActivity.class));
		}
		else
		{
			try {
				c.startActivity(new Intent(c, Class.forName(ClassName)));
			} catch (ClassNotFoundException e) {
				// An unknown class name is only logged, so no activity is launched at all.
				e.printStackTrace();
			}
		}
	}

	public static void SaveData(Context c, String key, String nVaule)
	{
		// Mode 0 is MODE_PRIVATE. commit() writes synchronously and blocks until the file is
		// stored, unlike apply().
		SharedPreferences sp = c.getSharedPreferences("TJData", 0);
		SharedPreferences.Editor dataUpdate = sp.edit();
		dataUpdate.putString(key, nVaule);
		dataUpdate.commit();
	}
	
	public static String LoadDataString(Context c, String key)
	{
		SharedPreferences data = c.getSharedPreferences("TJData", 0);
		// Missing keys give null here, 0 for ints and floats and false for booleans, so a stored 0
		// or false can't be told apart from an absent key.
		return data.getString(key, null);
	}
	
	public static void SaveData(Context c, String key, int nVaule)
	{
		SharedPreferences sp = c.getSharedPreferences("TJData", 0);
		SharedPreferences.Editor dataUpdate = sp.edit();
		dataUpdate.putInt(key, nVaule);
		dataUpdate.commit();
	}
	
	public static int LoadDataInt(Context c, String key)
	{
		SharedPreferences data = c.getSharedPreferences("TJData", 0);
		return data.getInt(key, 0);
	}
	
	public static void SaveData(Context c, String key, float nVaule)
	{
		SharedPreferences sp = c.getSharedPreferences("TJData", 0);
		SharedPreferences.Editor dataUpdate = sp.edit();
		dataUpdate.putFloat(key, nVaule);
		dataUpdate.commit();
	}
	
	public static float LoadDataFloat(Context c, String key)
	{
		SharedPreferences data = c.getSharedPreferences("TJData", 0);
		return data.getFloat(key, 0f);
	}
	
	public static void SaveData(Context c, String key, boolean nVaule)
	{
		SharedPreferences sp = c.getSharedPreferences("TJData", 0);
		SharedPreferences.Editor dataUpdate = sp.edit();
		dataUpdate.putBoolean(key, nVaule);
		dataUpdate.commit();
	}
	
	public static boolean LoadDataBoolean(Context c, String key)
	{
		SharedPreferences data = c.getSharedPreferences("TJData", 0);
		return data.getBoolean(key, false);
	}
}
