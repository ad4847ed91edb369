/*
 * Checks that the media service finds a camera photo newer than the saved media-store date,
 * uploads it to the default destinations, and still finds a later photo after a share has started
 * the service again. Photos are matched by the MD5 of their file bytes, which is how the phone's
 * upload record is checked.
 */
package fi.bralanor.android.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.SignedInPhone;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.commons.EyeFiDigestUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AutoUploadsTaskTest {

    @Rule
    public final SignedInPhone phone = new SignedInPhone();

    @Test
    public void newCameraPhotoIsQueuedToTheDefaultDestinationsAndUploaded() throws Exception {
        // the library as the app last saw it, and an earlier share that left the View gallery checked
        long now = System.currentTimeMillis() / 1000;
        phone.addPhoto("IMG_0001.JPG", 1, now - 7200);
        phone.addPhoto("IMG_0002.JPG", 2, now - 3600);
        // The saved date equals the second photo's time, so only photos added after it count as
        // new.
        EyeFiAndroidUtils.setSavedMediaStoreDate(now - 3600);
        phone.app.getSharedPreferences("eyefi", 0).edit()
                .putBoolean("enable_automatic_camera_uploads", true)
                .putInt("fi.bralanor.android.EYEFI_VIEW_PROFILE_DEFAULT_CHECKED", 1).commit();
        // Added with no time given, after the saved date.
        phone.addPhoto("IMG_0003.JPG", 3);

        ServiceController<EyeFiMediaService> service = phone.startMediaService();

        String md5 = md5("IMG_0003.JPG");
        SignedInPhone.await(() -> phone.uploadedPhotos().contains(md5));
        // Only the new photo is uploaded; the two older ones are not.
        assertEquals(Collections.singleton(md5), phone.uploadedPhotos());

        // a share starts the media service (BaseActivity.startUploadService); the system hands each start to it
        EyeFiAndroid.startMediaService();
        // Each queued service start is handed to the running service with start id 2, as the
        // system would pass it, until none is left.
        for (Intent start; (start = shadowOf(phone.app).getNextStartedService()) != null; ) {
            service.withIntent(start).startCommand(0, 2);
        }
        // a photo taken then is still detected and uploaded
        phone.addPhoto("IMG_0004.JPG", 4);
        String md5Taken = md5("IMG_0004.JPG");
        SignedInPhone.await(() -> phone.uploadedPhotos().contains(md5Taken));
    }

    private static String md5(String name) throws Exception {
        // The photo's file lies under DCIM/Camera on external storage.
        File taken = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        return EyeFiDigestUtils.md5Hex(Files.readAllBytes(taken.toPath()));
    }
}
