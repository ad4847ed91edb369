/*
 * Shows the extra settings menu for one device, passed as the "cardName" extra. Each menu entry
 * opens ShowSettingsActivity with the same device and an integer "settings" code: photo 1, video
 * 2, raw 3, view 4, notification 5, geotag 6, transfer mode 8. After the listeners are set,
 * entries are pruned by brand. For brand EYEFI, compared case-insensitively, raw and geotag stay
 * only when the device has those features. For any other brand, only photo, video and view remain.
 */
package fi.bralanor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import fi.bralanor.android.R;
import fi.bralanor.api.domain.Device;

public class AdditionalSettingsPreferenceScreen extends SherlockPreferenceActivity {
	/**
	 * Set once in onCreate and read by every click listener, so each opened screen gets the same
	 * device.
	 */
	Device device;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		// The findPreference keys used below must exist in this resource; a missing key gives null
		// and a crash on the next call.
		addPreferencesFromResource(R.xml.additional_preferences);

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			finish();
			return;
		}
		// The title and the brand checks dereference device, so the extra must hold a Device.
		device = (Device) bundle.get("cardName");
		
		final PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("main_preference");
		getSupportActionBar().setTitle(String.format(getString(R.string.addSetName), device.getName()));
		
		PreferenceScreen photoActivity = (PreferenceScreen) findPreference("photo_preferences");
		photoActivity
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(
								AdditionalSettingsPreferenceScreen.this,
								ShowSettingsActivity.class);
						intent.putExtra("cardName", device);
						intent.putExtra("settings", 1);
						AdditionalSettingsPreferenceScreen.this
								.startActivity(intent);
						// Returning false reports the click as unhandled, so default preference
						// handling can still run after the activity is started.
						return false;
					}
				});

		PreferenceScreen videoActivity = (PreferenceScreen) findPreference("video_preferences");
		videoActivity
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(
								AdditionalSettingsPreferenceScreen.this,
								ShowSettingsActivity.class);
						intent.putExtra("cardName", device);
						intent.putExtra("settings", 2);
						AdditionalSettingsPreferenceScreen.this
								.startActivity(intent);
						return false;
					}
				});

		final PreferenceScreen rawActivity = (PreferenceScreen) findPreference("raw_preferences");
		rawActivity
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(
								AdditionalSettingsPreferenceScreen.this,
								ShowSettingsActivity.class);
						intent.putExtra("cardName", device);
						intent.putExtra("settings", 3);
						AdditionalSettingsPreferenceScreen.this
								.startActivity(intent);
						return false;
					}
				});

		PreferenceScreen displayActivity = (PreferenceScreen) findPreference("eyefiView_preferences");
		displayActivity
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(
								AdditionalSettingsPreferenceScreen.this,
								ShowSettingsActivity.class);
						intent.putExtra("cardName", device);
						intent.putExtra("settings", 4);
						AdditionalSettingsPreferenceScreen.this
								.startActivity(intent);
						return false;
					}
				});

		final PreferenceScreen notificationActivity = (PreferenceScreen) findPreference("notification_preferences");
		notificationActivity
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(
								AdditionalSettingsPreferenceScreen.this,
								ShowSettingsActivity.class);
						intent.putExtra("cardName", device);
						intent.putExtra("settings", 5);
						AdditionalSettingsPreferenceScreen.this
								.startActivity(intent);
						return false;
					}
				});

		final PreferenceScreen geoActivity = (PreferenceScreen) findPreference("geotag_preferences");
		geoActivity
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(
								AdditionalSettingsPreferenceScreen.this,
								ShowSettingsActivity.class);
						intent.putExtra("cardName", device);
						intent.putExtra("settings", 6);
						AdditionalSettingsPreferenceScreen.this
								.startActivity(intent);
						return false;
					}
				});

		final PreferenceScreen transferModeActivity = (PreferenceScreen) findPreference("transferMode_preferences");
		transferModeActivity
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(
								AdditionalSettingsPreferenceScreen.this,
								ShowSettingsActivity.class);
						intent.putExtra("cardName", device);
						// Transfer mode uses code 8; no entry here sends 7.
						intent.putExtra("settings", 8);
						AdditionalSettingsPreferenceScreen.this.startActivity(intent);
						return false;
					}
				});

		// Example: an EYEFI device with "geo" but not "raw" loses only the raw entry, keeping
		// geotag, notification and transfer mode.
		if (device.getBrand().equalsIgnoreCase("EYEFI")) {
			if (!device.hasFeatureEnabled("raw")) {
				preferenceScreen.removePreference(rawActivity);
			}

			if (!device.hasFeatureEnabled("geo")) {
				preferenceScreen.removePreference(geoActivity);
			}
		}

		// Non-EYEFI devices lose these four entries whatever their features, so the feature checks
		// above apply only to EYEFI.
		if (!device.getBrand().equalsIgnoreCase("EYEFI")) {
			preferenceScreen.removePreference(rawActivity);
			preferenceScreen.removePreference(notificationActivity);
			preferenceScreen.removePreference(geoActivity);
			preferenceScreen.removePreference(transferModeActivity);
		}
	}
}
