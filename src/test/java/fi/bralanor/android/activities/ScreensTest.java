/*
 * Opens every activity the manifest declares. Each class is loaded by name, given the extras its
 * callers supply through addExtras, and built through setup. The main looper is then drained so
 * posted work runs too, and any throwable is rethrown with the screen's name. A JPEG photo is
 * added first, so screens that read the media store find a row and the share intent has a real
 * URI.
 */
package fi.bralanor.android.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.MediaStore;

import fi.bralanor.android.RxUploadInfo;
import fi.bralanor.android.SignedInPhone;
import fi.bralanor.android.domain.ShareDetails;
import fi.bralanor.api.domain.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** The extras that the screen's callers hand it. */
    private static void addExtras(String screen, Intent intent, long photoId) {
        // One card device serves every branch that needs one. The branches match on the simple
        // class name, and a screen with no branch gets a bare intent.
        Device device = new Device();
        device.setName("Card");
        device.setMac("0018560a0b0c");
        device.setBrand("EYEFI");
        device.setType(1);
        if (screen.equals("UploadActivity")) {            // DailyView: one month
            // A start date of 0 through the current time spans every photo taken so far, including
            // the one this test adds.
            intent.putExtra("startDate", 0L).putExtra("endDate", System.currentTimeMillis());
        } else if (screen.equals("AboutApplication")) {   // BaseMediaViewActivity
            intent.putExtra("sign_in_mode", 2);
        } else if (screen.equals("RecoverPasswordActivity") || screen.equals("ViewSetupActivity")) {
            intent.putExtra("fi.bralanor.android.RECOVER_PASSWORD_INITIAL_VALUE", "user@example.com");
        } else if (screen.equals("RegistrationActivity")) {   // CreateAccountActivity
            intent.putExtra("mobileFirstActivation", true);
        } else if (screen.equals("DevicesActivity")) {        // CardListSettingsActivity
            intent.putExtra("fi.bralanor.android.SELECTED_DEVICE", device);
        } else if (screen.equals("AdditionalSettingsPreferenceScreen")) {   // DevicesActivity
            intent.putExtra("cardName", device);
        } else if (screen.equals("ShowSettingsActivity")) {   // AdditionalSettingsPreferenceScreen
            intent.putExtra("cardName", device).putExtra("settings", 1);
        } else if (screen.equals("WifiActivity")) {           // WifiListActivity
            // The passphrase and BSSID are empty; only the access point name carries a value.
            intent.putExtra("apname", "Eye-Fi Card ").putExtra("passphrase", "").putExtra("bssid", "");
        } else if (screen.equals("ShareLinkActivity")) {      // ShareOptionsActivity
            intent.putParcelableArrayListExtra("fi.bralanor.android.SHARE_DETAILS_PARCEL", new ArrayList<ShareDetails>());
        } else if (screen.equals("ShareOnlineActivity")) {    // the share popup of the gallery
            // A send intent whose stream is the content URI of the photo added by the test, built
            // as the gallery's share popup builds it.
            intent.setAction(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM,
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoId));
        } else if (screen.equals("AddProfileActivity")) {     // ShareOnlineActivity
            intent.putExtra("mediaType", 1);
        } else if (screen.equals("WebAuthActivity")) {        // AddProfileActivity
            intent.putExtra("mediaType", 1).putExtra("serviceName", "Web Album").putExtra("serviceId", 1)
                    .putExtra("webAuthUrl", "https://photos.example/webauth").putExtra("mac", "0018560a0b0c");
        } else if (screen.equals("ViewImageActivity") || screen.equals("ViewImage")) {   // the gallery
            intent.putExtra("position", 0).putExtra("count", 1);
        } else if (screen.equals("StatusView")) {             // the transfer notifications
            RxUploadInfo info = new RxUploadInfo();
            info.setFileName("IMG_0001.JPG");
            intent.putExtra("fi.bralanor.android.UPLOAD_INFO_ID", info);
        }
    }

    @Test
    public void everyDeclaredScreenOpens() throws Exception {
        Application app = SignedInPhone.signedIn();
        // Reuses UploadActivityTest.addPhoto, which writes a 320×240 JPEG under DCIM/Camera,
        // inserts its media store row and returns the row id.
        long photoId = UploadActivityTest.addPhoto(app, "IMG_0001.JPG", Color.GREEN);
        // Lets the media observers handle the insert before any screen opens.
        ShadowLooper.idleMainLooper();

        // GET_ACTIVITIES fills the activities array from the manifest, with one ActivityInfo per
        // declared screen.
        ActivityInfo[] screens = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Guards against an empty or short list letting the loop pass without opening anything.
        assertTrue(screens.length > 30);
        for (ActivityInfo screen : screens) {
            // asSubclass throws ClassCastException for a declared class that is not an Activity.
            // That happens outside the try, so it fails the test directly.
            Class<? extends Activity> type = Class.forName(screen.name).asSubclass(Activity.class);
            Intent intent = new Intent(app, type);
            addExtras(type.getSimpleName(), intent, photoId);
            try {
                // setup runs create, start, postCreate, resume and visible. Idling afterwards
                // pulls failures in posted work into the same try.
                Robolectric.buildActivity(type, intent).setup();
                ShadowLooper.idleMainLooper();
            } catch (Throwable e) {
                // Wrapping the throwable names the screen that failed and keeps the original
                // cause.
                throw new AssertionError(type.getSimpleName() + " cannot open", e);
            }
        }
    }
}
