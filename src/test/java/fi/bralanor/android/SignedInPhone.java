package fi.bralanor.android;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import cloudserver.CloudServer;
import fi.bralanor.android.dao.sql.SqlProfileDao;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.services.ConnectivityTask;
import fi.bralanor.android.services.EyeFiMediaService;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.api.EyeFiUserCredential;
import fi.bralanor.api.json.JsonEyeFiService;
import fi.bralanor.api.services.http.EyeFiHTTPInput;
import fi.bralanor.api.util.EyeFiApiConstants;
import fi.bralanor.commons.EyeFiDigestUtils;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import mediastore.MediaStoreProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * A test rule: the phone signed in to an account of the cloud replacement, which listens on port 80
 * where the app's connectivity ping goes, with the phone's device on the account and the media store set up.
 */
public class SignedInPhone extends ExternalResource {
    public static final String LOGIN = "user@example.com";
    public static final String MAC = "00-11-22-33-44-55";

    public Application app;
    public JsonEyeFiService api;
    public CloudServer server;
    private ServiceController<EyeFiMediaService> service;

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the app keeps one database open for the whole process, so an earlier test's rows are still there
        SqlServerUploadDao uploads = new SqlServerUploadDao();
        uploads.initialize(app);
        uploads.clearUploads();
        uploads.clearTracking();
        uploads.close();
        SqlProfileDao profiles = new SqlProfileDao();
        profiles.initialize(app);
        profiles.clearAll();
        profiles.close();
        for (int tries = 0; ; tries++) {
            try {
                server = CloudServer.start(80);
                break;
            } catch (BindException e) {
                // another run of the same moment holds the port
                if (tries == 60) {
                    throw e;
                }
                Thread.sleep(2000);
            }
        }
        app.getSharedPreferences("eyefi", 0).edit()
                .putString(EyeFiApiConstants.EYEFI_API_URL, "http://127.0.0.1:80/api/rest/manager/1.2/")
                .putString("password", "secret").commit();
        signedIn();
        // a new process reads the phone's MAC from the preferences again
        ReflectionHelpers.setStaticField(EyeFiAndroidUtils.class, "cachedMacAddress", null);
        api = EyeFiAndroid.allocateApiService();
        api.getUserService().createAccount(LOGIN, "secret", "");
        api.addCredential(new EyeFiUserCredential(LOGIN, "secret"), true);
        api.getDeviceService().addDevice(MAC, 3, "phone");
    }

    /** The app with the media store stand-in, signed in as the sign-in screens leave it: a login and the phone's MAC. */
    public static Application signedIn() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        app.getSharedPreferences("eyefi", 0).edit().putString("login", LOGIN).putString("storedMac", MAC).commit();
        EyeFiAndroid.updatePreferences(app);
        return app;
    }

    /** Starts the media service with the intent (or none) as the app does, on a mounted card with room; waits for its tasks. */
    public static ServiceController<EyeFiMediaService> mediaService(Intent start) throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EyeFiMediaService.delay = 0;
        ReflectionHelpers.setStaticField(ConnectivityTask.class, "lastPingMillis", 0L); // a new process pings at once
        ServiceController<EyeFiMediaService> service = Robolectric.buildService(EyeFiMediaService.class, start)
                .create().startCommand(0, 1);
        await(() -> service.get().areMediaTasksRunning());
        return service;
    }

    /** Waits until the card receiver that the media service starts listens on port 59278. */
    public static void awaitReceiver() throws Exception {
        await(() -> EyeFiAndroid.masterThread != null && EyeFiAndroid.masterThread.serverSocket != null);
    }

    /** Starts the media service and waits until it has found the server. */
    public ServiceController<EyeFiMediaService> startMediaService() throws Exception {
        service = mediaService(null);
        await(() -> ConnectivityTask.isServerAccessible());
        return service;
    }

    @Override
    protected void after() {
        if (service != null) {
            service.destroy();
        }
        CloudServer.stop();
        new ConnectivityTask(null).sendNetworkEvent(app, ConnectivityTask.INVALID_NETWORK_TYPE, false);
    }

    public long addPhoto(String name, int seed) throws Exception {
        return addPhoto(name, seed, System.currentTimeMillis() / 1000);
    }

    /** Writes a photo of random bytes under DCIM and adds it to the media store as added at that second. */
    public long addPhoto(String name, int seed, long added) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File file = new File(dir, name);
        byte[] bytes = new byte[300000];
        new Random(seed).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", name);
        values.put("_size", file.length());
        values.put("datetaken", System.currentTimeMillis());
        values.put("date_added", added);
        values.put("mime_type", "image/jpeg");
        long id = ContentUris.parseId(app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
        // the app's media manager hears of the new row and reloads a second later
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return id;
    }

    /** MD5s of the photos the account's uploads hold in full, read back through photos.download. */
    public Set<String> uploadedPhotos() throws Exception {
        Set<String> photos = new HashSet<String>();
        for (int id = 1; id < 30; id++) {
            EyeFiHTTPInput in = api.getPhotoService().download(String.valueOf(id), 0);
            if (in != null) {
                photos.add(EyeFiDigestUtils.md5Hex(in.is.readAllBytes()));
            }
        }
        return photos;
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition gives a value other than null or false,
     * for at most 40 seconds; returns the value.
     */
    public static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; ; i++) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            assertTrue("timed out", i < 800);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }
}
