/*
 * Drives DBHelperActivity's Unity-facing methods under Robolectric and checks what each one hands
 * back. Results reach the game through UnityPlayer.UnitySendMessage, which logs under the tag
 * Unity, so sent() reads the newest log line. Notifications, started services and started
 * activities are read from the shadows of the application and its system services. GCM pushes and
 * registrations come in through UnityExample.deliver, and UnityExample.background() reports the
 * app as not in the foreground.
 */
package com.lantavik.wartest;

import static com.lantavik.wartest.UnityExample.deliver;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DBHelperActivityTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets a freshly set-up activity;
	 * setup() takes it through create, start and resume before any method is called.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final DBHelperActivity activity = Robolectric.buildActivity(DBHelperActivity.class).setup().get();

	/** The last message sent to Unity. */
	private static String sent() {
		// UnityPlayer logs each message as gameObject.method(message); if nothing has been logged
		// yet, get(-1) throws IndexOutOfBoundsException rather than returning null.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		return logs.get(logs.size() - 1).msg;
	}

	private static Notification notification() {
		// Only a notification posted with id 0 and no tag is found here; otherwise this gives
		// null, which the push test uses to assert that nothing was shown.
		return shadowOf(UnityExample.notifications()).getNotification(0);
	}

	private static void assertOpensGame(Notification notification) {
		// The pending intent's saved Intent must name DBHelperActivity, so tapping the
		// notification reopens the game.
		assertEquals(DBHelperActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void getVersionNameSendsManifestVersion() {
		activity.getVersionName("Game", "OnVersion");
		assertEquals("Game.OnVersion(1.0)", sent());
	}

	@Test
	public void getNetworkInfoSendsCodeOfActiveNetwork() {
		int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
		// The expected code is the loop index: 0 sets a connected mobile network, 1 a connected
		// Wi-Fi network, and 2 clears the active network; for example, code 1 must send
		// Game.OnNetwork(1).
		for (int code = 0; code <= 2; code++) {
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(code == 2 ? null
					: ShadowNetworkInfo.newInstance(null, types[code], 0, true, NetworkInfo.State.CONNECTED));
			activity.getNetworkInfo("Game", "OnNetwork");
			assertEquals("Game.OnNetwork(" + code + ")", sent());
		}
	}

	@Test
	public void notificationTestShowsNotificationThatOpensGame() {
		activity.notificationTest();
		Notification notification = notification();
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("Message Test Oh~", shadowOf(notification).getContentText());
		assertEquals(R.drawable.ic_launcher, notification.icon);
		assertOpensGame(notification);
	}

	@Test
	public void getGCMRegisterIdRegistersThenSendsIdFromGcm() {
		UnityExample.installGoogleServices();
		activity.getGCMRegisterId("Game", "OnRegId");
		// Before any registration the stored id is the empty string, so the first call sends an
		// empty message and starts GCM's REGISTER service with the project id as sender.
		assertEquals("Game.OnRegId()", sent());
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(GCMIntentService.PROJECT_ID, register.getStringExtra("sender"));

		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "APA91-id"));
		activity.getGCMRegisterId("Game", "OnRegId");
		assertEquals("Game.OnRegId(APA91-id)", sent());
		// Once REGISTRATION has stored APA91-id, the second call sends it and starts no further
		// REGISTER service; the first one was already taken off the queue above.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test(expected = UnsupportedOperationException.class)
	public void getGCMRegisterIdNeedsGoogleServices() {
		// No gsf package is installed in this test, so GCMRegistrar.checkDevice throws.
		activity.getGCMRegisterId("Game", "OnRegId");
	}

	@Test
	public void getLanguageSendsDefaultLanguage() {
		Locale.setDefault(Locale.KOREA);
		activity.getLanguage("Game", "OnLanguage");
		// Locale.KOREA has the language code ko.
		assertEquals("Game.OnLanguage(ko)", sent());
	}

	@Test
	public void getTimezoneSecondsSendsOffsetFromUtc() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
		activity.getTimezoneSeconds("Game", "OnTimezone");
		// Seoul is UTC+9 with no daylight saving, so the offset is 9 × 3600 = 32400 seconds.
		assertEquals("Game.OnTimezone(32400)", sent());
	}

	@Test
	public void getCurrentDeviceIdSendsTelephonyId() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		activity.getCurrentDeviceId("Game", "OnDeviceId");
		assertEquals("Game.OnDeviceId(358240051111110)", sent());
	}

	@Test
	public void openEmailIntentOffersMailWithBodyOnlyWhenGiven() {
		activity.openEmailIntent("help@example.com", "Hello", "Body", "Send with");
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals("Send with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

		// An empty body must leave EXTRA_TEXT out entirely rather than send an empty one.
		activity.openEmailIntent("help@example.com", "Hello", "", "Send with");
		mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertFalse(mail.hasExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void pushBecomesNotificationOnlyWhenGameIsNotInForeground() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "War").putExtra("message", "Attack");
		deliver(push);
		// Until background() is called, the app is not reported as backgrounded, so this push must
		// show no notification.
		assertNull(notification());

		UnityExample.background();
		deliver(push);
		assertEquals("War", shadowOf(notification()).getContentTitle());
		assertEquals("Attack", shadowOf(notification()).getContentText());
		assertOpensGame(notification());

		// A push without a title falls back to the app name; notification() reads the newest one
		// at id 0.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hello"));
		assertEquals(app.getString(R.string.app_name), shadowOf(notification()).getContentTitle());
	}
}
