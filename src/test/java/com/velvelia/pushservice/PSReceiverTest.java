/*
 * Checks PSReceiver's local notifications and its handling of pushes from PSService. Scheduling
 * and cancelling go through AlarmManager, and firing an alarm shows the notification under id 1. A
 * push broadcast is shown under its pushid only if its muid, id and flag allow it, and a shown
 * push's id is stored as lastnotifid.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PSReceiverTest extends PushTestBase {
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
	/**
	 * Resolves the drawable name in the game's package. The result is 0 when no such drawable
	 * exists, which is why the test first checks it is not 0.
	 */
	private final int icon = host.app.getResources().getIdentifier("small_icon_notify", "drawable", "com.lornevan.general");

	/**
	 * Builds the same broadcast that PSService sends for the game's own package, with the text
	 * derived from the id.
	 */
	private static Intent push(int id, String muid, String title, String url, String version, int flag) {
		return new Intent(OWN_ACTION).putExtra("pushid", id).putExtra("gamepackage", "com.lornevan.general").putExtra("muid", muid)
				.putExtra("title", title).putExtra("text", "Text " + id).putExtra("url", url).putExtra("version", version)
				.putExtra("flag", flag).putExtra("s_icon", "small_icon_notify");
	}

	/**
	 * Sending only queues the broadcast. Idling the main looper delivers it before the test
	 * asserts.
	 */
	private void deliver(Intent intent) {
		host.app.sendBroadcast(intent);
		host.deliverBroadcasts();
	}

	private Notification shown(int id) {
		return shadowOf(notifications).getNotification(id);
	}

	@Test
	public void oneOffNotificationIsShownWhenItsAlarmFires() {
		long before = System.currentTimeMillis();
		PSReceiver.SetNotification(host.app, 60000, "Bonus", "Collect it", "Ticker", 1, 1, 0, "small_icon_notify");
		ScheduledAlarm alarm = alarmFor(PSReceiver.class);
		// Due 60000 ms after some moment between before and now.
		assertScheduledIn(alarm, before, 60000);
		assertEquals(0, alarm.interval);
		host.fire(alarm);
		Notification n = shown(1);
		assertEquals("Bonus", title(n));
		assertEquals("Collect it", text(n));
		assertNotEquals(0, icon);
		assertEquals(icon, n.getSmallIcon().getResId());
		assertNotNull(n.sound);
		assertArrayEquals(new long[] {1000, 1000}, n.vibrate);
		// Local notifications are not expected to set lastnotifid.
		assertNull(lastShownId());
	}

	@Test
	public void repeatingNotificationStaysScheduledAfterItFires() {
		long before = System.currentTimeMillis();
		// The large icon name is not empty, so a large icon is expected. Sound and vibration are
		// both 0.
		PSReceiver.SetRepeatingNotification(host.app, 120000, "Energy", "Full again", "Ticker", 3600000, 0, 0, 0, "small_icon_notify", "small_icon_notify", 0x336699);
		ScheduledAlarm alarm = alarmFor(PSReceiver.class);
		assertScheduledIn(alarm, before, 120000);
		assertEquals(3600000, alarm.interval);
		host.fire(alarm);
		Notification n = shown(1);
		assertEquals("Energy", title(n));
		assertNotNull(n.getLargeIcon());
		assertNull(n.sound);
		assertNull(n.vibrate);
		// Still scheduled after firing, because host.fire releases only a PendingIntent that no
		// alarm holds.
		assertNotNull(alarmFor(PSReceiver.class));
	}

	@Test
	public void cancelRemovesTheScheduledNotification() {
		PSReceiver.SetNotification(host.app, 60000, "T", "X", "t", 0, 0, 0, "small_icon_notify");
		assertNotNull(alarmFor(PSReceiver.class));
		PSReceiver.CancelNotification(host.app);
		assertNull(alarmFor(PSReceiver.class));
		PSReceiver.SetRepeatingNotification(host.app, 1000, "T", "X", "t", 60000, 0, 0, 0, "small_icon_notify", "", 0);
		PSReceiver.CancelNotification(host.app);
		assertNull(alarmFor(PSReceiver.class));
		PSReceiver.SetNotification(host.app, 60000, "T", "X", "t", 0, 0, 0, "small_icon_notify");
		PSReceiver.SetRepeatingNotification(host.app, 1000, "T", "X", "t", 60000, 0, 0, 0, "small_icon_notify", "", 0);
		PSReceiver.CancelNotification(host.app);
		assertNull(alarmFor(PSReceiver.class));
		PSReceiver.SetNotification(host.app, 1000, "Again", "X", "t", 0, 0, 0, "small_icon_notify");
		host.fire(alarmFor(PSReceiver.class));
		assertEquals("Again", title(shown(1)));
	}

	@Test
	public void twoScheduledNotificationsBothFire() {
		PSReceiver.SetNotification(host.app, 60000, "First", "X", "t", 0, 0, 0, "small_icon_notify");
		PSReceiver.SetRepeatingNotification(host.app, 120000, "Second", "Y", "t", 3600000, 0, 0, 0, "small_icon_notify", "", 0);
		host.fire(alarmFor(PSReceiver.class));
		assertEquals("First", title(shown(1)));
		host.fire(alarmFor(PSReceiver.class));
		assertEquals("Second", title(shown(1)));
		assertEquals(3600000, alarmFor(PSReceiver.class).interval);
	}

	@Test
	public void pushIsShownUnderItsIdAndRemembered() {
		// The stored UID is what each push's muid is compared with.
		prefs.edit().putString("UID", "U".repeat(128)).commit();
		deliver(push(5, "U".repeat(128), "News", "", "", 2));
		Notification n = shown(5);
		assertEquals("News", title(n));
		assertEquals("Text 5", text(n));
		// An empty URL is expected to open an intent whose action is the game package.
		assertEquals("com.lornevan.general", opens(n).getAction());
		assertEquals("5", lastShownId());
	}

	@Test
	public void pushForAnotherDeviceOrNotAboveTheLastIdIsDropped() {
		prefs.edit().putString("UID", "U".repeat(128)).commit();
		deliver(push(5, "V".repeat(128), "Not mine", "", "", 2));
		assertNull(shown(5));
		deliver(push(5, "", "For all", "", "", 2));
		assertEquals("For all", title(shown(5)));
		deliver(push(5, "", "Same id", "", "", 2));
		deliver(push(4, "", "Older", "", "", 2));
		assertEquals("For all", title(shown(5)));
		assertNull(shown(4));
	}

	@Test
	public void emptyTitleAndIconTakeTheStoredDefaults() {
		// These are the defaults PSStart would store.
		prefs.edit().putString("blank_title", "Lornevan").putString("s_app_icon", "small_icon_notify").commit();
		Intent intent = push(3, "", "", "", "", 2);
		// Without an s_icon extra, and later with an unknown name, the stored icon is expected.
		intent.removeExtra("s_icon");
		deliver(intent);
		assertEquals("Lornevan", title(shown(3)));
		assertEquals(icon, shown(3).getSmallIcon().getResId());
		deliver(push(4, "", "", "", "", 2).putExtra("s_icon", "no_such_icon"));
		assertEquals(icon, shown(4).getSmallIcon().getResId());
	}

	@Test
	public void flagOneShowsOnlyWhenTheAdvertisedPackageIsMissing() {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.game";
		shadowOf(host.app.getPackageManager()).installPackage(other);
		deliver(push(5, "", "Try it", "market://details?id=com.other.game", "", 1));
		assertNull(shown(5));
		assertNull(lastShownId());
		shadowOf(host.app.getPackageManager()).removePackage("com.other.game");
		deliver(push(5, "", "Try it", "market://details?id=com.other.game", "", 1));
		assertNotNull(shown(5));
		assertEquals("5", lastShownId());
	}

	@Test
	public void flagThreeShowsOnlyWhenTheVersionDiffers() {
		deliver(push(5, "", "Update", "", "1.0", 3));
		assertNull(shown(5));
		deliver(push(5, "", "Update", "", "1.1", 3));
		assertNotNull(shown(5));
		assertEquals("5", lastShownId());
	}

	@Test
	public void flagZeroShowsUnderOneIdWithoutRememberingIt() {
		deliver(push(5, "", "Everyone", "", "", 0));
		assertEquals("Everyone", title(shown(1)));
		assertNull(shown(5));
		assertNull(lastShownId());
		deliver(push(6, "", "Always", "", "", 4));
		assertNotNull(shown(6));
		assertEquals("6", lastShownId());
	}

	@Test
	public void urlOpensAsAWebOrMarketAddress() {
		String[][] cases = {{"lornevan.example/a", "http://lornevan.example/a"}, {"https://lornevan.example/b", "https://lornevan.example/b"},
				{"market://details?id=a.b", "market://details?id=a.b"}, {"ab.cd", "http://ab.cd"}};
		for (int i = 0; i < cases.length; i++) {
			deliver(push(10 + i, "", "Link", cases[i][0], "", 2));
			Intent opens = opens(shown(10 + i));
			assertEquals(Intent.ACTION_VIEW, opens.getAction());
			assertEquals(cases[i][1], opens.getDataString());
		}
	}
}
