package fi.bralanor.android.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

import fi.bralanor.android.SignedInPhone;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.dao.sql.SqlDeviceUploadDao;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.domain.MediaCache;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.MimeType;
import fi.bralanor.api.domain.Device;
import fi.bralanor.commons.EyeFiDigestUtils;

import cloudserver.CloudServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The media service's server check and the downsync of a paired card's files from the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class DownsyncTaskTest {

    private static final String CARD = "00-18-56-12-34-56";
    private static final String STATUS = "fi.bralanor.android.events.EyeFiServerStatus";
    private static final String DOWNSYNC = "fi.bralanor.android.DOWNSYNC_SERVICE_STATUS";

    @Rule
    public SignedInPhone phone = new SignedInPhone();

    /** Pairs the card to this phone on the server, as the card screens do, and stores it with the given key. */
    private void pairCard(String downsyncKey) {
        String code = phone.server.addCard(CARD);
        phone.api.getDeviceService().addDevice(code);
        String key = phone.api.getDeviceService().setDesktop(CARD, Build.MODEL, 7).getDownsyncKey();
        Device card = new Device();
        card.setMac(CARD);
        card.setType(1);
        card.setDownsyncKey(downsyncKey != null ? downsyncKey : key);
        SqlDeviceDao dao = new SqlDeviceDao();
        dao.initialize(phone.app);
        dao.insertOrUpdate(card);
        dao.close();
    }

    /** Runs the main looper, each round moving its clock on by the given seconds (periodic ticks come every 30). */
    private static void await(int seconds, java.util.function.BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean()) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        }
    }

    private int broadcasts(String action) {
        int n = 0;
        for (Intent intent : shadowOf(phone.app).getBroadcastIntents()) {
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    private Intent lastStatus() {
        Intent last = null;
        for (Intent intent : shadowOf(phone.app).getBroadcastIntents()) {
            last = STATUS.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    @Test(timeout = 120000)
    public void serverDownIsReportedAndTheDownsyncWaitsUntilItAnswers() throws Exception {
        phone.startMediaService();
        CloudServer.stop();
        ReflectionHelpers.setStaticField(ConnectivityTask.class, "lastPingMillis", 0L);   // past the pings' 10 s spacing

        // as the app asks when a call finds the server unusable: five rounds of pings fail, then the task says so
        ConnectivityTask.requestConnectivityCheck(phone.app);
        await(0, () -> !lastStatus().getBooleanExtra("fi.bralanor.android.EYEFI_CONNECTED", true));
        int polls = broadcasts(DOWNSYNC);
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertFalse(ConnectivityTask.isServerAccessible());
        assertEquals(polls, broadcasts(DOWNSYNC));

        // a periodic recheck finds it back, and the downsync polls again
        CloudServer.start(80);
        await(30, () -> lastStatus().getBooleanExtra("fi.bralanor.android.EYEFI_CONNECTED", false));
        await(30, () -> broadcasts(DOWNSYNC) > polls);
    }

    @Test(timeout = 60000)
    public void pairedCardsFilesAreDownloadedStoredAndRelayed() throws Exception {
        pairCard(null);
        byte[] first = "first photo".getBytes(), second = "second photo".getBytes();
        phone.server.addCardFile(CARD, "IMG_0001.JPG", first);
        phone.server.addCardFile(CARD, "IMG_0002.JPG", second);
        // the phone's own transfer mode sends photos on to a desktop, so downsynced photos are relayed there
        phone.api.getDeviceService().setDesktop(SignedInPhone.MAC, "desktop", 7);
        SqlServerUploadDao relays = new SqlServerUploadDao();
        relays.initialize(phone.app);

        phone.startMediaService();
        await(1, () -> relays.getQueuedFiles().size() == 2);

        File dir = new File(EyeFiMediaInfo.getOutputFilePath(EyeFiMediaInfo.MEDIA_TYPE_JPEG, 0));
        assertArrayEquals(first, Files.readAllBytes(new File(dir, "IMG_0001.JPG").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(dir, "IMG_0002.JPG").toPath()));
        Cursor rows = phone.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        assertEquals(2, rows.getCount());
        while (rows.moveToNext()) {   // each with its gallery thumbnail in the media cache, and relayed
            long file = MimeType.encodeFileId(rows.getLong(rows.getColumnIndex("_id")), '\u0001');
            assertTrue(new MediaCache(phone.app).imageExists(file));
            assertTrue(relays.getQueuedFiles().contains(file));
            assertTrue(rows.getString(rows.getColumnIndex("_display_name")).matches("IMG_000[12]\\.JPG"));
        }
        rows.close();
        SqlDeviceUploadDao uploads = new SqlDeviceUploadDao();
        uploads.initialize(phone.app);
        assertEquals(CARD, uploads.getUpload(EyeFiDigestUtils.md5Hex(first)).getMac());
        assertEquals(CARD, uploads.getUpload(EyeFiDigestUtils.md5Hex(second)).getMac());
        assertEquals("IMG_0001.JPG", uploads.getUpload(EyeFiDigestUtils.md5Hex(first)).getFileName());
        // marked downsynced: nothing waits for the card any more
        assertFalse(phone.api.getDeviceService().getSettings(CARD).downsyncPending);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(601));
    }

    @Test(timeout = 60000)
    public void invalidDownsyncKeyPostsTheNoticeAndRemovesTheCard() throws Exception {
        pairCard("0123456789abcdef0123456789abcdef");

        phone.startMediaService();
        NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(1, () -> shadowOf(nm).getNotification(902) != null);

        SqlDeviceDao dao = new SqlDeviceDao();
        dao.initialize(phone.app);
        assertNull(dao.getDevice(CARD));
    }
}
