package fi.bralanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;

import fi.bralanor.android.activities.UploadActivity;
import fi.bralanor.android.activities.ViewImageActivity;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.dao.sql.SqlDeviceUploadDao;
import fi.bralanor.android.dao.sql.SqlGPSDao;
import fi.bralanor.android.domain.EyeFiStorage;
import fi.bralanor.android.domain.MediaCache;
import fi.bralanor.android.domain.MediaItem;
import fi.bralanor.android.services.EyeFiMediaService;
import fi.bralanor.android.utils.MimeType;
import fi.bralanor.android.widget.EyeFiAppWidgetUpdateService;
import fi.bralanor.api.domain.Device;
import fi.bralanor.card.EyeFiCardUpload;
import fi.bralanor.card.sender.EyeFiCardSimulator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The card simulator, as a card paired with its upload key, sends photos to the receiver that the media service
 * starts on port 59278.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardReceiveTest {
	static final String MAC = "00-18-56-2a-3b-4c";
	static final String KEY = "00112233445566778899aabbccddeeff";

	private Application app;
	private ServiceController<EyeFiAppWidgetUpdateService> widget;
	private ServiceController<EyeFiMediaService> media;

	@Before
	public void startTheReceiver() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// a location provider, geotagging on and a fix in the phone's GPS log
		EyeFiAndroid.allowGpsTagging = true;
		app.getSharedPreferences("eyefi", 0).edit().putBoolean("gpsTagEnable", true).commit();
		SignedInPhone.signedIn();
		SqlGPSDao gps = new SqlGPSDao();
		gps.initialize(app);
		gps.addEntry(System.currentTimeMillis(), 60.17, 24.94, 10, 20, 1);
		gps.close();
		// the card as pairing stores it, with the upload key that devices.setDesktop gave
		Device card = new Device();
		card.setMac(MAC);
		card.setUploadKey(KEY);
		card.setDownsyncKey(KEY);
		SqlDeviceDao devices = new SqlDeviceDao();
		devices.initialize(app);
		devices.insertOrUpdate(card);
		devices.close();

		// the app keeps one database open for the whole process, so an earlier test's transfers are still there
		SqlDeviceUploadDao uploads = new SqlDeviceUploadDao();
		uploads.initialize(app);
		for (String signature : uploads.getUploads().keySet()) {
			uploads.deleteUpload(signature);
		}
		uploads.close();

		widget = Robolectric.buildService(EyeFiAppWidgetUpdateService.class).create().startCommand(0, 1);
		media = SignedInPhone.mediaService(null);
		SignedInPhone.awaitReceiver();
	}

	@After
	public void stopTheReceiver() {
		media.destroy();
	}

	@Test
	public void pairedCardSendsTwoPhotos() throws Exception {
		for (String name : new String[] { "IMG_0001.JPG", "IMG_0002.JPG" }) {
			assertTrue(EyeFiCardSimulator.upload(photo(name), MAC, KEY, "127.0.0.1", 4).isComplete());
		}
		ShadowLooper.idleMainLooper();

		// each photo is in the media folder with its media store row (geotagged from the GPS log) and thumbnail
		Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_data", "latitude", "longitude", "_id" }, null, null, "_data");
		assertEquals(2, rows.getCount());
		for (int i = 1; rows.moveToNext(); i++) {
			File file = new File(rows.getString(0));
			assertEquals(new File(new EyeFiStorage(app).getImageDir(), "IMG_000" + i + ".JPG"), file);
			assertTrue(file.exists());
			assertEquals(60.17, rows.getDouble(1), 1e-9);
			assertEquals(24.94, rows.getDouble(2), 1e-9);
			assertTrue(new MediaCache(app).imageExists(MimeType.encodeFileId(rows.getLong(3), '\u0001')));
		}
		// and its deviceUploads row, complete
		SqlDeviceUploadDao uploads = new SqlDeviceUploadDao();
		uploads.initialize(app);
		Map<String, EyeFiCardUpload> stored = uploads.getUploads();
		uploads.close();
		assertEquals(2, stored.size());
		for (EyeFiCardUpload upload : stored.values()) {
			assertTrue(upload.isComplete());
			assertEquals(MAC, upload.getMac());
		}

		// start, body, progress and finish of each went out
		StringBuilder statuses = new StringBuilder();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			int status = intent.getIntExtra("fi.bralanor.android.STATUS_CODE_ID", -1);
			if (intent.getAction().equals("fi.bralanor.android.RECEIVER_SERVICE_STATUS") && status >= 2
					&& status <= 5) {
				statuses.append(status);
			}
		}
		assertTrue(statuses.toString(), statuses.toString().matches("234+5234+5"));
		// the card transfer notification, which showed the progress, ends as completed
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(1, notifications.size());
		Notification done = notifications.getNotification(EyeFiAndroid.cardNotifyMgr.getNextRxUploadNotifyId());
		assertEquals(0, done.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals("IMG_0002.JPG", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// the widget counts both
		assertEquals(2, widget.get().getUploadsIn());
	}

	@Test
	public void cardWithAnotherKeyIsRefused() throws Exception {
		assertFalse(EyeFiCardSimulator.upload(photo("IMG_0001.JPG"), MAC, "ffeeddccbbaa99887766554433221100",
				"127.0.0.1", 4).isComplete());
		// a card the phone holds no key for, met on its own Wi-Fi, is told access is denied
		WifiInfo cardWifi = ShadowWifiInfo.newInstance();
		shadowOf(cardWifi).setBSSID("00:18:56:5d:6e:7f");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(cardWifi);
		assertFalse(EyeFiCardSimulator.upload(photo("IMG_0002.JPG"), "00-18-56-5d-6e-7f", KEY, "127.0.0.1", 4)
				.isComplete());
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.accessDeniedInvalidKeyDetails), ShadowToast.getTextOfLatestToast());

		// nothing is stored
		assertEquals(0, app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,
				null, null).getCount());
		SqlDeviceUploadDao uploads = new SqlDeviceUploadDao();
		uploads.initialize(app);
		assertEquals(0, uploads.getUploads().size());
		uploads.close();
		assertEquals(0, new File(new EyeFiStorage(app).getImageDir()).listFiles(File::isFile).length);
	}

	@Test
	public void tradeShowModeOpensAReceivedVideoInTheViewer() throws Exception {
		app.getSharedPreferences("eyefi", 0).edit().putBoolean("enable_trade_show_mode", true).commit();
		EyeFiAndroid.updatePreferences(app);
		UploadActivity home = Robolectric.buildActivity(UploadActivity.class).setup().get();
		File video = new File(app.getCacheDir(), "MVI_0001.MP4");
		Files.write(video.toPath(), new byte[40000]);

		assertTrue(EyeFiCardSimulator.upload(video.getPath(), MAC, KEY, "127.0.0.1", 4).isComplete());
		Intent viewer = SignedInPhone.await(() -> shadowOf(home).getNextStartedActivity());
		assertEquals(ViewImageActivity.class.getName(), viewer.getComponent().getClassName());
		MediaItem shown = EyeFiAndroid.getMediaManager().getFullMediaItem(viewer.getIntExtra("position", -1));
		assertEquals(new File(new EyeFiStorage(app).getVideoDir(), "MVI_0001.MP4").getPath(), shown.path);
	}

	private String photo(String name) throws Exception {
		File file = new File(app.getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}
}
