/*
 * Runs DBHelperActivity the way the Unity game would, so single calls can be tried from the
 * command line; it prints results rather than asserting them. It either builds the activity and
 * invokes one String-only method reflectively, or delivers a GCM push with the app backgrounded.
 * It then drains and prints every started activity, started service and notification. The static
 * helpers are shared with DBHelperActivityTest.
 */
package com.lantavik.wartest;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the Unity host: starts DBHelperActivity as Android does, then calls the public method named by
 * -Dcall with the strings of -Dargs, as a Unity script's AndroidJavaObject.Call does, and prints what
 * the game gets and what the call started. -Dpush=title=...,message=... plays a GCM push instead.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() throws Exception {
		// Robolectric's log goes to standard output, so the Unity-tagged lines from UnityPlayer
		// print as the game would receive them.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// Installing gsf and setting a fixed device id lets the GCM and device-id calls succeed in
		// either mode.
		installGoogleServices();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		String push = System.getProperty("push");
		if (push != null) {
			Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
			// Each pair splits at its first '=' only, so -Dpush=title=War,message=a=b gives the
			// extras title=War and message=a=b; values cannot hold commas, and a pair without '='
			// throws ArrayIndexOutOfBoundsException.
			for (String pair : push.split(",")) {
				String[] keyValue = pair.split("=", 2);
				gcm.putExtra(keyValue[0], keyValue[1]);
			}
			// The app must be reported as backgrounded before delivery, or the push would not
			// become a notification.
			background();
			deliver(gcm);
		} else {
			DBHelperActivity activity = Robolectric.buildActivity(DBHelperActivity.class).setup().get();
			String args = System.getProperty("args", "");
			// The -1 limit keeps empty strings, so -Dargs=a,, passes "a", "" and "". Every
			// parameter type is String, so getMethod finds only all-String overloads and otherwise
			// throws NoSuchMethodException; an unset -Dcall makes it throw NullPointerException.
			Object[] values = args.isEmpty() ? new Object[0] : args.split(",", -1);
			Class<?>[] types = new Class<?>[values.length];
			Arrays.fill(types, String.class);
			DBHelperActivity.class.getMethod(System.getProperty("call"), types).invoke(activity, values);
		}
		// Each getNext call removes the intent it returns, so these loops empty the queues;
		// intents already consumed in deliver are not printed again.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) print("activity", intent);
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) print("service", intent);
		for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
			System.out.println("notification: " + shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText());
		}
	}

	/**
	 * Recurses into extras that are themselves Intents, such as a chooser's EXTRA_INTENT, adding
	 * two spaces of indent per level; String arrays go through Arrays.toString because their own
	 * toString shows no contents.
	 */
	static void print(String what, Intent intent) {
		System.out.println(what + ": " + intent);
		for (String key : intent.getExtras().keySet()) {
			Object value = intent.getExtras().get(key);
			if (value instanceof Intent) {
				print("  " + key, (Intent) value);
			} else {
				System.out.println("  " + key + " = " + (value instanceof String[] ? Arrays.toString((String[]) value) : value));
			}
		}
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static void installGoogleServices() {
		// GCMRegistrar.checkDevice only needs a package with this name to exist; its other fields
		// stay unset.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gsf);
	}

	/** Reports the app's process in the background, as when the game is not open. */
	static void background() {
		Application app = RuntimeEnvironment.getApplication();
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		// IMPORTANCE_CACHED ranks the process below foreground, which the push test relies on to
		// get a notification.
		process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	/** Plays GCM: broadcasts its intent, then runs the service that the receiver started until it is done. */
	static void deliver(Intent gcm) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		// The package name is added as a category, as GCM's own broadcasts carry it.
		app.sendBroadcast(gcm.addCategory(app.getPackageName()));
		// Idling the main looper runs the receiver; its startService call is only recorded, not
		// run.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric does not run started services by itself, so the recorded intent is handed to
		// a newly built GCMIntentService. startCommand queues it on the IntentService's worker
		// looper, and idling every looper below runs onHandleIntent.
		Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
	}
}
