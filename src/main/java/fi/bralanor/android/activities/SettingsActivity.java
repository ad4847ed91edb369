/*
 * Builds the settings screen from the application_preferences resource, removes entries that do
 * not apply to the current state (camera, registration, account type, GPS permission, platform
 * level) and attaches click handlers, some of which write straight into the "eyefi" preferences
 * file. Two stores are used: the preference screen's own store, watched while resumed so that the
 * geo mode and its two seek bars stay consistent, and the "eyefi" file, into which onPause copies
 * the geo values and most of the checkbox and list fields. Fields are looked up in onCreate only
 * under the same flags that guard their reads in onPause, so the two methods must change together.
 */
package fi.bralanor.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.components.MobiSetupDialog;
import fi.bralanor.android.components.MountChooserPreference;
import fi.bralanor.android.components.SeekBarDialogPreference;
import fi.bralanor.android.domain.GeoMode;
import fi.bralanor.android.utils.EyeFiAndroidConstants;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.api.domain.Device;

import java.io.File;

/**
 * Display settings options for application, including:
 * a) Set sort order
 * b) Set user account
 * c) Enable/disable application features
 * d) Pause all
 *
 */
public class SettingsActivity extends SherlockPreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Always looked up in onCreate, even when it is removed for devices without a camera; onPause
     * reads it only when a camera exists and the app is registered.
     */
    CheckBoxPreference cameraUploadsPref;

    /**
     * This field and the wifi-only and pause-all fields are set only when the app is registered,
     * which is the same condition onPause checks before reading them.
     */
    CheckBoxPreference relayedDesktopPref;

    CheckBoxPreference wifiOnlyPref;

    CheckBoxPreference pauseAllPref;

    Preference accountPref;

    Preference addCardPref;

    Preference logPref;

    Preference cardPairingPref;

    CheckBoxPreference tradeShowPref;

    CheckBoxPreference notificationsPref;

    CheckBoxPreference firmwareDownloadPref;

    CheckBoxPreference autoConnectPref;

    ListPreference mediaFilterPref;

    /**
     * Removed from the screen above GINGERBREAD_MR1 and saved only below HONEYCOMB, which is the
     * next level up, so it is saved exactly when it is shown.
     */
    CheckBoxPreference keepScreenOnPref;

    CheckBoxPreference trackingPref;

    ListPreference sortOrderPref;

    /**
     * This field and geoBatterySavePref are set only when GPS tagging is allowed; onPause checks
     * the same flag before reading them.
     */
    CheckBoxPreference gpsTagPref;

    CheckBoxPreference geoBatterySavePref;

    MountChooserPreference mediaDestPref;

    /**
     * The root screen; its shared preferences are where the change listener is registered and
     * where the geo values are read in onPause.
     */
    private PreferenceScreen pscreen;

    private boolean loaded = false;

    /**
     * Refreshes the geo mode summary as the selected entry, a newline and the fixed help text. If
     * the key has no stored value, mode 1 is used. Mode values below 4 carry a preset time range
     * and data retention, which are pushed into the two seek bars; mode 4 and above leave the seek
     * bars as they are.
     */
    private void updateGeoMode(SharedPreferences prefs, String key)
    {
        Context ctx = getApplicationContext();

        //
        // GPS preferences
        //
        ListPreference geoMode = (ListPreference)findPreference(key);
        if (geoMode != null) {
            geoMode.setSummary(
                (String)geoMode.getEntry() + "\n" +
                ctx.getString(R.string.prefGeoMode_summary));
            GeoMode mode;
            if (prefs.contains(key)) {
                mode = new GeoMode(Integer.parseInt(geoMode.getValue()));
            } else {
                mode = new GeoMode(Integer.parseInt("1"));
            }
            // When the preset values are written, the seek bar callbacks compare equal to the
            // preset, so the mode is not switched to 4 by this update.
            if (mode.mode() < 4) {
                 int timeRange = mode.getTimeRange();
                 int dataRetention = mode.getDataRetention();
                 // set geoTimeRange and geoDataRetension in a way that update will be generated
                 ((SeekBarDialogPreference) findPreference("geoDataRetention")).setValue(dataRetention);
                 ((SeekBarDialogPreference) findPreference("geoTimeRange")).setValue(timeRange);
            }
        }
    }

    /**
     * Sets a seek bar's summary to its formatted value, a newline and the given help text; the
     * newline is dropped when the formatted value is empty. Returns the bar's value, or -1 when no
     * preference has that key, and callers use -1 to skip the mode check.
     */
    private int updateSeekBarState(String key, int summary)
    {
        Context ctx = getApplicationContext();

        int keyVal = -1;
        SeekBarDialogPreference geoTimeRange = (SeekBarDialogPreference)findPreference(key);
        if (geoTimeRange != null) {
            String formatted = geoTimeRange.getFormattedValue();
            geoTimeRange.setSummary(
                ((formatted.length() > 0) ? formatted + "\n" : formatted) +
                    ctx.getString(summary));
            keyVal = geoTimeRange.getValue();
        }

        return keyVal;
    }

    /**
     * Keeps geo mode and the seek bars consistent. Choosing a mode pushes its presets into the
     * bars. Moving a bar away from the current preset switches the mode to 4. For example, if mode
     * 1 is selected and the time range bar is set to a value other than mode 1's preset, the mode
     * becomes "4" both on the list and in the store.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        //
        // GPS preferences
        //
        if (key.equals("geoMode"))
        {
            updateGeoMode(prefs, key);

        } else if (key.equals("geoTimeRange")) {
            // The seek bar's summary is refreshed first, so it is up to date even when the mode is
            // left alone.
            int value = updateSeekBarState(key, R.string.prefGeoTimeRange_summary);
            //
            // modify mode if necessary
            //
            if (value != -1) {
                ListPreference geoMode = (ListPreference)findPreference("geoMode");
                GeoMode mode = new GeoMode(Integer.parseInt(geoMode.getValue()));
                if ((geoMode != null) && (mode.mode() < 4)) {
                    if (value != mode.getTimeRange()) {
                        // Both the list's value and the stored string are set. The list shows the
                        // new entry, and the commit raises a geoMode change that runs
                        // updateGeoMode, which does nothing to the bars for mode 4.
                        mode.setMode("4");
                        // right update needs to happen
                        geoMode.setValue(mode.modeStr());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("geoMode", mode.modeStr());
                        editor.commit();
                    }
                }
            }
        } else if (key.equals("geoDataRetention")) {

            // Same flow as the time range branch, but compared against the mode's preset data
            // retention.
            int value = updateSeekBarState(key, R.string.prefGeoDataRetention_summary);
            //
            // modify mode if necessary
            //
            if (value != -1) {
                ListPreference geoMode = (ListPreference)findPreference("geoMode");
                GeoMode mode = new GeoMode(Integer.parseInt(geoMode.getValue()));

                // Modes of 4 or above are never changed here, so further moves of either bar keep
                // the custom mode.
                if (mode.mode() < 4) {
                    if (value != mode.getDataRetention()) {
                        mode.setMode("4");
                        // right update needs to happen
                        geoMode.setValue(mode.modeStr());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("geoMode", mode.modeStr());
                        editor.commit();
                    }
                }
            }
        }
    }

    /**
     * The account entry is rebuilt on every resume because a sign-in or sign-out in another
     * activity changes the "login" value while this screen is in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences("eyefi", 0);

        String rootAccount = prefs.getString("login", "");
        Preference accountPref = (Preference)findPreference("PreferenceAccount");

        if (accountPref != null) {
            // An empty login offers sign-in and shows the not-logged-in text; otherwise sign-out
            // is offered and the login is shown. An unregistered app shows no summary at all.
            if (rootAccount.length() == 0) {
                accountPref.setTitle(getString(R.string.prefSignIn_summary));
                rootAccount = getString(R.string.prefAccountStatus_notlogged);
            } else {
                accountPref.setTitle(getString(R.string.prefSignOut_summary));
            }
            if (!EyeFiAndroid.unregistered) {
                accountPref.setSummary(rootAccount);
            } else {
                accountPref.setSummary("");
            }
        }
        // Registered here and removed in onPause, so seek bar and mode changes are tracked only
        // while the screen is visible.
        pscreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Every time the screen is left, the current values are copied into the "eyefi" file. The
     * listener is removed first, so nothing written below can call back into
     * onSharedPreferenceChanged.
     */
    @Override
    protected void onPause() {
        super.onPause();

        //unregister listener
        pscreen.getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);

        SharedPreferences SP = pscreen.getSharedPreferences();

        SharedPreferences prefs = getSharedPreferences("eyefi", 0);
        // If the screen's store has no geo values yet, mode "1" and the default retention and time
        // range from EyeFiAndroidConstants are copied instead.
        String geoMode = SP.getString("geoMode", "1");
        int dataRetention = SP.getInt("geoDataRetention", EyeFiAndroidConstants.GEO_DATA_RETENTION_DEFAULT);
        int timeRange = SP.getInt("geoTimeRange", EyeFiAndroidConstants.GEO_TIME_RANGE_DEFAULT);

        // Geo settings are copied into the eyefi preferences
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("geoMode", geoMode);
        editor.putInt("geoDataRetention", dataRetention);
        editor.putInt("geoTimeRange", timeRange);

        // Each guard here matches the condition under which onCreate looked the field up, so a
        // field that was never set is never read.
        if (EyeFiAndroid.hasCamera && !EyeFiAndroid.unregistered) {
            editor.putBoolean("enable_automatic_camera_uploads", cameraUploadsPref.isChecked());
        }

        if (!EyeFiAndroid.unregistered) {
            editor.putBoolean("enabled_relayed_desktop_uploads", relayedDesktopPref.isChecked());
            editor.putBoolean("fi.bralanor.android.ENABLE_WIFI_ONLY", wifiOnlyPref.isChecked());
            editor.putBoolean("fi.bralanor.android.ENABLE_PAUSE_ALL", pauseAllPref.isChecked());
        }

        // We always store the notifications preference
        editor.putBoolean("fi.bralanor.android.events.ENABLE_NOTIFICATIONS", notificationsPref.isChecked());

        editor.putBoolean("fi.bralanor.android.AUTO_CONNECT", autoConnectPref.isChecked());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            editor.putBoolean("fi.bralanor.android.KEEP_SCREEN_ON", keepScreenOnPref.isChecked());
        }

        editor.putBoolean("fi.bralanor.android.ENABLE_TRACKING", trackingPref.isChecked());
        editor.putString("SortOrder", sortOrderPref.getValue());

        //
        // Enable trade show
        //
        editor.putBoolean("enable_trade_show_mode", this.tradeShowPref.isChecked());
        //
        // Enable geo location tagging.
        //
        if (EyeFiAndroid.allowGpsTagging) {
            editor.putBoolean("gpsTagEnable", gpsTagPref.isChecked());
            editor.putBoolean("geoBatterySave", geoBatterySavePref.isChecked());
        }

        //
        // select the media source this card should
        // use
        editor.putString("MediaFilter", mediaFilterPref.getValue());

        // commit writes synchronously, so updatePreferences, which runs next, sees every value set
        // above.
        editor.commit();

        EyeFiAndroid.updatePreferences(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The resource must be loaded before any findPreference call below, or each lookup finds
        // nothing.
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        addPreferencesFromResource(R.xml.application_preferences);
        getSupportActionBar().setTitle(getString(R.string.menu_settings));
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        final SharedPreferences prefs = getSharedPreferences("eyefi", 0);
        pscreen =  getPreferenceScreen();
        // Child entries that are always removed, or removed depending on the platform level, are
        // taken off this sub-screen, while account and card entries are taken off the root screen.
        final PreferenceScreen categories = (PreferenceScreen) findPreference("ApplicationPreferences");

        cameraUploadsPref = (CheckBoxPreference) findPreference("EnableAutomaticCameraUploads");
        // Without a camera the camera upload entry is removed from its category, and when
        // unregistered the whole upload category is removed from the root.
        if (!EyeFiAndroid.hasCamera) {
            PreferenceScreen eyeInfoScreen = (PreferenceScreen) findPreference("PreferenceCategoryUploadSettings");
            eyeInfoScreen.removePreference(cameraUploadsPref);
        }

        if (EyeFiAndroid.unregistered) {
            PreferenceScreen eyeInfoScreen = (PreferenceScreen) findPreference("PreferenceCategoryUploadSettings");
            pscreen.removePreference(eyeInfoScreen);
        }

        if (!EyeFiAndroid.unregistered) {
            relayedDesktopPref =
                (CheckBoxPreference) findPreference("EnableRelayedDesktopUploads");
            // A scratch Device is built only to decode the cached transfer mode, where 0 is the
            // default when none is cached. Its answer is captured once, so the click handler below
            // does not pick up later changes until the screen is recreated.
            Device destinationTester = new Device();
            destinationTester.setMode(prefs.getInt("fi.bralanor.android.cached_transfer_mode", 0));
            final boolean hasLocalDestination = destinationTester.hasAnyValidLocalDestination();

            boolean relayedEnabled = prefs.getBoolean("enabled_relayed_desktop_uploads", true);
            String desktopId = prefs.getString("fi.bralanor.android.cached_desktop_id", "");
            // If no desktop id is cached, a generic "your desktop" label is put into the summary
            // format instead.
            if (desktopId == null || desktopId.equals("")) {
                desktopId = getString(R.string.yourDesktop);
            }
            relayedDesktopPref.setChecked(relayedEnabled);
            relayedDesktopPref.setSummary(String.format(getString(R.string.prefRelayedDesktop_summary), desktopId));
            relayedDesktopPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(
                                Preference preference) {
                            // When this runs, the checkbox already shows its new state, so the
                            // saved value is what the user just selected.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("enabled_relayed_desktop_uploads", relayedDesktopPref
                                            .isChecked());
                            editor.commit();

                            // The warning appears only when relaying is turned on and no valid
                            // local destination exists; turning it off never warns.
                            if (!hasLocalDestination &&
                                relayedDesktopPref.isChecked()) {
                                showAlertDialog();
                            }
                            // Returning false does not mark the click as handled here, so the
                            // preference's default click handling still runs.
                            return false;
                        }
                    });
        }

        if (!EyeFiAndroid.unregistered) {
            wifiOnlyPref = (CheckBoxPreference) findPreference("EnableWifiOnly");
            pauseAllPref = (CheckBoxPreference) findPreference("EnablePauseAll");
        }

        // Looks up the same key as pauseAllPref above; the listener only returns false, so the box
        // toggles as it normally would.
        if (!EyeFiAndroid.unregistered) {
            final CheckBoxPreference pauseAll =
                (CheckBoxPreference) findPreference("EnablePauseAll");

            pauseAll
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        // allow setting to change
                        return false;
                    }
                });
        }

        cardPairingPref = (Preference) findPreference("CardPairing");
        cardPairingPref.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the card list settings screen; returning true marks the click as
                    // handled.
                    Intent intent = new Intent(SettingsActivity.this.getBaseContext(),
                                               CardListSettingsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

        tradeShowPref = (CheckBoxPreference) findPreference("EnableTradeShow");
        notificationsPref = (CheckBoxPreference) findPreference("EnableNotifications");

        firmwareDownloadPref = (CheckBoxPreference) findPreference("EnableFirmwareDownload");
        // The firmware entry is removed from the screen, but the field is still set and its
        // listener is still attached.
        categories.removePreference(firmwareDownloadPref);

        firmwareDownloadPref
        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Broadcasts the periodic-event action with a "firm_down" extra when the box is
                // checked and "firm_down_stop" when it is cleared.
                if (firmwareDownloadPref.isChecked()) {
                    Log.i("SettingsActivity", "Firmware Update");
                    Intent intent = new Intent();
                    intent.setAction("fi.bralanor.android.events.EyeFiMediaPeriodicEvent");
                    intent.putExtra("firm_down_click", "firm_down");
                    sendBroadcast(intent);
                } else {
                    Log.i("SettingsActivity", "Firmware Update turned off");
                    Intent intent = new Intent();
                    intent.setAction("fi.bralanor.android.events.EyeFiMediaPeriodicEvent");
                    intent.putExtra("firm_down_click", "firm_down_stop");
                    sendBroadcast(intent);
                }
                return false;
            }
        });

        autoConnectPref = (CheckBoxPreference) findPreference("EnableAutomaticallyConnect");

        mediaFilterPref = (ListPreference) findPreference("MediaFilter");
        keepScreenOnPref = (CheckBoxPreference) findPreference("EnableKeepScreenOn");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            categories.removePreference(keepScreenOnPref);
        }
        trackingPref = (CheckBoxPreference) findPreference("EnableTracking");
        /*
         * Only offer a choice of media destination when there is more
         * than one mount point.
         */
        File[] sdCards = MountChooserPreference.getMountPoints(null);
        mediaDestPref = (MountChooserPreference) findPreference("MediaDest");

        // With zero or one mount point there is nothing to choose, so the entry stays visible but
        // cannot be used.
        if (sdCards.length <= 1) {
            mediaDestPref.setEnabled(false);
        }
        sortOrderPref = (ListPreference) findPreference("SortOrder");

        accountPref = (Preference) findPreference("PreferenceAccount");
        // The account entry is kept for x2 users and for users without a registered mobi card; in
        // every other case it is removed from the root screen.
        if (EyeFiAndroid.x2_user || !EyeFiAndroid.mobiCardRegistered) {

            // Show a not-logged-in message if the user has never logged in
            String rootAccount = prefs.getString("login", "");
            if (rootAccount.length() == 0) {
                accountPref.setTitle(getString(R.string.prefSignIn_summary));
                rootAccount = getString(R.string.prefAccountStatus_notlogged);
            } else {
                accountPref.setTitle(getString(R.string.prefSignOut_summary));
            }
            if (!EyeFiAndroid.unregistered) {
                accountPref.setSummary(rootAccount);
            } else {
                accountPref.setSummary("");
            }

            accountPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Intent intent;
                            // The login is read again at click time, so the choice between sign-in
                            // and sign-out follows any change made since onCreate. Sign-in opens
                            // AboutApplication with sign_in_mode 2, and sign-out opens
                            // ResetActivity.
                            if (prefs.getString("login", "").equals("")) {
                                intent = new Intent(getBaseContext(), AboutApplication.class);
                                intent.putExtra("sign_in_mode", 2);
                            } else {
                                intent = new Intent(getBaseContext(), ResetActivity.class);
                            }

                            // CLEAR_TOP together with finish means this settings screen is not
                            // left below the account screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                            return true;
                        }
                    });
        } else {
            pscreen.removePreference(accountPref);
        }

        if (EyeFiAndroid.allowGpsTagging) {
            gpsTagPref = (CheckBoxPreference) findPreference("gpsTagEnable");
        }
        if (EyeFiAndroid.allowGpsTagging) {
            geoBatterySavePref = (CheckBoxPreference) findPreference("geoBatterySave");

            // If nothing is stored, the checkbox defaults come from the app-wide EyeFiAndroid
            // values.
            boolean gpsTagEnabled = prefs.getBoolean("gpsTagEnable",
                                                     EyeFiAndroid.gpsTagEnable);
            boolean batterySaveEnabled = prefs.getBoolean("geoBatterySave",
                                                          EyeFiAndroid.geoBatterySave);
            gpsTagPref.setChecked(gpsTagEnabled);
            geoBatterySavePref.setChecked(batterySaveEnabled);

            // Run once at creation so the mode summary and the preset seek bar values are correct
            // before the listener is registered in onResume.
            updateGeoMode(prefs, "geoMode");

            gpsTagPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Saves the new state at once and enables battery save only while tagging
                        // is on; the explanatory dialog is shown only on turning it on.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("gpsTagEnable", gpsTagPref.isChecked());
                        editor.commit();
                        // unless they explicitly enable GPS tagging
                        // we do not want to prompt them with alert
                        if (gpsTagPref.isChecked()) {
                            showAlertDialogGeoEnable();
                            findPreference("geoBatterySave").setEnabled(true);
                        } else {
                            findPreference("geoBatterySave").setEnabled(false);
                        }
                        return false;
                    }
                });

            // if the user never turns on the gpsTagEnable
            // option then we need to disable this
            geoBatterySavePref.setEnabled(gpsTagEnabled);
        }
        // provide option of adding a card from app
        addCardPref = (Preference) findPreference("PreferenceAddMobiCard");
        // The MobiSetupDialog cannot be cancelled, so the user must go through its own buttons to
        // leave it.
        addCardPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MobiSetupDialog msd = new MobiSetupDialog(SettingsActivity.this);
                msd.setCancelable(false);
                msd.show();
                return true;
            }});

        // addCardPref is reused for a second entry; the listener set above stays on the mobi card
        // preference, and this field now points to the MFA entry.
        addCardPref = (Preference) findPreference("PreferenceAddMFACard");
        // The MFA entry is offered only to registered x2 users; for everyone else it is removed
        // from the root screen.
        if (EyeFiAndroid.x2_user && !EyeFiAndroid.unregistered) {
            addCardPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                        public boolean onPreferenceClick(Preference preference) {
                        MobiSetupDialog msd = new MobiSetupDialog(SettingsActivity.this);
                        msd.setCancelable(false);
                        msd.show();
                        return true;
                    }});
        } else {
            pscreen.removePreference(addCardPref);
        }

        logPref = (Preference) findPreference("PreferenceLog");
        // The log entry is always removed from the sub-screen, and the field is not used after
        // this.
        categories.removePreference(logPref);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.basic_menu, (com.actionbarsherlock.view.Menu)menu);
        return true;
    }

    @Override
    public boolean
    onOptionsItemSelected(MenuItem item) {
        // The shared menu handler gets the first chance at every item, and the superclass handles
        // only the items it declines.
        if (EyeFiAndroidUtils.handleOptionsItemSelected(this, item.getItemId())) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The OK handler is empty; the standard dialog button dismisses the dialog, and nothing else
     * happens.
     */
    protected void showAlertDialog(String dialogTitle, String dialogMsg) {
        new AlertDialog.Builder(this)
                .setMessage(dialogMsg)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {

                            }
                        })

                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(dialogTitle).show();
    }

    /**
     * Used by the relayed-desktop handler when relaying is turned on with no valid local
     * destination.
     */
    protected void showAlertDialog() {
        showAlertDialog(getString(R.string.faq3), getString(R.string.compAlertDialog));
    }

    /**
     * Used by the GPS tagging handler only when tagging is switched on.
     */
    protected void showAlertDialogGeoEnable() {
        showAlertDialog(getString(R.string.geoDialogTitle),
            getString(R.string.prefGpsTagEnable_dialog));
    }

}
