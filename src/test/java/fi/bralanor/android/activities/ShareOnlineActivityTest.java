/*
 * Tests the share screen from intent to server using a signed-in phone rule that supplies the api,
 * the app and the media service. share() opens the screen and waits for the destinations: the
 * account's profiles in one list, and in the other the View gallery (-3) plus a desktop entry. The
 * first test picks a profile, the gallery and the desktop, fills the profile's sheet and checks
 * the queued upload rows. It then waits for the uploader to send them and compares MD5 digests
 * with what the server holds. The other two tests send a file that is outside the media store, and
 * check that nothing can be sent when no destination is chosen.
 */
package fi.bralanor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import fi.bralanor.android.R;
import fi.bralanor.android.SignedInPhone;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.domain.ServerUpload;
import fi.bralanor.android.domain.Upload;
import fi.bralanor.api.domain.Profile;
import fi.bralanor.commons.EyeFiDigestUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareOnlineActivityTest {

    @Rule
    public final SignedInPhone phone = new SignedInPhone();

    @Before
    public void setUp() throws Exception {
        // The media service is started before each test, because its uploader is what sends the
        // queued rows.
        phone.startMediaService();
    }

    private Uri photo(String name, int seed) throws Exception {
        // phone.addPhoto returns the media store row id, which becomes a content URI, the form the
        // gallery shares.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, phone.addPhoto(name, seed));
    }

    /**
     * Opens the share screen for the intent and waits for the account's profiles and the phone's device,
     * which offers the desktop (-2) or says how to get it (-4) below the View gallery.
     */
    private ShareOnlineActivity share(Intent intent, final int desktopEntry) throws Exception {
        final ShareOnlineActivity activity = Robolectric.buildActivity(ShareOnlineActivity.class, intent).setup().get();
        final ListView online = (ListView) activity.findViewById(R.id.selection_list);
        final ListView view = (ListView) activity.findViewById(R.id.selection_list_eyeview);
        // Waits until the profile list is shown and the second list holds exactly two entries, the
        // second one carrying the expected desktop id.
        SignedInPhone.await(() -> online.getVisibility() == View.VISIBLE && view.getAdapter().getCount() == 2
                && ((Profile) view.getItemAtPosition(1)).getId() == desktopEntry);
        return activity;
    }

    @Test
    public void sharedPhotosBecomeUploadRowsThatTheUploaderSends() throws Exception {
        // A new profile whose Tags setting is holiday, which the sheet's tags must then override.
        int profile = phone.api.getProfilesService().addProfile(1, "Web Album", new HashMap<String, String>()).getId();
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("Tags", "holiday");
        phone.api.getProfilesService().updateProfile(profile, settings);
        // Registering a desktop for the phone's MAC makes the second entry the desktop itself
        // (-2).
        phone.api.getDeviceService().setDesktop(SignedInPhone.MAC, "desktop", 7);
        ArrayList<Uri> streams = new ArrayList<Uri>(Arrays.asList(photo("IMG_0001.JPG", 1), photo("IMG_0002.JPG", 2)));
        ShareOnlineActivity activity = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams), -2);

        // the account's profile, the View gallery and the desktop are the destinations
        ListView online = (ListView) activity.findViewById(R.id.selection_list);
        // Scans for the new profile's row, because other profiles may be listed before it.
        int at = 0;
        while (((Profile) online.getItemAtPosition(at)).getId() != profile) {
            at++;
        }
        online.performItemClick(online.getChildAt(at), at, at);
        ListView view = (ListView) activity.findViewById(R.id.selection_list_eyeview);
        assertEquals(-3, ((Profile) view.getItemAtPosition(0)).getId());
        // Selects both entries of the second list, the gallery and the desktop.
        view.performItemClick(view.getChildAt(0), 0, 0);
        view.performItemClick(view.getChildAt(1), 1, 1);
        activity.findViewById(R.id.upload).performClick();
        // the profile's sheet: one of its privacy levels, and tags in place of the profile's own
        Dialog sheet = ShadowDialog.getLatestDialog();
        Spinner privacy = (Spinner) sheet.findViewById(R.id.privacy_spinner);
        // The privacy choices are searched by label, so the test does not depend on their order.
        int friends = 0;
        while (!"Friends".equals(privacy.getItemAtPosition(friends))) {
            friends++;
        }
        privacy.setSelection(friends);
        ((EditText) sheet.findViewById(R.id.tags)).setText("beach");
        sheet.findViewById(R.id.publish).performClick();
        // Publishing queues the uploads and finishes the screen.
        assertTrue(activity.isFinishing());

        SqlServerUploadDao dao = new SqlServerUploadDao();
        dao.initialize(phone.app);
        List<Upload> rows = dao.getUploads(0, 0);
        // Six rows come from two photos times three destinations.
        assertEquals(6, rows.size());
        for (Upload row : rows) {
            ServerUpload upload = (ServerUpload) row;
            assertTrue(upload.getProfileId() == profile || upload.getProfileId() == -3 || upload.getProfileId() == -2);
            // Every row carries the same flags, 2|4|8 = 14, and the sheet's values: tags beach,
            // privacy 1 for Friends and photo size 0.
            assertEquals(2 | 4 | 8, upload.getFlags());
            assertEquals("beach", upload.getShareTags());
            assertEquals(1, upload.getSharePrivacy());
            assertEquals(0, upload.getSharePhotoSize());
        }

        // the media service's uploader sends both, and the server holds the same bytes
        HashSet<String> sent = new HashSet<String>();
        // The digests are taken from the files on disk under DCIM/Camera, where the photos were
        // written.
        for (String name : new String[] {"IMG_0001.JPG", "IMG_0002.JPG"}) {
            File file = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
            sent.add(EyeFiDigestUtils.md5Hex(Files.readAllBytes(file.toPath())));
        }
        // An empty queue means the uploader has handled every row.
        SignedInPhone.await(() -> dao.getUploads(0, 0).isEmpty());
        dao.close();
        // Set equality requires the server to hold exactly these two digests.
        assertEquals(sent, phone.uploadedPhotos());
    }

    @Test
    public void aSharedFileOutsideTheMediaStoreIsSentToTheViewGallery() throws Exception {
        File file = new File(android.os.Environment.getExternalStorageDirectory(), "Download/IMG_0003.JPG");
        file.getParentFile().mkdirs();
        // 300000 bytes from the fixed seed 3 give the same content on every run, and their digest
        // identifies the photo on the server.
        byte[] bytes = new byte[300000];
        new Random(3).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        // With no desktop registered, the second entry is -4, which says how to get the desktop.
        ShareOnlineActivity activity = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)), -4);

        // the View gallery alone asks for no set name, tags or description
        ListView view = (ListView) activity.findViewById(R.id.selection_list_eyeview);
        // Only the gallery is chosen, so the upload click finishes the screen with no sheet.
        view.performItemClick(view.getChildAt(0), 0, 0);
        activity.findViewById(R.id.upload).performClick();
        assertTrue(activity.isFinishing());
        // Waits until the server holds a photo with these bytes' MD5.
        SignedInPhone.await(() -> phone.uploadedPhotos().contains(EyeFiDigestUtils.md5Hex(bytes)));
    }

    @Test
    public void shareWithNoDestinationChosenCannotBeSent() throws Exception {
        ShareOnlineActivity activity = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, photo("IMG_0001.JPG", 1)), -4);

        // A single shared photo titles the screen "1 photo".
        assertEquals("1 photo", activity.getSupportActionBar().getTitle().toString());
        // The upload button stays disabled while no destination is chosen.
        assertFalse(activity.findViewById(R.id.upload).isEnabled());
    }
}
