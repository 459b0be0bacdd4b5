/*
 * Checks PSService's thread. On start it schedules a 15-minute watchdog and sends a ping
 * broadcast. In the evening it polls the push server with the device's psaid and turns each answer
 * line into a broadcast named after its game. A refused poll or an hour outside the evening leads
 * to no broadcast.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PSServiceTest extends PushTestBase {
	/**
	 * The device ANDROID_ID, which PushServers keys queued pushes by.
	 */
	private final String psaid = "" + Settings.Secure.getString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID);

	/**
	 * The default of -1 keeps intents without a pushid from matching the ping's pushid 0.
	 */
	private Intent sent(int pushid) {
		for (Intent intent : shadowOf(host.app).getBroadcastIntents())
			if (intent.getIntExtra("pushid", -1) == pushid)
				return intent;
		return null;
	}

	@Test
	public void startArmsTheWatchdogAndPingsTheApp() throws Exception {
		long before = System.currentTimeMillis();
		startService();
		ScheduledAlarm watchdog = alarmFor(PSBootReceiver.class);
		// 900000 ms is 15 minutes.
		assertScheduledIn(watchdog, before, 900000);
		assertEquals("com.velvelia.pushservice.PSBootReceiver", shadowOf(watchdog.operation).getSavedIntent().getAction());
		// The ping is expected as pushid 0 with the game's own action and an empty muid.
		host.deliverUntil(() -> sent(0) != null);
		assertEquals(OWN_ACTION, sent(0).getAction());
		assertEquals("", sent(0).getStringExtra("muid"));
	}

	@Test
	public void aSecondStartKeepsTheRunningThread() throws Exception {
		Thread task = startService().PSServiceTask;
		// A second start calls onStartCommand again on the same instance. The first thread must
		// stay alive.
		host.app.startService(new Intent(host.app, PSService.class));
		assertEquals(service, host.startRequestedServices());
		assertTrue(task.isAlive());
	}

	@Test
	public void pollInTheEveningShowsTheQueuedPushes() throws Exception {
		servers("YOUR_SECRET_KEY").queue(psaid, 7, "com.lornevan.general", "", "Sale", "Half price", "", "", "2", "small_icon_notify");
		// 18:00 falls in the poll hours, and a 200 ms wait gives several polls within the 5 s
		// limit.
		pollEvery(200, 18);
		startService();
		assertEquals(psaid, servers.polls.poll(5, TimeUnit.SECONDS));
		host.deliverUntil(() -> shadowOf(notifications).getNotification(7) != null);
		assertEquals("Sale", title(shadowOf(notifications).getNotification(7)));
		assertEquals("Half price", text(shadowOf(notifications).getNotification(7)));
	}

	@Test
	public void answerLinesBecomeBroadcastsForTheirGame() throws Exception {
		// A flag of x is expected to arrive as 2. The other game's broadcast keeps its queued
		// icon, while the game's own push carries small_icon_notify instead of icon_b.
		servers("YOUR_SECRET_KEY").queue(psaid, 8, "com.other.game", "m1", "T", "X", "u.example", "v2", "x", "icon_a");
		servers.queue(psaid, 9, "com.other.game", "m1", "T", "X", "u.example", "v2", "1", "icon_b");
		pollEvery(200, 18);
		startService();
		host.deliverUntil(() -> sent(9) != null);
		Intent other = sent(8), own = sent(9);
		assertEquals("PSService.com.other.game", other.getAction());
		assertEquals(2, other.getIntExtra("flag", 0));
		assertEquals("com.other.game", other.getStringExtra("gamepackage"));
		assertEquals("m1", other.getStringExtra("muid"));
		assertEquals("T", other.getStringExtra("title"));
		assertEquals("X", other.getStringExtra("text"));
		assertEquals("u.example", other.getStringExtra("url"));
		assertEquals("v2", other.getStringExtra("version"));
		assertEquals("icon_a", other.getStringExtra("s_icon"));
		assertEquals(OWN_ACTION, own.getAction());
		assertEquals(1, own.getIntExtra("flag", 0));
		assertEquals("small_icon_notify", own.getStringExtra("s_icon"));
	}

	@Test
	public void refusedPollSendsNothing() throws Exception {
		// The key differs from the one the plug-in hashes with, so every poll is answered 403. Two
		// polls show the service keeps polling after a refusal.
		servers("ANOTHER_SECRET").queue(psaid, 8, "com.lornevan.general", "", "T", "X", "", "", "2", "small_icon_notify");
		pollEvery(200, 18);
		startService();
		assertNotNull(servers.polls.poll(5, TimeUnit.SECONDS));
		assertNotNull(servers.polls.poll(5, TimeUnit.SECONDS));
		host.deliverBroadcasts();
		assertNull(sent(8));
	}

	@Test
	public void noPollOutsideTheEvening() throws Exception {
		servers("YOUR_SECRET_KEY");
		// 10:00 is outside the poll hours, so at 100 ms per wait about ten chances pass with no
		// poll.
		pollEvery(100, 10);
		startService();
		assertNull(servers.polls.poll(1, TimeUnit.SECONDS));
	}
}
