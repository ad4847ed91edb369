package fi.bralanor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.SignedInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void changedSettingsAreSavedReloadedAndAnnounced() {
        Application app = RuntimeEnvironment.getApplication();
        SignedInPhone.signedIn();
        EyeFiAndroid.allowGpsTagging = true; // a phone with a location provider
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();

        ((CheckBoxPreference) settings.findPreference("EnableWifiOnly")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("EnablePauseAll")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("gpsTagEnable")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("EnableTradeShow")).setChecked(true);
        ((ListPreference) settings.findPreference("geoMode")).setValue("2"); // "1 hour"
        shadowOf(app).clearBroadcastIntents();
        controller.pause();

        assertTrue(EyeFiAndroid.getEnableWifiOnly());
        assertTrue(EyeFiAndroid.getPauseAllUploads());
        assertTrue(EyeFiAndroid.getGpsEnable());
        assertTrue(EyeFiAndroid.fullScreenMode);
        assertEquals("2", app.getSharedPreferences("eyefi", 0).getString("geoMode", null));
        assertEquals(3600000, EyeFiAndroid.geoTimeRange);
        // the tasks reload their flags on this broadcast
        boolean announced = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            announced |= "fi.bralanor.android.events.EyeFiPreferenceUpdate".equals(intent.getAction());
        }
        assertTrue(announced);
    }
}
