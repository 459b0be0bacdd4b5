/*
 * Checks PSBootReceiver. A boot broadcast starts PSService, and the watchdog alarm firing while
 * the service runs only schedules a new watchdog.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PSBootReceiverTest extends PushTestBase {
	@Test
	public void bootStartsTheServiceWhenNoneRuns() {
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// sendBroadcast only queues the intent. Idling the main looper delivers it.
		host.deliverBroadcasts();
		Intent started = shadowOf(host.app).getNextStartedService();
		assertEquals(PSService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void watchdogReArmsItselfWhileTheServiceRuns() throws Exception {
		startService();
		ScheduledAlarm watchdog = alarmFor(PSBootReceiver.class);
		host.fire(watchdog);
		// host.fire releases the spent PendingIntent, so a new alarm object shows the watchdog was
		// scheduled again. Since the service's process is listed as running, the receiver does not
		// ask for another start.
		assertNotSame(watchdog, alarmFor(PSBootReceiver.class));
		assertEquals(1, shadowOf(host.alarms).getScheduledAlarms().size());
		assertNull(shadowOf(host.app).getNextStartedService());
	}
}
