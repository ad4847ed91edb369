package fi.bralanor.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.activities.UploadActivityTest;
import fi.bralanor.android.utils.GpsInfo;

import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class EyeFiMediaServiceTest {

	private Application app;
	private ServiceController<EyeFiMediaService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		UploadActivityTest.register(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		EyeFiMediaService.delay = 5000;
	}

	@Test
	public void bootStartsTheMediaServiceWhichStartsItsTasks() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();

		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(EyeFiMediaService.class.getName(),
				app.getPackageManager().resolveService(start, 0).serviceInfo.name);
		assertEquals(30000, EyeFiMediaService.delay);
		EyeFiMediaService.delay = 0; // instead of waiting out the boot delay
		service = Robolectric.buildService(EyeFiMediaService.class, start).create().startCommand(0, 1);

		await(() -> service.get().areMediaTasksRunning());
		new Socket("127.0.0.1", 59278).close(); // the card service's receiver listens
	}

	@Test
	public void geotaggingStartsTheGpsWorkerWhichLogsThePhonesFixes() throws Exception {
		EyeFiAndroid.allowGpsTagging = true;
		app.getSharedPreferences("eyefi", 0).edit().putBoolean("gpsTagEnable", true).commit();
		EyeFiAndroid.updatePreferences(app);
		EyeFiMediaService.delay = 0;
		service = Robolectric.buildService(EyeFiMediaService.class).create().startCommand(0, 1);
		await(() -> EyeFiAndroid.getGpsLogger() != null);

		long now = System.currentTimeMillis();
		LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(fix(now - 1800000, 60.10));
		shadowOf(locations).simulateLocation(fix(now, 60.20));
		EyeFiAndroid eyefi = (EyeFiAndroid) app;
		await(() -> eyefi.getGpsTagging(now - 60000) != null && eyefi.getGpsTagging(now - 60000).lat > 60.15);

		GpsInfo early = eyefi.getGpsTagging(now - 1700000);
		assertEquals(60.10, early.lat, 1e-9);
		await(() -> service.get().areMediaTasksRunning());
	}

	@Test
	public void lowBatteryStopsTheTasksAndANormalBatteryStartsThemAgain() throws Exception {
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
		EyeFiMediaService.delay = 0;
		service = Robolectric.buildService(EyeFiMediaService.class).create().startCommand(0, 1);
		await(() -> service.get().areMediaTasksRunning());

		app.sendBroadcast(battery(5));
		await(() -> !service.get().areMediaTasksRunning());
		assertNotNull(notifications.getNotification(800));

		app.sendBroadcast(battery(80));
		await(() -> service.get().areMediaTasksRunning());
		assertNull(notifications.getNotification(800));
	}

	private static Intent battery(int level) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
				.putExtra(BatteryManager.EXTRA_PRESENT, true);
	}

	private static Location fix(long time, double lat) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setTime(time);
		location.setElapsedRealtimeNanos(time * 1000000);
		location.setLatitude(lat);
		location.setLongitude(24.9);
		location.setAccuracy(10);
		return location;
	}

	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.call());
	}
}
