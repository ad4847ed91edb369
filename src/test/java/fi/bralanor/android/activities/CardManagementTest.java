/*
 * Robolectric tests for the card management screens, each run against a local CloudServer started
 * fresh on a free port. Before each test the app's preferences point the API URL at that server,
 * the phone is signed in and an account is created on it. Helpers build the activity that was
 * started last, tap list rows, read the card's upload key from the local device table and fetch
 * the last broadcast. The tests cover pairing, unpairing and removing a card; adding one by its
 * typed code; the settings panes; and the mobile-center page, which opens with a session token.
 */
package fi.bralanor.android.activities;

import static fi.bralanor.android.SignedInPhone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cloudserver.CloudServer;
import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.SignedInPhone;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.dao.sql.SqlWifiDao;
import fi.bralanor.api.EyeFiUserCredential;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.domain.ServiceFormInput;
import fi.bralanor.api.json.JsonEyeFiService;
import fi.bralanor.api.util.EyeFiApiConstants;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The card management screens, from Settings, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CardManagementTest {

    /**
     * Card MAC used throughout; server.addCard registers it and returns the activation code, which
     * the tests then type or pass to addDevice.
     */
    static final String CARD = "00-18-56-1a-2b-3c";

    /**
     * Set in signIn before each test.
     */
    EyeFiAndroid app;
    CloudServer server;

    /** A signed-in account on the replacement server, as the sign-in screens leave it. */
    @Before
    public void signIn() throws Exception {
        // Port 0 lets the server choose a free port, which server.port() reports for the API URL.
        server = CloudServer.start(0);
        // The preferences are written before signedIn so that the app reads this URL, password and
        // account flag when it sets up.
        RuntimeEnvironment.getApplication().getSharedPreferences("eyefi", 0).edit()
                .putString(EyeFiApiConstants.EYEFI_API_URL, "http://127.0.0.1:" + server.port() + "/api/rest/manager/1.2/")
                .putString("password", "secret").putBoolean("accountCreated", true).commit();
        app = (EyeFiAndroid) SignedInPhone.signedIn();
        // Creates the account on the server with the test login; a null error means it was
        // created.
        assertNull(EyeFiAndroid.allocateApiService().getUserService()
                .createAccount(SignedInPhone.LOGIN, "secret", null).getError());
    }

    @After
    public void stopServer() {
        // Stops the server started in signIn, so the next test can start its own.
        CloudServer.stop();
    }

    static <A extends Activity> A start(Activity from, Class<A> type) {
        // Takes the next intent started by from and fails unless it targets type; each call
        // consumes one intent, so consecutive calls follow the screens in order.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static void click(ListView list, int position) {
        // Passes the row view, its position and the adapter's id, as a real tap does.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private String uploadKeyStored() {
        SqlDeviceDao dao = new SqlDeviceDao();
        dao.initialize(app);
        Device d = dao.getDevice(CARD);
        dao.close();
        return d == null ? null : d.getUploadKey();
    }

    @Test
    public void cardListPairsUnpairsAndDeletesCard() throws Exception {
        // The card is put on the account through the API before any screen opens, so the list
        // shows it.
        assertNull(app.getApiService().getDeviceService().addDevice(server.addCard(CARD)).getError());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference pairing = settings.findPreference("CardPairing");
        pairing.getOnPreferenceClickListener().onPreferenceClick(pairing);
        final CardListSettingsActivity cards = start(settings, CardListSettingsActivity.class);
        final ListView list = (ListView) cards.findViewById(R.id.itemListView);
        await(() -> list.getAdapter() != null && list.getChildCount() == 1);
        assertEquals(CARD, ((Device) list.getItemAtPosition(0)).getMac());

        // the card's page: tapping its row makes this phone its destination for the chosen media
        click(list, 0);
        DevicesActivity page = start(cards, DevicesActivity.class);
        final ListView row = (ListView) page.findViewById(R.id.itemListView);
        click(row, 0);
        // await keeps polling while the value is null; it returns once an alert dialog other than
        // a progress dialog, the media choice, is the latest dialog.
        AlertDialog media = await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        media.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls until pairing has stored a key, which must equal the sync key the server holds for
        // the card.
        String key = await(this::uploadKeyStored);
        assertEquals(app.getApiService().getDeviceService().getDevice(CARD).getSyncKey(), key);
        // Pairing announces itself with this broadcast action.
        assertEquals("fi.bralanor.android.EYEFI_PAIRED_DEVICE", lastBroadcast().getAction());

        // tapping it again unpairs it
        click(row, 0);
        await(() -> uploadKeyStored() == null);
        assertEquals("fi.bralanor.android.EYEFI_UNPAIRED_DEVICE", lastBroadcast().getAction());
        assertEquals(CARD, lastBroadcast().getStringExtra("fi.bralanor.android.EYEFI_PAIRED_DEVICE_MAC"));

        // a long press opens the list's menu, whose one item removes the card from the account
        assertTrue(list.getChildAt(0).showContextMenu());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(cards.getString(R.string.removeDevice), menu.getListView().getAdapter().getItem(0).toString());
        menu.getListView().performItemClick(null, 0, 0);
        // The list empties only after the removal completes, and the server's device map is then
        // empty too.
        await(() -> list.getAdapter().getCount() == 0);
        assertTrue(app.getApiService().getDeviceService().getDevices().isEmpty());
    }

    @Test
    @Config(qualifiers = "ja-rJP") // the list offers adding a card in this locale
    public void cardIsAddedByItsTypedActivationCode() throws Exception {
        String code = server.addCard(CARD);
        CardListSettingsActivity cards = Robolectric.buildActivity(CardListSettingsActivity.class).setup().get();
        final ListView list = (ListView) cards.findViewById(R.id.itemListView);
        await(() -> list.getAdapter() != null && list.getChildCount() == 1); // no cards yet: the add row
        list.getChildAt(0).performClick();
        AddDeviceActivity add = start(cards, AddDeviceActivity.class);
        EditText first = (EditText) add.findViewById(R.id.activationCode1);
        EditText second = (EditText) add.findViewById(R.id.activationCode2);
        View next = add.findViewById(R.id.cont);

        // a code of the wrong length is refused, and so is one whose check digit is wrong
        first.setText(code.substring(0, 5));
        // Only nine of the code's characters are entered, five and four, so the continue button
        // stays disabled.
        second.setText(code.substring(5, 9));
        assertFalse(next.isEnabled());
        next.performClick();
        // Appends a tenth character that differs from the real last digit: '1' when the code ends
        // in '0', otherwise '0'. For example, a code ending in 7 gets 0. The length is now right,
        // but the check digit fails.
        second.setText(code.substring(5, 9) + (code.charAt(9) == '0' ? '1' : '0'));
        next.performClick();
        // Both clicks, the one on the disabled button included, show the re-enter toast, two in
        // all.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(add.getString(R.string.pleaseReenter), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // substring(5) gives the second field the rest of the code, making it whole and valid.
        second.setText(code.substring(5));
        assertTrue(next.isEnabled());
        next.performClick();
        await(add::isFinishing);
        // Adding by code pairs the card as well, storing the server's sync key locally.
        assertEquals(app.getApiService().getDeviceService().getDevice(CARD).getSyncKey(), uploadKeyStored());
        SqlWifiDao wifi = new SqlWifiDao();
        wifi.initialize(app);
        // The card's network is looked up by its MAC alone; its SSID ends with the MAC's last
        // three bytes without dashes.
        WifiConfiguration network = wifi.getNetwork(null, CARD);
        assertEquals("Eye-Fi Card 1a2b3c", network.SSID);
        // the card's stored passphrase is shown as it is, a percent sign too
        network.preSharedKey = "50%off";
        wifi.addNetwork(network);
        wifi.close();
        // Called directly with the card MAC; the dialog it shows must contain the passphrase with
        // its percent sign intact.
        cards.mobiNoConfig(CARD);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("50%off"));
        assertEquals("fi.bralanor.android.EYEFI_PAIRED_DEVICE", lastBroadcast().getAction());
        Device card = app.getApiService().getDeviceService().getDevice(CARD);
        // The server's record of the card now carries this phone's model and has the view flag set
        // to 1.
        assertEquals(Build.MODEL, card.getDesktopId());
        assertEquals(1, card.getEyefiView());
    }

    /** Opens one pane of the card's settings menu and waits until it shows the card's settings. */
    static ShowSettingsActivity pane(AdditionalSettingsPreferenceScreen menu, String key) throws Exception {
        // The listener is invoked directly, and the activity it starts is built through start.
        Preference entry = menu.findPreference(key);
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        final ShowSettingsActivity pane = start(menu, ShowSettingsActivity.class);
        // The pane clears waitDialog once the card's settings have loaded.
        await(() -> pane.waitDialog == null);
        return pane;
    }

    @Test
    public void settingsPanesShowAndSaveTheCardsSettings() throws Exception {
        final JsonEyeFiService api = app.getApiService();
        // Sets up one card and one profile of type 1 with no form inputs, so the photo pane has a
        // profile to offer.
        assertNull(api.getDeviceService().addDevice(server.addCard(CARD)).getError());
        assertNull(api.getProfilesService().addProfile(1, new ArrayList<ServiceFormInput>()).getError());
        CardListSettingsActivity cards = Robolectric.buildActivity(CardListSettingsActivity.class).setup().get();
        final ListView list = (ListView) cards.findViewById(R.id.itemListView);
        // The single row is the card.
        await(() -> list.getChildCount() == 1);
        click(list, 0);
        DevicesActivity page = start(cards, DevicesActivity.class);
        ((ViewGroup) page.findViewById(R.id.itemListView).getParent()).getChildAt(2).performClick();
        // The menu is opened by the view at index 2 of the list's parent, tapped in the line
        // above.
        AdditionalSettingsPreferenceScreen menu = start(page, AdditionalSettingsPreferenceScreen.class);

        // photos go to the chosen online profile
        final ShowSettingsActivity photos = pane(menu, "photo_preferences");
        Spinner profiles = (Spinner) photos.findViewById(R.id.online_profile_values1);
        assertEquals("Web Album", profiles.getItemAtPosition(1));
        profiles.setSelection(1);
        // Choosing the profile assigns it on the server for the card's media type 1.
        await(() -> api.getProfilesService().getProfiles(CARD, 1).size() == 1);
        // and that profile's upload settings are saved
        await(() -> photos.findViewById(R.id.upload_settings_layout).getVisibility() == View.VISIBLE);
        photos.findViewById(R.id.upload_settings_layout).performClick();
        ((Spinner) photos.findViewById(R.id.photosize_spinner)).setSelection(2);
        photos.findViewById(R.id.save).performClick();
        // Size position 2, once saved, is stored on the profile as a resize of 1024.
        await(() -> api.getProfilesService().getProfiles(CARD, 1).get(0).getResize() == 1024);

        // View and geotagging are switched on
        ((CheckBox) pane(menu, "eyefiView_preferences").findViewById(R.id.checkbox_eye)).performClick();
        // Each pane is opened afresh through pane, and toggling its checkbox updates the card on
        // the server.
        await(() -> api.getDeviceService().getDevice(CARD).getEyefiView() == 1);
        ((CheckBox) pane(menu, "geotag_preferences").findViewById(R.id.checkbox_geo)).performClick();
        await(() -> api.getDeviceService().getDevice(CARD).getFeatures().get("geo").isOn());

        ShowSettingsActivity mode = pane(menu, "transferMode_preferences");
        // With nothing changed, the transfer mode pane shows this label.
        assertEquals("Automatic Share and Transfer",
                ((TextView) mode.findViewById(R.id.selective_transfer_value)).getText().toString());

        // an e-mail subscriber is added and deleted; added again, verified by the code mailed to it,
        // and attached to the card
        final ShowSettingsActivity notify = pane(menu, "notification_preferences");
        addSubscriber(notify);
        // Cancelling the unverified subscriber hides the verify section and deletes it; the server
        // call with null then returns an empty list.
        notify.findViewById(R.id.button_cancel).performClick();
        await(() -> notify.findViewById(R.id.notification_verify).getVisibility() == View.GONE);
        assertTrue(api.getSubscriberService().getSubscribers(null).isEmpty());
        ((EditText) notify.findViewById(R.id.notify_verify_value)).setText(addSubscriber(notify));
        // Verifying with the mailed code moves the subscriber into the list; ticking its row
        // attaches it to the card.
        notify.findViewById(R.id.button_verify).performClick();
        final ListView verified = (ListView) notify.findViewById(R.id.ListView1);
        await(() -> verified.getChildCount() == 1);
        verified.getChildAt(0).findViewById(R.id.checkbox_notify).performClick();
        await(() -> api.getSubscriberService().getSubscribers(CARD).size() == 1);
        await(() -> !notify.updateDialog.isShowing()); // the pane's task is done before the next test
    }

    @Test
    public void mobileCenterSignsInAndLoadsTheCardsPageWithTheToken() throws Exception {
        // The card is built locally and passed as the selected-device extra, so this page does not
        // need it on the account.
        Device card = new Device();
        card.setMac(CARD);
        card.setName("Card");
        DevicesActivity page = Robolectric.buildActivity(DevicesActivity.class,
                new Intent().putExtra(CardListSettingsActivity.SELECTED_DEVICE, card)).setup().get();
        page.navigateInMobileCenter(page, true, card);
        final EyeFiMobileCenterActivity center = start(page, EyeFiMobileCenterActivity.class);

        // Polls until the WebView has loaded a URL.
        String url = await(() -> shadowOf(center.webView).getLastLoadedUrl());
        // Captures the auth token as word characters; the source may be anything, and the URL must
        // end with this card's MAC.
        Matcher token = Pattern.compile("https://center\\.bralanor\\.fi/settings\\.php\\?auth=(\\w+)&version=mobile"
                + "&source=androidapp_.*&embed=true&mac=" + CARD).matcher(url);
        assertTrue(url, token.matches());
        // the token is a session of the signed-in account
        EyeFiUserCredential session = new EyeFiUserCredential(SignedInPhone.LOGIN, "wrong");
        session.setAuthToken(token.group(1));
        JsonEyeFiService api = EyeFiAndroid.allocateApiService();
        api.addCredential(session, true);
        // A device map without an "ERROR" key means the server accepted the token as a session.
        assertNull(api.getDeviceService().getDevices().get("ERROR"));
    }

    /** Adds an e-mail subscriber in the notifications pane; returns the code mailed to it. */
    private static String addSubscriber(final ShowSettingsActivity notify) throws Exception {
        // The verification code is read from whatever is printed to standard output while the
        // subscriber is added, so output is captured here.
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(mail, true));
        try {
            ((Spinner) notify.findViewById(R.id.notify_type)).setSelection(1);
            AlertDialog add = await(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
            ((EditText) add.findViewById(R.id.notify_email_value)).setText("bob@example.com");
            add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(() -> notify.findViewById(R.id.notification_verify).getVisibility() == View.VISIBLE);
        } finally {
            // Standard output is restored even if a wait or an assertion fails.
            System.setOut(out);
        }
        // find takes the first match anywhere in the captured text; the assertion message shows
        // all of it on failure.
        Matcher code = Pattern.compile("verification code is (\\d+)").matcher(mail.toString());
        assertTrue(mail.toString(), code.find());
        return code.group(1);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws when no broadcast has been sent, because the index is then -1.
        return sent.get(sent.size() - 1);
    }
}
