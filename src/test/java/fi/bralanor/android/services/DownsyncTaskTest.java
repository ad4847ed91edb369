package fi.bralanor.android.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.dao.sql.SqlDeviceUploadDao;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.domain.MediaCache;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.MimeType;
import fi.bralanor.api.EyeFiUserCredential;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.json.JsonEyeFiService;

import cloudserver.CloudServer;
import mediastore.MediaStoreProvider;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The media service's connectivity check and downsync, against the replacement server on port 80, where the
 * run's hosts file points the ping host.
 */
@RunWith(RobolectricTestRunner.class)
public class DownsyncTaskTest {

    private static final String CARD = "00-18-56-12-34-56";
    private static final String STATUS = "fi.bralanor.android.events.EyeFiServerStatus";

    private Application app;
    private CloudServer server;
    private JsonEyeFiService client;
    private ServiceController<EyeFiMediaService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        EyeFiMediaService.delay = 0;
        // signed in, as the sign-in screens leave the phone; the phone's last known transfer mode sends photos on
        // to the desktop, so downsynced photos are relayed
        app.getSharedPreferences("eyefi", 0).edit()
                .putString("api_url", "http://127.0.0.1/api/rest/manager/1.2/")
                .putString("login", "user@example.com").putString("password", "secret1")
                .putString("storedMac", "00-18-56-0d-0e-0f")
                .putInt("fi.bralanor.android.cached_transfer_mode", 0x222).commit();
        EyeFiAndroid.updatePreferences(app);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        EyeFiAndroid.setMasterThread(null);
        CloudServer.stop();
    }

    /** The account on the server, with the card paired to this phone; the card is stored with the given key. */
    private void pairCard(String downsyncKey) throws Exception {
        server = CloudServer.start(80);
        String code = server.addCard(CARD);
        client = EyeFiAndroid.allocateApiService();
        client.getUserService().addUser("user@example.com", "secret1");
        client.addCredential(new EyeFiUserCredential("user@example.com", "secret1"), true);
        client.getDeviceService().addDevice(code);
        String key = client.getDeviceService().setDesktop(CARD, Build.MODEL, 7).getDownsyncKey();
        Device card = new Device();
        card.setMac(CARD);
        card.setType(1);
        card.setName("Card");
        card.setDownsyncKey(downsyncKey != null ? downsyncKey : key);
        SqlDeviceDao dao = new SqlDeviceDao();
        dao.initialize(app);
        dao.insertOrUpdate(card);
        dao.close();
    }

    /** The system starting the app's media service, as EyeFiAndroid asks it to. */
    private void startApp() {
        EyeFiAndroid.startMediaService();
        service = Robolectric.buildService(EyeFiMediaService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /** Runs the main looper, each round moving its clock by the given seconds (periodic ticks come every 30). */
    private static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean()) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        }
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test(timeout = 120000)
    public void serverDownIsReportedAndTheTasksWaitUntilItAnswers() throws Exception {
        startApp();

        // five ping rounds fail, then the task says so
        await(0, () -> lastBroadcast(STATUS) != null);
        assertFalse(lastBroadcast(STATUS).getBooleanExtra("fi.bralanor.android.EYEFI_CONNECTED", true));
        assertEquals(ConnectivityManager.TYPE_WIFI, lastBroadcast(STATUS).getIntExtra("fi.bralanor.android.EYEFI_CONNECT_TYPE", -1));
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertFalse(ConnectivityTask.isServerAccessible());
        assertNull(lastBroadcast("fi.bralanor.android.DOWNSYNC_SERVICE_STATUS"));

        // the periodic recheck finds it back and the downsync starts polling
        server = CloudServer.start(80);
        await(30, () -> lastBroadcast(STATUS).getBooleanExtra("fi.bralanor.android.EYEFI_CONNECTED", false));
        await(30, () -> lastBroadcast("fi.bralanor.android.DOWNSYNC_SERVICE_STATUS") != null);
    }

    @Test(timeout = 60000)
    public void pairedCardsFilesAreDownloadedStoredAndRelayed() throws Exception {
        pairCard(null);
        byte[] first = "first photo".getBytes(), second = "second photo".getBytes();
        server.addCardFile(CARD, "IMG_0001.JPG", first);
        server.addCardFile(CARD, "IMG_0002.JPG", second);
        SqlServerUploadDao relays = new SqlServerUploadDao();
        relays.initialize(app);

        startApp();
        await(30, () -> count(relays.getAllUploadFileListEntries()) == 2);

        File dir = new File(EyeFiMediaInfo.getOutputFilePath(EyeFiMediaInfo.MEDIA_TYPE_JPEG, 0));
        assertArrayEquals(first, Files.readAllBytes(new File(dir, "IMG_0001.JPG").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(dir, "IMG_0002.JPG").toPath()));
        Cursor rows = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(2, rows.getCount());
        while (rows.moveToNext()) {   // each with its gallery thumbnail in the media cache
            assertTrue(new MediaCache(app).imageExists(MimeType.encodeFileId(rows.getLong(rows.getColumnIndex("_id")), '\u0001')));
        }
        rows.close();
        SqlDeviceUploadDao uploads = new SqlDeviceUploadDao();
        uploads.initialize(app);
        assertEquals(2, uploads.getUploads().size());
        // marked downsynced: nothing is pending for the card any more
        assertFalse(client.getDeviceService().getSettings(CARD).downsyncPending);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(601));
    }

    @Test(timeout = 60000)
    public void invalidDownsyncKeyPostsTheNoticeAndRemovesTheCard() throws Exception {
        pairCard("0123456789abcdef0123456789abcdef");

        startApp();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(30, () -> shadowOf(nm).getNotification(902) != null);

        SqlDeviceDao dao = new SqlDeviceDao();
        dao.initialize(app);
        assertNull(dao.getDevice(CARD));
        assertTrue(dao.getDevices().isEmpty());
    }
}
