/*
 * Two Robolectric tests drive typed activation codes on two screens. One is the sign-in screen
 * that the launcher activity opens first; the other is the add-card dialog in settings. Each test
 * types a letter-only code and checks that it is refused: the invalid-code message shows, the
 * button does nothing and no activity starts. It then types a numeric code and checks that the
 * next activity receives it unchanged under the "mfa_code" extra.
 */
package fi.bralanor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fi.bralanor.android.R;
import fi.bralanor.android.SignedInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A card's code typed on the sign-in screen that the start opens. */
@RunWith(RobolectricTestRunner.class)
public class ActivationCodeTest {

    @Test
    public void signInScreenRefusesARejectedCodeAndSendsANumericOneToCreateAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent from the package manager starts UploadActivity as the launcher would.
        // The first activity UploadActivity then starts is built as the sign-in screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(UploadActivity.class, launch).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        AboutApplication about = Robolectric.buildActivity(AboutApplication.class, next).setup().get();
        EditText code = (EditText) about.findViewById(R.id.et_mobi_code);
        TextView guide = (TextView) about.findViewById(R.id.tv_mobi_guide);
        Button go = (Button) about.findViewById(R.id.btn_mobi_go);

        // The message and the disabled button are checked straight after setText, with no click,
        // so the screen must validate the code while it is being typed.
        code.setText("ABCDEFGHJK");
        assertEquals(app.getString(R.string.signin_scrn_mobi_invalid_code), guide.getText().toString());
        assertFalse(go.isEnabled());
        go.performClick();
        // Idling the main looper runs any work the click posted, so the following checks see its
        // full effect.
        ShadowLooper.idleMainLooper();
        assertFalse(about.isFinishing());
        assertNull(shadowOf(about).getNextStartedActivity());

        code.setText("1234567897"); // passes the Luhn check
        assertTrue(go.isEnabled());
        go.performClick();
        // The accepted code starts account creation and finishes the sign-in screen.
        Intent account = shadowOf(about).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), account.getComponent().getClassName());
        assertEquals("1234567897", account.getStringExtra("mfa_code"));
        assertTrue(about.isFinishing());
    }

    @Test
    public void settingsDialogKeepsARejectedCodeAndSendsANumericOneToAddDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The account flag and the signed-in state are written before SettingsActivity is built,
        // so the screen sees them when it is created.
        app.getSharedPreferences("eyefi", 0).edit().putBoolean("accountCreated", true).commit();
        SignedInPhone.signedIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference add = settings.findPreference("PreferenceAddMobiCard");
        // The preference's listener is called directly instead of tapping a row, and the dialog it
        // opens is taken as the latest one shown.
        add.getOnPreferenceClickListener().onPreferenceClick(add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText key = (EditText) dialog.findViewById(R.id.mobiKey);
        Button ok = (Button) dialog.findViewById(R.id.primaryBtn);

        key.setText("ABCDEFGHJK");
        assertFalse(ok.isEnabled());
        assertEquals(app.getString(R.string.signin_scrn_mobi_invalid_code),
                ((TextView) dialog.findViewById(R.id.mobiKeyError)).getText().toString());
        ok.performClick();
        // A rejected code leaves the dialog open so it can be corrected.
        assertTrue(dialog.isShowing());

        key.setText("1234567897");
        ok.performClick();
        // The accepted code closes the dialog, and SettingsActivity itself starts
        // AddDeviceActivity.
        assertFalse(dialog.isShowing());
        Intent device = shadowOf(settings).getNextStartedActivity();
        assertEquals(AddDeviceActivity.class.getName(), device.getComponent().getClassName());
        assertEquals("1234567897", device.getStringExtra("mfa_code"));
    }
}
