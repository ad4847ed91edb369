/*
 * Drives the media service through a boot broadcast, the Settings geotagging switch, battery
 * broadcasts and a local cloud server, then checks the tasks, the GPS worker, the notifications
 * and the card port that it starts or stops. Each test signs the phone in with SignedInPhone
 * before it starts the service, and keeps the controller in the service field so that tearDown can
 * destroy it. The tests share static state: EyeFiMediaService.delay, EyeFiAndroid.masterThread and
 * the card port 59278 on loopback. That is why teardown restores the delay, and why a test that
 * has already destroyed its service sets the field to null.
 */
package fi.bralanor.android.services;

import static fi.bralanor.android.SignedInPhone.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.activities.SettingsActivity;
import fi.bralanor.android.dao.sql.SqlFirmwareDao;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.android.utils.GpsInfo;
import fi.bralanor.api.domain.Device;

import cloudserver.CloudServer;

import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import fi.bralanor.android.HttpClientTestRunner;
import fi.bralanor.android.SignedInPhone;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(HttpClientTestRunner.class)
public class EyeFiMediaServiceTest {

	private Application app;
	/**
	 * Holds the controller of the service that the running test started; tearDown destroys it
	 * unless the test already did so and set this to null.
	 */
	private ServiceController<EyeFiMediaService> service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		// The boot test expects the broadcast to set this static delay to 30000, so it is put back
		// to 5000 here or later tests would inherit the boot delay.
		EyeFiMediaService.delay = 5000;
	}

	@Test
	public void bootStartsTheMediaServiceWhichStartsItsTasks() throws Exception {
		SignedInPhone.signedIn();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();

		// A boot broadcast should only ask for a service start, so the test reads the queued
		// intent and checks that it resolves to EyeFiMediaService before running it.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(EyeFiMediaService.class.getName(),
				app.getPackageManager().resolveService(start, 0).serviceInfo.name);
		assertEquals(30000, EyeFiMediaService.delay);
		service = SignedInPhone.mediaService(start); // without waiting out the boot delay
		SignedInPhone.awaitReceiver();
		new Socket("127.0.0.1", 59278).close(); // the card service's receiver listens

		Thread receiver = EyeFiAndroid.masterThread;
		Throwable[] crash = new Throwable[1];
		// An exception thrown on the receiver thread would otherwise only end that thread; keeping
		// it in crash lets the test assert that the shutdown was clean and not a crash.
		receiver.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		service.destroy();
		service = null;
		// The join waits at most 5000 ms, so a receiver that does not stop fails the isAlive
		// assertion instead of hanging the test.
		receiver.join(5000);
		assertFalse(receiver.isAlive()); // the receiver ends with the service
		assertNull(crash[0]);
	}

	@Test
	public void geotaggingSwitchedInSettingsStartsAndStopsTheGpsWorkerWhichLogsThePhonesFixes() throws Exception {
		SignedInPhone.signedIn();
		// Geotagging also needs this static permission flag besides the Settings checkbox.
		EyeFiAndroid.allowGpsTagging = true;
		service = SignedInPhone.mediaService(null);
		geotagInSettings(true);
		await(() -> EyeFiAndroid.getGpsLogger() != null);

		long now = System.currentTimeMillis();
		LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		// Two fixes half an hour apart (1800000 ms) with latitudes 60.10 and 60.20 let the test
		// tell which logged fix answers a lookup for a given time.
		shadowOf(locations).simulateLocation(fix(now - 1800000, 60.10));
		shadowOf(locations).simulateLocation(fix(now, 60.20));
		EyeFiAndroid eyefi = (EyeFiAndroid) app;
		// Waits until a lookup one minute ago returns the newer fix (lat above 60.15), which shows
		// that the worker has logged both fixes.
		await(() -> eyefi.getGpsTagging(now - 60000) != null && eyefi.getGpsTagging(now - 60000).lat > 60.15);

		// 1700000 ms ago is 100 s after the older fix and about 28 minutes before the newer one,
		// and the assertion expects the older fix's 60.10.
		GpsInfo early = eyefi.getGpsTagging(now - 1700000);
		assertEquals(60.10, early.lat, 1e-9);

		geotagInSettings(false);
		await(() -> EyeFiAndroid.getGpsLogger() == null);
	}

	/** Switches geotagging in Settings and leaves the screen. */
	private static void geotagInSettings(boolean on) {
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		((CheckBoxPreference) settings.get().findPreference("gpsTagEnable")).setChecked(on);
		settings.pause();
	}

	@Test
	public void lowBatteryStopsTheTasksAndANormalBatteryStartsThemAgain() throws Exception {
		SignedInPhone.signedIn();
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
		service = SignedInPhone.mediaService(null);

		// Level 5 on a scale of 100 is a 5% battery, which should stop the tasks and post
		// notification 800; 80% should start them again and clear it.
		app.sendBroadcast(battery(5));
		await(() -> !service.get().areMediaTasksRunning());
		assertNotNull(notifications.getNotification(800));

		app.sendBroadcast(battery(80));
		await(() -> service.get().areMediaTasksRunning());
		assertNull(notifications.getNotification(800));

		// stopped again, the receiver takes the connection it waits for and then idles; it still ends with the service
		app.sendBroadcast(battery(5));
		await(() -> !service.get().areMediaTasksRunning());
		Thread receiver = EyeFiAndroid.masterThread;
		new Socket("127.0.0.1", 59278).close();
		// The test waits until the receiver thread is parked after taking the connection, so that
		// the destroy below is checked against an idle receiver and not one still reading.
		await(() -> receiver.getState() == Thread.State.WAITING);
		service.destroy();
		service = null;
		receiver.join(5000);
		assertFalse(receiver.isAlive());
	}

	@Test
	public void firmwareOfACodeActivatedCardIsDownloadedAndServedToTheCard() throws Exception {
		byte[] bin = new byte[50000];
		// A fixed seed gives the same firmware bytes on each run, and the download is compared
		// against them below.
		new Random(7).nextBytes(bin);
		CloudServer server = CloudServer.start(80).tls(443); // the connectivity ping host and the firmware host
		server.publishFirmware("2.1", bin);
		try {
			// as the activation code leaves the app: a local card of type 5 and no account
			Device card = new Device();
			card.setMac("00-18-56-12-34-56");
			card.setType(5);
			card.setBrand("MOBI");
			card.setUploadKey("00000000000000000000000000000000");
			EyeFiAndroidUtils.insertDevice(card);
			app.getSharedPreferences("eyefi", 0).edit().putBoolean("mobiDeviceAdded", true).commit();
			EyeFiAndroid.updatePreferences(app);
			service = SignedInPhone.mediaService(null);
			// Firmware is only fetched once the connectivity task can reach the server on port 80,
			// so the looper is not advanced before then.
			await(() -> ConnectivityTask.isServerAccessible());

			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(33)); // the periodic event
			SqlFirmwareDao firmware = new SqlFirmwareDao();
			firmware.initialize(app);
			// The download runs off the main looper, so the test polls the firmware table until a
			// row for the card appears.
			await(() -> firmware.getFirmware("00-18-56-12-34-56") != null);
			assertEquals("2.1", firmware.getFirmware("00-18-56-12-34-56").getVersion());
			firmware.close();

			// The card fetches its firmware from the app's own card port, so this request plays
			// the card and must get back the exact bytes that were published.
			HttpURLConnection get = (HttpURLConnection) new URL(
					"http://127.0.0.1:59278/api/firmware/00-18-56-12-34-56").openConnection();
			assertEquals(200, get.getResponseCode());
			assertArrayEquals(bin, get.getInputStream().readAllBytes());
		} finally {
			CloudServer.stop();
		}
	}

	/**
	 * Builds a discharging, present, healthy battery broadcast whose level is a percentage,
	 * because the scale is always 100.
	 */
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
		// Location elapsed time is in nanoseconds, so the millisecond time is multiplied by
		// 1000000 to keep both clocks of the fix in step.
		location.setElapsedRealtimeNanos(time * 1000000);
		location.setLatitude(lat);
		location.setLongitude(24.9);
		location.setAccuracy(10);
		return location;
	}
}
