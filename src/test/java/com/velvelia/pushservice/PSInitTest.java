/*
 * Checks PSInit. PSStart stores its UID, default title and icon in default preferences, registers
 * with the registrar, and starts PSService. A stored UID is kept or replaced according to its
 * length, and PSStartService requests no start while the service's process runs.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PSInitTest extends PushTestBase {
	/**
	 * The same default preferences that PSStart writes to.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

	@Test
	public void startRegistersTheDeviceAndStartsTheService() throws Exception {
		servers("YOUR_SECRET_KEY");
		String uid = PSInit.PSStart(host.app, "small_icon_notify", "Lornevan", "");
		// Neither a stored nor a given UID, so a new 128-character UID is expected.
		assertEquals(128, uid.length());
		assertEquals(uid, prefs.getString("UID", null));
		assertEquals("Lornevan", prefs.getString("blank_title", null));
		assertEquals("small_icon_notify", prefs.getString("s_app_icon", null));
		Map<String, String> registration = servers.registrations.poll(10, TimeUnit.SECONDS);
		assertEquals(uid, registration.get("psuid"));
		assertEquals("com.lornevan.general", registration.get("packagename"));
		// Whole hours by integer division. For example, +05:30 is 19800000 ms, and 19800000 /
		// 3600000 = 5.
		assertEquals("" + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000, registration.get("timeoffset"));
		// The date is today's local date followed by hh:mm:ss.
		assertTrue(registration.get("date").matches(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(PSService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aLongUidIsKeptAndAShortOneReplaced() throws Exception {
		servers("YOUR_SECRET_KEY");
		// A stored 40-character UID survives both an empty and a one-character given UID. A given
		// 30-character UID replaces it and is stored.
		String stored = "S".repeat(40), given = "G".repeat(30);
		prefs.edit().putString("UID", stored).commit();
		assertEquals(stored, PSInit.PSStart(host.app, "small_icon_notify", "T", ""));
		assertEquals(stored, PSInit.PSStart(host.app, "small_icon_notify", "T", "x"));
		assertEquals(given, PSInit.PSStart(host.app, "small_icon_notify", "T", given));
		assertEquals(given, prefs.getString("UID", null));
		// A stored 29-character UID is not kept, and a new 128-character UID replaces it. The cut
		// therefore lies between 29 and 30 characters.
		prefs.edit().putString("UID", "S".repeat(29)).commit();
		String fresh = PSInit.PSStart(host.app, "small_icon_notify", "T", "");
		assertEquals(128, fresh.length());
		assertNotEquals("S".repeat(29), fresh);
		assertEquals(fresh, prefs.getString("UID", null));
	}

	@Test
	public void serviceIsNotStartedAgainWhileItsProcessRuns() throws Exception {
		startService();
		// startService listed the service as running in its manifest process, so no start request
		// is expected.
		PSInit.PSStartService(host.app);
		assertNull(shadowOf(host.app).getNextStartedService());
	}
}
