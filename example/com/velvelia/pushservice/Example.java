/*
 * Plays a game engine's calls against the plug-in under Robolectric and prints what each call
 * leads to. It puts the device clock at 18:00 local time and cuts PSService's updateTime to one
 * second by reflection, so that a server poll comes within seconds. The steps run in this order:
 * register the device and start the service, schedule a one-off and then a repeating local
 * notification and fire their alarms, cancel them, queue server pushes and wait for them to show,
 * then stop the service thread. The finally block clears the servers' proxy settings and puts back
 * the default time zone even if a step throws.
 */
package com.velvelia.pushservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import standin.AndroidHost;
import standin.PushServers;

/** The start: plays the game engine's part against the plug-in, with Robolectric as the Android host
 *  and the stand-in for the game's servers, and prints what happened at each step. */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Each instance gets its own host. The notification manager and the printed set both depend on
	 * it.
	 */
	private final AndroidHost host = new AndroidHost();
	private final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * printShown adds every notification it prints here and skips any it has already added, so
	 * each is printed only once across calls.
	 */
	private final Set<Notification> printed = new HashSet<>();

	@Test
	public void run() throws Exception {
		// Must exist before PSStart, since it points the JVM's HTTP proxy at itself. Every
		// request's MD5 hash is checked against this key, and a mismatch is answered 403.
		PushServers servers = new PushServers("YOUR_SECRET_KEY");
		// Saved because setLocalHour replaces the JVM-wide default time zone. It is put back in
		// finally.
		TimeZone zone = TimeZone.getDefault();
		// host: the device's clock in the plug-in's poll window (17:00-21:00), and its 5-minute wait made 1 second
		host.setLocalHour(18);
		// updateTime is static, hence the null target. The value 1000 is in milliseconds.
		Field updateTime = PSService.class.getDeclaredField("updateTime");
		updateTime.setAccessible(true);
		updateTime.setInt(null, 1000);
		// Set before anything reads ANDROID_ID. It is read back below to address the queued
		// pushes.
		Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
		try {
			System.out.println("== PSInit.PSStart");
			// An empty last argument lets PSStart choose the UID. PSInitTest expects 128
			// characters when none is stored.
			String uid = PSInit.PSStart(host.app, "small_icon_notify", "Lornevan", "");
			System.out.println("UID (" + uid.length() + " chars): " + uid);
			// poll returns null if no registration arrives within 10 s, and that null is printed
			// as is.
			System.out.println("registrar recorded: " + servers.registrations.poll(10, TimeUnit.SECONDS));
			// Robolectric only records the start request. This call runs onCreate and
			// onStartCommand and returns the started service.
			PSService service = (PSService) host.startRequestedServices();
			System.out.println("PSService started: " + (service != null));
			// Waits up to 5 s for the service's thread to schedule its watchdog alarm.
			host.deliverUntil(() -> shadowOf(host.alarms).peekNextScheduledAlarm() != null);
			printAlarms("watchdog armed");

			System.out.println("== PSReceiver.SetNotification (in 60 s)");
			// Fires in 60000 ms. With the arguments 1, 1, 0, PSReceiverTest expects a sound and
			// vibration.
			PSReceiver.SetNotification(host.app, 60000, "Daily bonus", "Your reward is waiting", "Bonus", 1, 1, 0, "small_icon_notify");
			// printAlarms returns the alarm that carries a title extra, that is, the local
			// notification rather than the watchdog. Firing it shows the notification now instead
			// of after 60 s.
			host.fire(printAlarms("scheduled"));
			printShown();

			System.out.println("== PSReceiver.SetRepeatingNotification (in 120 s, every hour)");
			// First fire in 120 s, then every 3600000 ms, which is one hour. The empty string
			// means no large icon.
			PSReceiver.SetRepeatingNotification(host.app, 120000, "Energy full", "Come back and play", "Energy", 3600000, 0, 1, 0, "small_icon_notify", "", 0xAA66CC);
			host.fire(printAlarms("scheduled"));
			printShown();
			// The repeating alarm is expected to stay scheduled after it fires.
			printAlarms("after it fired");
			System.out.println("== PSReceiver.CancelNotification");
			// PSReceiverTest expects this to remove both one-off and repeating alarms.
			PSReceiver.CancelNotification(host.app);
			printAlarms("after cancel");

			System.out.println("== a server push through PSService's poll");
			String psaid = Settings.Secure.getString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID);
			servers.queue(psaid, 10, "com.lornevan.general", uid, "", "Double coins tonight", "", "", "2", "small_icon_notify");
			servers.queue(psaid, 11, "com.lornevan.general", uid, "New level", "See what is new", "lornevan.example/news", "", "4", "small_icon_notify");
			// Push 12's muid is not this device's UID, so PSReceiverTest expects it to be dropped.
			servers.queue(psaid, 12, "com.lornevan.general", "another-device-uid-0123456789", "Not yours", "For another device", "", "", "2", "small_icon_notify");
			System.out.println("queued pushes 10, 11 and 12 (12 for another device's UID)");
			// Waits up to 10 s for the first poll, which needs both the 18:00 hour and the
			// one-second wait.
			System.out.println("push server polled by psaid " + servers.polls.poll(10, TimeUnit.SECONDS));
			// Three means id 1 plus pushes 10 and 11. Id 1 is shared by the local notifications,
			// so the repeating one replaces the one-off.
			host.deliverUntil(() -> notifications.getActiveNotifications().length >= 3);
			printShown();
			// Push 12 is expected to be the only id printed as not shown.
			for (int id = 10; id <= 12; id++)
				if (shadowOf(notifications).getNotification(id) == null)
					System.out.println("not shown: push " + id);

			System.out.println("== stop");
			// Destroying the service does not end its thread. That thread only stops when
			// interrupted, and join waits at most 5 s for it.
			host.stopServices();
			service.PSServiceTask.interrupt();
			service.PSServiceTask.join(5000);
			System.out.println("PSService's thread ended: " + !service.PSServiceTask.isAlive());
		} finally {
			servers.stop();
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Prints each scheduled alarm by its title, or by its action when there is no title, with the
	 * seconds left rounded to the nearest. For example, 59600 ms + 500 = 60100, and 60100 / 1000 =
	 * 60 s. When there are several titled alarms, the last one found is returned.
	 */
	private ScheduledAlarm printAlarms(String what) {
		ScheduledAlarm local = null;
		for (ScheduledAlarm alarm : shadowOf(host.alarms).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			System.out.printf("alarm %s: %s in %d s%s, for %s%n", what, intent.getStringExtra("title") == null ? intent.getAction() : "\"" + intent.getStringExtra("title") + "\"",
					(alarm.triggerAtTime - System.currentTimeMillis() + 500) / 1000, alarm.interval > 0 ? ", every " + alarm.interval / 1000 + " s" : "",
					intent.getComponent().getShortClassName());
			if (intent.getStringExtra("title") != null)
				local = alarm;
		}
		return local;
	}

	private void printShown() {
		for (StatusBarNotification shown : notifications.getActiveNotifications()) {
			Notification n = shown.getNotification();
			if (!printed.add(n))
				continue;
			// A push with a URL opens it as data. Otherwise the intent's action is shown.
			Intent opens = shadowOf(n.contentIntent).getSavedIntent();
			System.out.printf("shown: id %d, title \"%s\", text \"%s\", opens %s%n", shown.getId(), n.extras.getCharSequence(Notification.EXTRA_TITLE),
					n.extras.getCharSequence(Notification.EXTRA_TEXT), opens.getData() != null ? opens.getData() : "action " + opens.getAction());
		}
	}
}
