/*
 * Robolectric tests drive the account screens end to end against a CloudServer started on a free
 * local port. setUp points the API URL preference at that server, reports a working Wi-Fi network
 * through ConnectivityTask, forces the sign-in screen's code form and captures standard output,
 * where the server prints its mail. The helpers chain: launch opens the launcher intent, signIn
 * and withWifiMac fill a form and click, next settles and returns the intent the activity started,
 * and start builds that activity. Tasks run on the real AsyncTask pool while the main looper
 * waits, so every click must be followed by settle before anything is asserted. tearDown restores
 * standard output, stops the server and sends an invalid-network event, undoing setUp.
 */
package fi.bralanor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cloudserver.CloudServer;
import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.dao.IProfileDao;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.dao.sql.SqlProfileDao;
import fi.bralanor.android.services.ConnectivityTask;
import fi.bralanor.api.EyeFiUserCredential;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.domain.Profile;
import fi.bralanor.api.json.JsonEyeFiService;
import fi.bralanor.api.util.EyeFiApiConstants;

import mediastore.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Sign in, first-run registration, sign out, create account and recover password, driven through the
 * screens against the cloud replacement in stubs/cloudserver.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * CARD is registered on the server through addCard; PHONE is the MAC that withWifiMac makes
     * the phone report.
     */
    private static final String CARD = "00-18-56-0a-0b-0c";
    private static final String PHONE = "00-11-22-33-44-55";
    private static final String LOGIN = "ann@example.com";
    private static final String PASSWORD = "secret1";

    private Application app;
    private CloudServer server;
    /**
     * Standard output is saved before setUp replaces it, so tearDown can put the original back.
     */
    private final PrintStream stdout = System.out;
    /** What the server prints: it sends no mail, it prints it. */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Port 0 lets the system choose a free port, so the API URL is built from server.port()
        // only after the server has started.
        server = CloudServer.start(0);
        app.getSharedPreferences("eyefi", 0).edit().putString(EyeFiApiConstants.EYEFI_API_URL,
                "http://127.0.0.1:" + server.port() + "/api/rest/manager/1.2/").commit();
        // the server answered the connectivity ping; a new process shows the code sign-in form first
        new ConnectivityTask(null).sendNetworkEvent(app, ConnectivityManager.TYPE_WIFI, true);
        // signInMode is static and persists across tests in the same JVM, so each test resets it;
        // signIn depends on this when it clicks the form switch.
        ReflectionHelpers.setStaticField(AboutApplication.class, "signInMode", AboutApplication.SIGNIN_MOBI);
        // Auto-flush on, so whatever the server prints is in the buffer by the time the test reads
        // it.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        CloudServer.stop();
        new ConnectivityTask(null).sendNetworkEvent(app, ConnectivityTask.INVALID_NETWORK_TYPE, false);
    }

    @Test
    public void firstSignInAddsAndNamesThisPhoneAndOpensHome() throws Exception {
        account().getUserService().createAccount(LOGIN, PASSWORD, null);

        // Launch reaches the sign-in screen, signing in starts the next screen, and start builds
        // that screen as home.
        Activity home = start(next(signIn(launch(), LOGIN, PASSWORD)));

        assertTrue(home instanceof UploadActivity);
        assertFalse(home.isFinishing());
        // The stored MAC is the one withWifiMac gave the Wi-Fi manager, with dashes instead of
        // colons.
        assertEquals(PHONE, app.getSharedPreferences("eyefi", 0).getString("storedMac", ""));
        Device phone = account().getDeviceService().getDevices().get(PHONE);
        // The phone is added with device type 3, the same type SignedInPhone uses when it adds the
        // phone.
        assertEquals(3, phone.getType());
        assertEquals(Build.MODEL, phone.getName());
    }

    @Test
    public void signInRefusesAnEmptyPasswordAndShowsTheServersErrorForAWrongOne() throws Exception {
        account().getUserService().createAccount(LOGIN, PASSWORD, null);
        Activity about = signIn(launch(), LOGIN, "");
        // With an empty password the sign-in button group stays hidden, so signIn skips the click
        // and only the guide text changes.
        assertEquals(View.GONE, about.findViewById(R.id.grp_btn_email_sign_in).getVisibility());
        assertEquals(app.getString(R.string.signin_scrn_email_invalid_password), text(about, R.id.tv_email_guide));

        // The e-mail form is already shown by now, so this call types into it without clicking the
        // switch.
        signIn(about, LOGIN, "wrong1");

        assertEquals("Invalid login or password", text(about, R.id.tv_email_guide));
        assertNull(shadowOf(about).getNextStartedActivity());
        assertFalse(about.isFinishing());
        // A refused sign-in leaves the static unregistered flag set.
        assertTrue(EyeFiAndroid.unregistered);
    }

    @Test
    public void createAccountByCardCodePairsTheCardAndEndsOnInfoThenHome() throws Exception {
        // addCard returns the code that the code form expects for this card.
        String code = server.addCard(CARD);
        Activity about = launch();
        ((TextView) about.findViewById(R.id.et_mobi_code)).setText(code);
        about.findViewById(R.id.btn_mobi_go).performClick();
        Activity create = start(next(about));
        ((TextView) create.findViewById(R.id.loginField)).setText(LOGIN);
        ((TextView) create.findViewById(R.id.passwordField)).setText(PASSWORD);
        ((CheckBox) create.findViewById(R.id.acceptEulaCheckbox)).setChecked(true);
        // Creating the account also looks up the phone's MAC, so the click goes through
        // withWifiMac.
        withWifiMac(create.findViewById(R.id.createAcctBtn));

        Activity registration = start(next(create));
        assertTrue(registration instanceof RegistrationActivity);
        Activity info = start(next(registration));
        assertTrue(info instanceof InfoActivity);
        // Pairing stores this phone's model name as the card's desktop id on the server.
        assertEquals(Build.MODEL, account().getDeviceService().getDevices().get(CARD).getDesktopId());
        SqlDeviceDao paired = new SqlDeviceDao();
        paired.initialize(app);
        // The key read from the local device table must be 32 lowercase hex digits, the hex form
        // of 16 bytes.
        assertTrue(paired.getDevice(CARD).getUploadKey().matches("[0-9a-f]{32}"));
        paired.close();
        assertTrue(printed.toString().contains("mail to " + LOGIN + ": please verify your address"));

        click(info, R.string.next);
        // Only the started intent is checked; home is not built here.
        assertEquals(UploadActivity.class.getName(), next(info).getComponent().getClassName());
    }

    @Test
    public void signOutClearsTheAccountStopsTheServicesAndTheNextLaunchAsksToSignIn() throws Exception {
        account().getUserService().createAccount(LOGIN, PASSWORD, null);
        start(next(signIn(launch(), LOGIN, PASSWORD)));
        IProfileDao profiles = new SqlProfileDao();
        profiles.initialize(app);
        Profile profile = new Profile();
        // A profile row is inserted first so the test can see that signing out empties the profile
        // table.
        profile.setId(7);
        profiles.addProfile(profile);

        Activity settings = start(new Intent(app, SettingsActivity.class));
        Preference account = ((SettingsActivity) settings).findPreference("PreferenceAccount");
        // Preference rows are not plain views, so the click listener is called directly instead of
        // through a view click.
        account.getOnPreferenceClickListener().onPreferenceClick(account);
        Activity reset = start(next(settings));
        click(reset, R.string.prefSignOut_summary);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sign-out task runs on the pool, so the assertions below wait until it and what it
        // posts have finished.
        settle();

        assertTrue(reset.isFinishing());
        assertEquals("", app.getSharedPreferences("eyefi", 0).getString("login", ""));
        assertTrue(profiles.getProfiles().isEmpty());
        profiles.close();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "fi.bralanor.android.events.EyeFiMediaStopServices".equals(i.getAction())));
        // With the login cleared, launching again lands on the sign-in screen.
        assertTrue(launch() instanceof AboutApplication);
    }

    @Test
    public void recoverPasswordMailsTheLoginAndReturnsToSignIn() throws Exception {
        account().getUserService().createAccount(LOGIN, PASSWORD, null);
        Activity recover = start(new Intent(app, RecoverPasswordActivity.class)
                .putExtra("fi.bralanor.android.RECOVER_PASSWORD_INITIAL_VALUE", "bob@example.com"));
        click(recover, R.string.ok);
        settle();
        assertEquals("Unknown login", ShadowToast.getTextOfLatestToast());

        ((TextView) recover.findViewById(R.id.recoverField)).setText(LOGIN);
        click(recover, R.string.ok);
        settle();
        assertTrue(printed.toString().contains("mail to " + LOGIN + ": your password reminder"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the dialog is confirmed, the screen starts sign-in in its e-mail mode, not the
        // code form.
        Intent signIn = next(recover);
        assertEquals(AboutApplication.class.getName(), signIn.getComponent().getClassName());
        assertEquals(AboutApplication.SIGNIN_EMAIL, signIn.getIntExtra(AboutApplication.SIGNIN_MODE, 0));
    }

    /** The account's own API client, for looking at what the server holds. */
    private static JsonEyeFiService account() {
        // A new client is made on each call, so tests see the server's current state instead of a
        // cached one.
        JsonEyeFiService api = EyeFiAndroid.allocateApiService();
        api.addCredential(new EyeFiUserCredential(LOGIN, PASSWORD), true);
        return api;
    }

    /** Launches the app as the launcher does and follows it to the sign-in screen. */
    private Activity launch() throws Exception {
        Activity home = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // When the launcher's activity finishes at once, it has already forwarded somewhere, so
        // the started activity is followed and returned instead.
        return home.isFinishing() ? start(next(home)) : home;
    }

    /** Switches the sign-in screen to its e-mail form, types the login and password and signs in. */
    private Activity signIn(Activity about, String login, String password) throws Exception {
        // setUp forces the code form, so the first sign-in on a fresh screen clicks the switch and
        // a later one does not.
        if (about.findViewById(R.id.grp_email_sign_in).getVisibility() != View.VISIBLE) {
            about.findViewById(R.id.btn_switch_form).performClick();
        }
        ((TextView) about.findViewById(R.id.et_email_addr)).setText(login);
        ((TextView) about.findViewById(R.id.et_email_password)).setText(password);
        // The sign-in button group is hidden when the form refuses its input, as with an empty
        // password, and then nothing is clicked.
        if (about.findViewById(R.id.grp_btn_email_sign_in).getVisibility() == View.VISIBLE) {
            withWifiMac(about.findViewById(R.id.btn_email_sign_in));
        }
        return about;
    }

    /**
     * Clicks a button whose task looks up this phone's Wi-Fi MAC. The host has no wlan0, so the phone
     * reports it as before Android 6, through the Wi-Fi manager.
     */
    private void withWifiMac(View button) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // The shadow takes the colon form, so "00-11-22-33-44-55" becomes "00:11:22:33:44:55".
        shadowOf(info).setMacAddress(PHONE.replace('-', ':'));
        shadowOf(wifi).setConnectionInfo(info);
        int sdk = Build.VERSION.SDK_INT;
        // 22 is the last SDK level before Android 6 (23), so the code takes its Wi-Fi manager
        // path; finally restores the real value even when the click throws, so later tests see it
        // unchanged.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            button.performClick();
            settle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static Activity start(Intent intent) throws Exception {
        // asSubclass throws ClassCastException when the intent names a class that is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start, resume and making it visible, as the
        // system would before a user could click.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    private static Intent next(Activity activity) throws Exception {
        settle();
        // getNextStartedActivity consumes the intent and returns null when the activity started
        // nothing, as the wrong-password test expects.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper until the background tasks and what they post are done. */
    private static void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // quiet counts consecutive rounds with no active or queued task; three in a row are needed
        // because a finishing task may post work that starts another. After 400 rounds, about 10
        // seconds of sleeping, the loop gives up without failing.
        for (int n = 0, quiet = 0; n < 400 && quiet < 3; n++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        }
        // One last idle runs whatever the final task posted after the pool went quiet.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the shown button with this text, as its layout wires it. */
    private static void click(Activity activity, int text) {
        // The decor view is the window's root, so the search covers every view on the screen.
        assertTrue(click(activity.getWindow().getDecorView(), activity.getString(text)));
    }

    private static boolean click(View view, String text) {
        // Buttons are TextViews, so they match by their label; the first match in depth-first
        // order is clicked.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        // The loop condition stops at once on a leaf view, which has no children to search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        // No view in this subtree shows the text, so the caller's assertion fails.
        return false;
    }
}
