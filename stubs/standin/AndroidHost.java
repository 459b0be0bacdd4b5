/*
 * Stand-in for the parts of Android that Robolectric, the host here, leaves to the caller: starting the
 * services the app asks for (onCreate, then onStartCommand, in the process the manifest names, which then
 * shows among ActivityManager's running services), firing alarms, and delivering broadcasts.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

public final class AndroidHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
	private final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
	private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId = 0;

	/** Starts each service the app asked for; a running one gets onStartCommand again, as on Android. Returns the last. */
	public Service startRequestedServices() throws Exception {
		Service last = null;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			ServiceController<? extends Service> controller = services.get(component);
			if (controller == null) {
				controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
				services.put(component, controller);
				// Only service and process are set here. Android's getRunningServices also fills
				// pid, uid, started and the other fields.
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = component;
				info.process = app.getPackageManager().getServiceInfo(component, PackageManager.GET_META_DATA).processName;
				running.add(info);
				shadowOf(activities).setServices(new ArrayList<>(running));
			}
			controller.withIntent(intent).startCommand(0, ++startId);
			last = controller.get();
		}
		return last;
	}

	/** Destroys each running service, as when its process ends. */
	public void stopServices() {
		for (ServiceController<? extends Service> controller : services.values())
			controller.destroy();
		services.clear();
		running.clear();
		shadowOf(activities).setServices(new ArrayList<>());
	}

	/** Fires an alarm as AlarmManager does when its time comes, and delivers its broadcast. Android then lets go
	 *  of a PendingIntent that no alarm holds, so that a later equal one is made anew; Robolectric keeps each one. */
	public void fire(ScheduledAlarm alarm) {
		shadowOf(alarms).fireAlarm(alarm);
		deliverBroadcasts();
		for (ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms())
			if (scheduled.operation.equals(alarm.operation))
				return;
		alarm.operation.cancel();
	}

	/** Sets the device's time zone so that its clock now shows the given hour. */
	public void setLocalHour(int hour) {
		int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 12, 24) - 12;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}

	public void deliverBroadcasts() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers broadcasts until the condition holds, for at most 5 seconds, while the app's threads work. */
	public void deliverUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			deliverBroadcasts();
		}
	}
}
