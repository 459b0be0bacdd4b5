package com.velvelia.pushservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.TimeZone;

import standin.AndroidHost;
import standin.PushServers;

/** What the tests share: the host, the servers' stand-in, and starting and stopping PSService. */
abstract class PushTestBase {
	static final String OWN_ACTION = "PSService.com.lornevan.general";
	final AndroidHost host = new AndroidHost();
	final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
	PushServers servers;
	PSService service;
	/**
	 * Saved because setLocalHour changes the JVM-wide default time zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	PushServers servers(String secretKey) throws Exception {
		return servers = new PushServers(secretKey);
	}

	/** Starts PSService as the app asks and Android does, and waits for its thread to arm the watchdog. */
	PSService startService() throws Exception {
		PSInit.PSStartService(host.app);
		service = (PSService) host.startRequestedServices();
		host.deliverUntil(() -> alarmFor(PSBootReceiver.class) != null);
		return service;
	}

	/** The device's clock at the given local hour, and the service's 5-minute wait made short. */
	void pollEvery(int millis, int localHour) throws Exception {
		host.setLocalHour(localHour);
		setUpdateTime(millis);
	}

	/**
	 * The field is static, so a changed wait carries over to later tests unless stopAll resets it.
	 */
	private static void setUpdateTime(int millis) throws Exception {
		Field updateTime = PSService.class.getDeclaredField("updateTime");
		updateTime.setAccessible(true);
		updateTime.setInt(null, millis);
	}

	@After
	public void stopAll() throws Exception {
		if (service != null) {
			host.stopServices();
			// Interrupted and joined for at most 5 s, so the thread is done before the next test
			// sets its hour, wait and servers.
			service.PSServiceTask.interrupt();
			service.PSServiceTask.join(5000);
		}
		if (servers != null)
			servers.stop();
		TimeZone.setDefault(zone);
		// 300000 ms, 5 minutes, is the normal wait.
		setUpdateTime(300000);
	}

	/**
	 * Returns the first alarm whose PendingIntent targets the receiver class, or null if there is
	 * none.
	 */
	ScheduledAlarm alarmFor(Class<?> receiver) {
		for (ScheduledAlarm alarm : shadowOf(host.alarms).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
				return alarm;
		return null;
	}

	/** The alarm is due delay ms after a moment between before and now. */
	static void assertScheduledIn(ScheduledAlarm alarm, long before, long delay) {
		// The bounds allow for the time the call took: due at least delay after before, and at
		// most delay after now.
		assertTrue(alarm.triggerAtTime >= before + delay && alarm.triggerAtTime <= System.currentTimeMillis() + delay);
	}

	String lastShownId() {
		return PreferenceManager.getDefaultSharedPreferences(host.app).getString("lastnotifid", null);
	}

	static String title(Notification n) {
		// String concatenation turns a missing title into "null", so assertEquals still reports a
		// value.
		return "" + n.extras.getCharSequence(Notification.EXTRA_TITLE);
	}

	static String text(Notification n) {
		return "" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	static Intent opens(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}
}
