/*
 * A single test walks through adding an online service profile. AddProfileActivity is opened for
 * media type 1 and lists services; picking one finishes it and starts WebAuthActivity with a
 * "webAuthUrl" extra. The test stands in for the submitted sign-in form by reporting a finished
 * page whose URL carries the user name and a done flag. It then accepts the default-profile
 * question and checks the result both on the server and in the phone's SQL profile store. Loading
 * and saving happen off the test thread, so each step polls with SignedInPhone.await.
 */
package fi.bralanor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import fi.bralanor.android.R;
import fi.bralanor.android.SignedInPhone;
import fi.bralanor.android.dao.sql.SqlProfileDao;
import fi.bralanor.api.domain.Profile;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddProfileActivityTest {

    /**
     * The rule supplies a signed-in app and its API client to each test, through phone.app and
     * phone.api.
     */
    @Rule
    public final SignedInPhone phone = new SignedInPhone();

    @Test
    public void servicePickedAndSignedInBecomesThePhonesDefaultProfile() throws Exception {
        // the share screen's "add" row asks for a service for its photos
        final AddProfileActivity add = Robolectric.buildActivity(AddProfileActivity.class,
                new Intent(phone.app, AddProfileActivity.class).putExtra("mediaType", 1)).setup().get();
        final ListView services = (ListView) add.findViewById(R.id.serviceList);
        // The list fills in asynchronously; the test waits until the adapter is set and exactly
        // one service row is shown.
        SignedInPhone.await(() -> services.getAdapter() != null && services.getChildCount() == 1);
        services.performItemClick(services.getChildAt(0), 0, 0);
        // Picking the service finishes this screen after it has started the next one, which is
        // read below.
        SignedInPhone.await(() -> add.isFinishing());

        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(WebAuthActivity.class.getName(), next.getComponent().getClassName());
        WebAuthActivity auth = Robolectric.buildActivity(WebAuthActivity.class, next).setup().get();
        WebView web = (WebView) auth.findViewById(R.id.webview);
        String url = next.getStringExtra("webAuthUrl");
        // The WebView must load exactly the URL passed in the extra.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // the service's sign-in form, submitted, ends at the callback page
        shadowOf(web).getWebViewClient().onPageFinished(web, url + "&Username=ann&eyefiwebauthdone=1");
        // asks whether the new profile becomes the default for the phone's photos
        SignedInPhone.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The wait above skips past progress dialogs, so the positive button pressed here belongs
        // to the question dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInPhone.await(() -> auth.isFinishing());

        // The server lists one profile for the phone's MAC, and its user name is the one carried
        // in the callback URL.
        List<Profile> onPhone = phone.api.getProfilesService().getProfiles(SignedInPhone.MAC);
        assertEquals(1, onPhone.size());
        assertEquals("ann", onPhone.get(0).getUserName());
        SqlProfileDao profiles = new SqlProfileDao();
        profiles.initialize(phone.app);
        // The local store's first selected profile must be the same one, which makes it the
        // phone's default.
        assertEquals(onPhone.get(0).getId(), profiles.getSelectedProfiles().get(0).getId());
        profiles.close();
    }
}
