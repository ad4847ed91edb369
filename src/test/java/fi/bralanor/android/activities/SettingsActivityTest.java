/*
 * Checks the settings screen on two paths. Setting the checkboxes and the geo mode and then
 * pausing must update EyeFiAndroid's static flags, store the mode in the eyefi shared preferences,
 * derive the time range from it, and broadcast the preference update action. The duration
 * preference's dialog must keep a picked value on OK and show it as hours and minutes, and it must
 * ignore a value picked and then cancelled.
 */
package fi.bralanor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.widget.SeekBar;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.SignedInPhone;
import fi.bralanor.android.components.SeekBarDialogPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void changedSettingsAreSavedReloadedAndAnnounced() {
        Application app = RuntimeEnvironment.getApplication();
        SignedInPhone.signedIn();
        // Set before setup so the screen is created with GPS tagging allowed.
        EyeFiAndroid.allowGpsTagging = true; // a phone with a location provider
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();

        ((CheckBoxPreference) settings.findPreference("EnableWifiOnly")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("EnablePauseAll")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("gpsTagEnable")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("EnableTradeShow")).setChecked(true);
        ((ListPreference) settings.findPreference("geoMode")).setValue("2"); // "1 hour"
        // Clears earlier broadcasts so the check below sees only those sent from the pause on.
        shadowOf(app).clearBroadcastIntents();
        // The assertions follow the pause, the step at which the screen is expected to save and
        // announce the changes.
        controller.pause();

        assertTrue(EyeFiAndroid.getEnableWifiOnly());
        assertTrue(EyeFiAndroid.getPauseAllUploads());
        assertTrue(EyeFiAndroid.getGpsEnable());
        assertTrue(EyeFiAndroid.fullScreenMode);
        assertEquals("2", app.getSharedPreferences("eyefi", 0).getString("geoMode", null));
        assertEquals(3600000, EyeFiAndroid.geoTimeRange);
        // the tasks reload their flags on this broadcast
        boolean announced = false;
        // OR-ing keeps announced true once any broadcast carries the update action, whatever else
        // was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            announced |= "fi.bralanor.android.events.EyeFiPreferenceUpdate".equals(intent.getAction());
        }
        assertTrue(announced);
    }

    @Test
    public void aDurationIsKeptOnOkShownInHoursAndMinutesAndDroppedOnCancel() {
        SignedInPhone.signedIn();
        EyeFiAndroid.allowGpsTagging = true;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SeekBarDialogPreference range = (SeekBarDialogPreference) settings.findPreference("geoTimeRange");

        // 5400000 ms is 90 minutes, so the formatted value reads "1 hour 30 minutes".
        pick(range, 5400000, DialogInterface.BUTTON_POSITIVE);
        assertEquals(5400000, range.getValue());
        // Reads the value back from the preference's own SharedPreferences to prove that OK stored
        // it.
        assertEquals(5400000, range.getSharedPreferences().getInt("geoTimeRange", 0));
        assertEquals("1 hour 30 minutes", range.getFormattedValue());

        // 7200000 ms, two hours, is dialled in but cancelled, so the value stays at 5400000.
        pick(range, 7200000, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5400000, range.getValue());
    }

    /**
     * Opens the preference's dialog, sets its seek bar to the value, taps the given button and
     * drains the main looper.
     */
    private static void pick(SeekBarDialogPreference preference, int value, int button) {
        // showDialog is protected in DialogPreference, so it is called by reflection with a null
        // state bundle, the way a fresh open passes it.
        ReflectionHelpers.callInstanceMethod(DialogPreference.class, preference, "showDialog",
                ReflectionHelpers.ClassParameter.from(Bundle.class, null));
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(value);
        dialog.getButton(button).performClick();
        // Idling lets the click handling posted to the main looper finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
