/*
 * Exposes device and app facts to a Unity scene and starts a few system actions on its behalf.
 * Each query method works out its value on the calling thread. It then posts a Runnable to the UI
 * thread that calls UnityPlayer.UnitySendMessage with the given game-object name and callback
 * method, so results reach Unity as string messages, not as return values. Notifications posted
 * here and by GCMIntentService open this activity when tapped. getGCMRegisterId starts the
 * registration whose events GCMIntentService receives.
 */
package com.lantavik.wartest;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DBHelperActivity extends UnityPlayerActivity {

	
	
	@Override 
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 
	} 

	/**
	 * Reports the installed package's versionName. If the package lookup throws
	 * NameNotFoundException, the callback still fires, with the initial empty string.
	 */
	public void getVersionName(final String goName, final String callback)
	{
		String versionName = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// Copied into a final local so the anonymous Runnable can capture it; versionName itself
		// is reassigned inside the try.
		final String msg = versionName;
		runOnUiThread(new Runnable() {
			public void run() {
				UnityPlayer.UnitySendMessage(goName, callback, msg);
			}
		});
	}
		
	/**
	 * Sends 0 when the active network is mobile, 1 for any other active type such as Wi-Fi, and 2
	 * when there is no active network. Every branch overwrites the initial 3, so it never reaches
	 * Unity.
	 */
	public void getNetworkInfo(final String goName, final String callback)
	{
		int result = 3;		
		 ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	      
	      if(activeNetwork == null)
	    	  result = 2;
	      else if(activeNetwork.getType()  == ConnectivityManager.TYPE_MOBILE)
	    	  result = 0;
	      else
	    	  result = 1;
	      Log.d("Check", "getNetworkInfo : " +result + " (0 3g, 1 wifi, 2 null)");
	      
	      final int message = result;
	      runOnUiThread(new Runnable() {
				public void run() {
					// The int is concatenated with an empty string because UnitySendMessage
					// carries only a string payload.
					UnityPlayer.UnitySendMessage(goName, callback, message + "");
				}
	      });
	}
	
	/**
	 * Posts a fixed-text notification under id 0. A later post with the same id, including one
	 * from GCMIntentService.onMessage, replaces it instead of adding a second entry.
	 */
	public void notificationTest()
	{
		String strTitle = getResources().getString(R.string.app_name);
		String strMessage = "Message Test Oh~";
		
		
		Intent notificationIntent = new Intent(getApplicationContext(), DBHelperActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing instance of this activity forward on tap
		// instead of stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);			
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

		NotificationCompat.Builder notibuilder = new NotificationCompat.Builder(getApplicationContext());
		Resources res = getResources();
    	// The icon is resolved by name at run time, and getIdentifier returns 0 when no such
    	// drawable exists in that package.
    	int id = res.getIdentifier("ic_launcher", "drawable", "com.lantavik.wartest");
		
		notibuilder.setSmallIcon(id);
		notibuilder.setWhen(System.currentTimeMillis());
		notibuilder.setContentTitle(strTitle);
		notibuilder.setContentText(strMessage);
		notibuilder.setAutoCancel(true);
		notibuilder.setContentIntent(contentIntent);
		 
		Notification notification = notibuilder.build();
		// Sound is OR-ed into the built notification's defaults, so flags already present there
		// are kept.
		notification.defaults |= Notification.DEFAULT_SOUND;
		NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mNM.notify(0, notification);
	}
	
	/**
	 * GCMRegistrar's device and manifest checks run first and throw if the device or manifest
	 * cannot use GCM. With no stored id, it starts registration, which finishes asynchronously in
	 * GCMIntentService.onRegistered. Either way the callback sends the id read before that, so a
	 * first call delivers an empty string.
	 */
	public void getGCMRegisterId(final String goName, final String callback)
	{
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		 
		if("".equals(regId))
		{
			GCMRegistrar.register(this, GCMIntentService.PROJECT_ID);
		} 
		else
		{
			Log.d(GCMIntentService.tag, GCMIntentService.PROJECT_ID);
			Log.d(GCMIntentService.tag, regId);			
		}
		 
		runOnUiThread(new Runnable() {
			public void run() {
				UnityPlayer.UnitySendMessage(goName, callback, regId);
			}
		});	
	}

	public void getLanguage(final String goName, final String callback)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				UnityPlayer.UnitySendMessage(goName, callback, Locale.getDefault().getLanguage());
			}
		});
	}
	
	/**
	 * Sends the default zone's offset from UTC at this instant in whole seconds, daylight saving
	 * included. For example, 32,400,000 ms becomes 32400, and -18,000,000 ms becomes -18000.
	 */
	public void getTimezoneSeconds(final String goName, final String callback)
	{
		TimeZone tz = TimeZone.getDefault(); 
		Date now = new Date(); 
		final int offsetFromUtc = tz.getOffset(now.getTime()) / 1000; 
		
		runOnUiThread(new Runnable() {
			public void run() {
				UnityPlayer.UnitySendMessage(goName, callback, offsetFromUtc + "");
			}
		});
	}
	
	public void getCurrentDeviceId(final String goName, final String callback)
	{
		TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);  
		// The id is written to the debug log and then sent to Unity as returned.
		final String deviceId = tManager.getDeviceId();  
		Log.d("check", "DIVECE ID : " + deviceId);
		
		runOnUiThread(new Runnable() {
			public void run() {
				UnityPlayer.UnitySendMessage(goName, callback, deviceId);
			}
		});
	}
	
	/**
	 * Builds the send intent on the UI thread and always shows a chooser titled chooserText. The
	 * body extra is added only when content is not empty.
	 */
	public void openEmailIntent(final String mailUrl, final String subject, final String content, final String chooserText)
	{
		 runOnUiThread(new Runnable() {
				public void run() {
					 String[] emailList = new String[] { mailUrl };

					 Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					 emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailList);
					 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					 emailIntent.setType("plain/text");
					 
					 if("".equals(content) == false)
					 	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
					 
					 startActivity(Intent.createChooser(emailIntent, chooserText));
				}
	      });
		
	}
}
