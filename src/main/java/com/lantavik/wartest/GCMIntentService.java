/*
 * Handles GCM push messages and registration events for the app. On a message it reads the title
 * and text from the intent extras, falling back to the app name and empty text. It then checks
 * whether the app's own process is in the foreground and posts a notification only when it is not.
 * Errors, registration and unregistration are only logged. DBHelperActivity reads PROJECT_ID and
 * tag when it starts registration.
 */
package com.lantavik.wartest;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Iterator;
import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {

	public static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
	public static final String tag = "GCMSeaking"; 
	
	
	/**
	 * Passes PROJECT_ID to the base service as the sender id, so the framework can create the
	 * service with no arguments.
	 */
	public GCMIntentService() {
		this(PROJECT_ID);
	}

	public GCMIntentService(String project_id) {
		super(project_id);	
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Iterator<String> iterator = bundle.keySet().iterator(); 
		
		String strTitle = getResources().getString(R.string.app_name);
		String strMessage = ""; 
		
		// Every extra is logged, but only the keys message and title change what is shown; other
		// keys are ignored.
		while(iterator.hasNext()) {
			String key = iterator.next(); 
			String value = bundle.get(key).toString(); 
			Log.d(tag, "onMessage. " + key + " : " + value);
			
			if( "message".equals(key) == true ) {
				strMessage = value; 
			} else if( "title".equals(key) == true) {
				strTitle = value; 
			}
		}
		
		Log.i(GCMIntentService.tag, strTitle + " : " + strMessage);
		
		
		// Only show a notification when the app is not in the foreground
		boolean isRun = false;
		
		// Looks for a running process whose name equals the package name and whose importance is
		// foreground. A process running under a different name, such as a separate service
		// process, does not count.
		String strPackage = getPackageName(); 
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> iter = processes.iterator();
        
        ActivityManager.RunningAppProcessInfo process = null;
        while(iter.hasNext()){
            process = iter.next();
            if(strPackage.equals(process.processName) && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
               isRun = true;
               break; 
            }           
        }
		
        if(isRun == false) {
        	// Tapping opens DBHelperActivity, reusing an existing instance through CLEAR_TOP and
        	// SINGLE_TOP.
        	Intent notificationIntent = new Intent(getApplicationContext(), DBHelperActivity.class);
    		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);			
    		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

    		NotificationCompat.Builder notibuilder = new NotificationCompat.Builder(getApplicationContext());
    		notibuilder.setSmallIcon(R.drawable.ic_launcher);
    		notibuilder.setWhen(System.currentTimeMillis());
    		notibuilder.setContentTitle(strTitle);
    		notibuilder.setContentText(strMessage);
    		notibuilder.setAutoCancel(true);
    		notibuilder.setContentIntent(contentIntent);
    		 
    		Notification notification = notibuilder.build();
    		notification.defaults |= Notification.DEFAULT_SOUND;
    		NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    		// Id 0 is shared with DBHelperActivity.notificationTest, so each new message replaces
    		// the previous notification rather than stacking.
    		mNM.notify(0, notification);
        	
        }
	}

	/**
	 * The error is logged only; nothing is reported back to Unity from here.
	 */
	@Override
	protected void onError(Context context, String errorId) {
		Log.d(tag, "on_error. errorId : " + errorId);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		// The new id is logged but not forwarded to Unity from this method.
		Log.d(tag, "onRegistered. regId : " + regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.d(tag, "onUnregistered. regId : " + regId);
	}

}
