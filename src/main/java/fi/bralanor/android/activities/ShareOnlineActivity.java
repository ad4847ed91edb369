/*
 * Lets the user pick destinations for a set of shared files and queues one upload per file to the
 * chosen profiles. onStart seeds the checkedProfiles map from saved selections, and onResume loads
 * profiles from the local database on a background task. populateProfiles splits them into a
 * single-choice list (selectionList) and a multi-choice list of synthetic entries (eyefiViewList),
 * then may fetch server profiles, which are stored, merged and followed by a device lookup that
 * adds or replaces the desktop entry. The upload button either queues uploads at once or first
 * shows a metadata dialog when exactly one positive-id profile is checked.
 */
package fi.bralanor.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.components.CenteredProgressDialog;
import fi.bralanor.android.dao.IProfileDao;
import fi.bralanor.android.dao.IServerUploadDao;
import fi.bralanor.android.dao.sql.SqlProfileDao;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.domain.ShareDetails;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.domain.Profile;
import fi.bralanor.api.services.IDeviceService;
import fi.bralanor.api.services.IProfilesService;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Relies on inherited helpers such as getShareDetails, setShareDetails, refreshShareList,
 * countMediaTypes, startUploadSession and updateAndroidDevice. Negative profile ids mark synthetic
 * rows: -2 desktop, -3 view entry, -4 prompt row, -8 add-profile row, -16 separator.
 */
public class ShareOnlineActivity extends BaseShareActivity {
    /**
     * Opened in onStart and closed and nulled in onStop. onGetProfilesFromServer checks it for
     * null, so a server result that arrives after onStop writes nothing to the database.
     */
    private IProfileDao profileDao = null;
    /**
     * Has the same onStart/onStop lifecycle as profileDao. uploadShares uses it to queue each
     * file.
     */
    private IServerUploadDao serverUploadDao = null;
    /**
     * Set to true by onSaveInstanceState and carried through the bundle. onResume uses it to hide
     * the wait dialog and passes it to LocalProfilesTask as the refresh flag.
     */
    private boolean orientationChanged = false;
    /**
     * Holds the full profile list, synthetic entries included. It stays null until
     * populateProfiles first runs, and uploadSelectionClickHandler and onGetDevice iterate it.
     */
    private volatile List<Profile> profiles = null;
    /**
     * Backs selectionList. populateProfiles rebuilds it and appends the -8 add-profile entry after
     * the routed profiles.
     */
    private List<Profile> olsProfiles = new ArrayList<Profile>();
    /**
     * Backs eyefiViewList and holds only the -2, -3 and -4 entries.
     */
    private List<Profile> eyefiViewProfiles = new ArrayList<Profile>();
    /**
     * Maps profile id to checked state. A missing key counts as unchecked everywhere. Both list
     * adapters, the upload button, the channel mask and the saved state all read this map.
     */
    private Map<Integer, Boolean> checkedProfiles = new HashMap<Integer, Boolean>();

    private ListView selectionList;
    private ListView eyefiViewList;
    /**
     * Set to true once a server result has been handled, or on the refresh path, so the next
     * populateProfiles call does not start another server fetch. populateProfiles clears it again.
     */
    private boolean skipNextFetch = false;
    protected CenteredProgressDialog basicWaitDialog;
    /**
     * showBasicDialog creates a dialog only while this flag is true. fetchServerProfiles sets it,
     * and the dismiss paths clear it.
     */
    protected boolean basicWaitDialogShow = false;
    private SelectionAdapter selectionAdapter;
    private SelectionAdapterEyefiView eyefiViewAdapter;
    /**
     * Points to the metadata dialog while it exists and is null otherwise. uploadShares reads the
     * set name, tags, description, privacy and size from it only when it is non-null.
     */
    Dialog shareDialog;
    /**
     * Maps privacy label to value for the single selected profile. Spinner positions follow this
     * map's iteration order, and uploadShares walks the map in the same order to turn a position
     * back into a value.
     */
    private Map<String, Integer> privacyLevels;

    /**
     * onResume sets basicWaitDialogShow from orientationChanged, so no wait dialog appears after
     * the activity state has been saved and restored.
     */
    protected void showBasicDialog() {
        if (basicWaitDialogShow) {
            basicWaitDialog = CenteredProgressDialog.show(this, null, null, true, false);
            basicWaitDialog.show();
        }
    }

    /**
     * Nulling the field lets fetchServerProfiles and refreshDeviceState tell whether a dialog is
     * up. onPause calls this so the dialog does not outlive the window.
     */
    protected void dismissBasicDialog() {
        if (basicWaitDialog != null) {
            basicWaitDialog.dismiss();
            basicWaitDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features before content is set, and setContentView runs later in
        // onStart. This feature is what makes the setProgressBarIndeterminateVisibility calls
        // throughout take effect.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // remove the home action icon for this activity
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Checked ids go into a fixed 32-slot array in HashMap key order, with -1 marking the end.
        // Unused tail slots stay 0. For example, {5:true, -2:true, 7:false} saves as [5, -2, -1,
        // 0, ...] (or -2 first), and the restore loop stops at the -1.
        int[] checkedIds = new int[32];
        int counter = 0;
        for (int id : checkedProfiles.keySet()) {
            if (checkedProfiles.get(id)) {
                checkedIds[counter++] = id;
            }
        }
        checkedIds[counter] = -1;
        outState.putIntArray("fi.bralanor.android.EYEFI_SHARE_CHECKED_PROFILES", checkedIds);

        // Set whenever state is saved, not just on rotation, so any recreation from a bundle takes
        // the refresh path in onResume.
        orientationChanged = true;
        outState.putBoolean("fi.bralanor.android.EYEFI_ORIENTATION", orientationChanged);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // onRestoreInstanceState runs after onStart, so clearing here replaces the database and
        // preference seeding with the saved selection. Only checked ids come back, and the
        // unchecked ones become absent, which reads the same.
        checkedProfiles.clear();
        int counter = 0;
        boolean hasSavedInstance = false;
        for (int checkId : savedInstanceState.getIntArray("fi.bralanor.android.EYEFI_SHARE_CHECKED_PROFILES")) {
            if (checkId != -1) {
                checkedProfiles.put(checkId, true);
                counter++;
                hasSavedInstance = true;
            } else {
                break;
            }
        }

        // In a freshly recreated activity the adapters do not exist yet, and the restored map is
        // picked up when populateProfiles builds the lists. refreshAdapters also dereferences
        // eyefiViewAdapter.
        if (hasSavedInstance) {
            if (selectionAdapter != null) {
                refreshAdapters();
            }
        }

        orientationChanged = savedInstanceState.getBoolean("fi.bralanor.android.EYEFI_ORIENTATION");
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissBasicDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After a save and restore the wait dialog is suppressed, but the profile load still runs.
        basicWaitDialogShow = !orientationChanged;
        showBasicDialog();

        // A separate local DAO, not the profileDao field. LocalProfilesTask closes it in
        // onPostExecute once the query result has been handled.
        IProfileDao profileDao = new SqlProfileDao();
        profileDao.initialize(getApplicationContext());

        if (orientationChanged) {
            // orientationChanged becomes the task's refreshFlag. True rebuilds lists without a
            // server fetch; false goes through onGetProfilesFromDatabase, which may fetch.
            new LocalProfilesTask().execute(profileDao, orientationChanged);
        } else {
            new LocalProfilesTask().execute(profileDao, orientationChanged);
        }

    }

    /**
     * Raw AsyncTask. params[0] must be a SqlProfileDao and params[1] a Boolean. The query runs off
     * the UI thread, and onPostExecute, on the UI thread, routes the list either into a local-only
     * rebuild or into the normal database callback.
     */
    private final class LocalProfilesTask extends AsyncTask {
        SqlProfileDao profileDao;
        boolean refreshFlag = false;

        @Override
        protected Object doInBackground(Object... params) {
            profileDao = (SqlProfileDao) params[0];
            refreshFlag = (Boolean) params[1];
            // The query takes the media-type mask of the current shares (1 images, 2 videos, 4
            // others, summed), computed by getMediaTypeMask.
            return profileDao.getProfiles(getMediaTypeMask());
        }

        @Override
        protected void onPostExecute(Object result) {
            List<Profile> profileList = (List<Profile>) result;
            if (refreshFlag) {
                // Set to true before populateProfiles so it skips fetchServerProfiles;
                // populateProfiles then resets it to false. When no fetch started, the wait dialog
                // and spinner are cleared here, and the desktop entry is rebuilt from the cached
                // device.
                skipNextFetch = true;
                if (!populateProfiles(profileList)) {
                    dismissBasicDialog();
                    basicWaitDialogShow = false;
                    setProgressBarIndeterminateVisibility(false);
                }
                refreshDeviceState();

            } else {
                onGetProfilesFromDatabase(profileList);
            }
            // Closes the DAO that onResume opened for this task only.
            profileDao.close();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The DAOs are created lazily and released in onStop, so they are open only between
        // onStart and onStop.
        if (serverUploadDao == null) {
            serverUploadDao = new SqlServerUploadDao();
            serverUploadDao.initialize(getApplicationContext());
        }

        if (profileDao == null) {
            profileDao = new SqlProfileDao();
            profileDao.initialize(getApplicationContext());
        }

        // The layout is set again on every start, so the list views and listeners are re-bound to
        // fresh views each time.
        this.setContentView(R.layout.share_online);

        // Reseeds selections from persisted state: profiles the database marks selected, plus -2
        // and -3 when their preference flags, written by uploadSelectionClickHandler, equal 1.
        checkedProfiles.clear();
        // Layouts without selection_list skip all list setup, which leaves selectionList and
        // eyefiViewList unassigned.
        if (findViewById(R.id.selection_list) != null) {
            // Share details must be loaded here before getMediaTypeMask and
            // isTransferModeSupported read them in later callbacks.
            setShareDetails(refreshShareList(getIntent()));

            for (Profile p : profileDao.getSelectedProfiles()) {
                checkedProfiles.put(p.getId(), true);
            }

            SharedPreferences settings = this.getSharedPreferences("eyefi", MODE_PRIVATE);
            int currDesktopPrefs = settings.getInt("fi.bralanor.android.EYEFI_DESKTOP_PROFILE_DEFAULT_CHECKED", 0);
            if (currDesktopPrefs == 1) {
                checkedProfiles.put(-2, true);
            }
            int currEyeFiViewPrefs = settings.getInt("fi.bralanor.android.EYEFI_VIEW_PROFILE_DEFAULT_CHECKED", 0);
            if (currEyeFiViewPrefs == 1) {
                checkedProfiles.put(-3, true);
            }

            selectionList = (ListView) findViewById(R.id.selection_list);
            selectionList.setOnItemClickListener(selectionClickListener);
            // Single choice on selectionList is enforced in selectionClickListener through
            // checkedProfiles. eyefiViewList allows several checked rows.
            selectionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            eyefiViewList = (ListView) findViewById(R.id.selection_list_eyeview);
            eyefiViewList.setOnItemClickListener(eyefiViewClickListener);
            eyefiViewList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            setSummaryText();
            // The title-bar spinner stays on until a profile load or server fetch finishes and
            // turns it off.
            setProgressBarIndeterminateVisibility(true);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Nulling after close makes onStart reopen the DAOs and stops onGetProfilesFromServer from
        // writing after the activity has stopped.
        if (serverUploadDao != null) {
            serverUploadDao.close();
            serverUploadDao = null;
        }

        if (profileDao != null) {
            profileDao.close();
            profileDao = null;
        }
    }

    /**
     * queues the shared files for upload to the given profiles
     *
     * @param profileIds
     */
    private void uploadShares(List<Integer> profileIds) {

        // With pause-all set, the final dialog points to settings instead of finishing with a
        // toast.
        SharedPreferences settings = this.getSharedPreferences("eyefi", MODE_PRIVATE);
        boolean pauseAll = settings.getBoolean("fi.bralanor.android.ENABLE_PAUSE_ALL", false);
        // Builds a 4-bit binary string by inserting at the front: bit 0 is fixed 0, bit 1 is any
        // positive-id profile, bit 2 is desktop checked on a compatible device, bit 3 is the view
        // entry. For example, a positive profile plus view gives "0", "10", "010", "1010", which
        // parses to 10.
        StringBuilder mask = new StringBuilder("0");
        mask.insert(0, hasSelectedProfile() ? "1" : "0");
        mask.insert(0, checkedProfiles.containsKey(-2) == true && checkedProfiles.get(-2) && isDeviceCompatible() ? "1"
                : "0");
        mask.insert(0, isEyefiViewSelected() ? "1" : "0");

        int channelMask = Integer.parseInt(mask.toString(), 2);
        // The device MAC is read once and attached to every queued upload.
        String androidDeviceMacAddress = EyeFiAndroidUtils.getMacAddressOfAndroidDevice(EyeFiAndroid.mContext);

        String setName = null;
        String tags = null;
        String description = null;
        int privacyVal = 0;
        int photosizeVal = 0;

        // Without the metadata dialog, setName, tags and description stay null and privacy and
        // size stay 0.
        if (shareDialog != null) {
            TextView v = (TextView) shareDialog.findViewById(R.id.setname);
            // An empty field falls back to its tag, which holds the profile default shown as the
            // hint, so an untouched field uploads that default.
            setName = v.getText().toString();
            if (setName == null || setName.equals("")) {
                setName = (String) v.getTag();
            }
            v = (TextView) shareDialog.findViewById(R.id.tags);
            tags = v.getText().toString();
            if (tags == null || tags.equals("")) {
                tags = (String) v.getTag();
            }
            v = (TextView) shareDialog.findViewById(R.id.description);
            description = v.getText().toString();
            if (description == null || description.equals("")) {
                description = (String) v.getTag();
            }

            // Walks privacyLevels to the entry at the spinner's position. For example, position 1
            // takes the second entry's value. A position out of range, or no map at all, leaves
            // privacyVal at 0.
            Spinner spinner = (Spinner) shareDialog.findViewById(R.id.privacy_spinner);
            int pos = spinner.getSelectedItemPosition();
            if (pos >= 0 && privacyLevels != null && pos < privacyLevels.size()) {
                Iterator<Map.Entry<String, Integer>> iterator = privacyLevels.entrySet().iterator();
                int counter = 0;
                while (iterator.hasNext()) {
                    Map.Entry<String, Integer> entry = iterator.next();
                    if (pos == counter++) {
                        privacyVal = entry.getValue();
                        Log.i("ShareOnlineActivity", "retrieving privacy value: " + privacyVal);
                        break;
                    }
                }
            }
            // Positions below 4 are saved as shareInfoPhotoSize. The switch then turns 1, 2 and 3
            // into 1600, 1024 and 640, and 0 or any other position is sent unchanged.
            photosizeVal = ((Spinner) shareDialog.findViewById(R.id.photosize_spinner)).getSelectedItemPosition();
            if (photosizeVal < 4) {
                SharedPreferences prefs = this.getSharedPreferences("eyefi", MODE_PRIVATE);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("shareInfoPhotoSize", photosizeVal);
                editor.commit();
            }
            switch(photosizeVal) { // remap values for API call
                case 1: photosizeVal = 1600; break;
                case 2: photosizeVal = 1024; break;
                case 3: photosizeVal = 640; break;
                default: break;
            }

        }

        // Queues one upload record per shared file, each aimed at every id in profileIds.
        for (ShareDetails shareDetails : getShareDetails()) {
            long fileId = shareDetails.getFileId();
            String path = shareDetails.getPath();

            // A file id of -1 means the share uses its alternate path. A missing path stops the
            // method before startUploadSession, though files queued earlier in the loop stay
            // queued.
            if (fileId == -1) {
                path = shareDetails.getAltFilePath();
                if (path == null) {
                    Log.e("ShareOnlineActivity", "Invalid share info");
                    return;
                }
            }

            Log.i("ShareOnlineActivity", "setName: "+ setName + "desc:" +description+ "profileid #:"+profileIds.size());
            // no metadata
            if (setName==null && tags==null && description==null && fileId != -1) {
                serverUploadDao.addUpload(fileId, profileIds, shareDetails.getMimeType(), "", channelMask,
                    2, androidDeviceMacAddress, null, null);
            } else { // include metadata
            serverUploadDao.addUpload(fileId, profileIds, shareDetails.getMimeType(), "", channelMask, 2,
                    androidDeviceMacAddress, path, setName, tags, description, privacyVal, photosizeVal, null, null);
            }
        }
        // The session starts only after all files are queued.
        startUploadSession();

        // Online with pause-all off, it finishes at once with a toast. Otherwise an alert finishes
        // on OK, with the offline message when pause-all is off, or the pause message plus a
        // settings button when it is on.
        if (EyeFiAndroid.isApiCallViable() && !pauseAll) {
            Toast.makeText(this, String.format((getString(R.string.uploadSuccess))), Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
             .setTitle(getString(R.string.uploadsPending))
             .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int id) {
                     finish();
                 }
             })
             .setIcon(android.R.drawable.ic_dialog_alert);

            boolean isOnline = EyeFiAndroid.isApiCallViable();
            if (!isOnline && !pauseAll) {
                builder.setMessage(getString(R.string.uploadOffline));
            } else if (pauseAll) {
                builder.setNegativeButton(getString(R.string.menu_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        startActivity(new Intent(getBaseContext(), SettingsActivity.class));
                        finish();
                    }
               }).setMessage(getString(R.string.uploadPrefOffline));
            }
            builder.show();
        }
    }

    /**
     * Turns the current selection into profileIds ending in -1 and saves each profile's checked
     * state. Then it either uploads directly or, when exactly one positive id is checked and that
     * profile has privacy data, builds the metadata dialog.
     */
    public void uploadSelectionClickHandler(View button) {

        // Despite the name, this only collects every checked id in map order and appends -1. For
        // example, nothing checked gives [-1].
        List<Integer> profileIds = setShareOnlineEnabled(false);
        // Clearing this stops uploadShares, when called directly below, from reading fields of an
        // earlier dialog.
        shareDialog = null;

        // When the first id is not positive and desktop or view is checked, -2 is inserted at the
        // front if the desktop row's visible checkbox is checked, otherwise -3, and another -1 is
        // appended.
        if (profileIds.get(0) <= 0 && isDesktopOrViewSelected()) {
            CheckBox cbx = null;

            // Scans only the rows eyefiViewList currently has as children, matching the row tag
            // that getView sets to the profile id. Child index 2 is taken as the checkbox, which
            // depends on the profile_eyefiview_row layout order.
            if (eyefiViewList != null) {
                for (int i = 0; i < eyefiViewList.getChildCount(); i++) {
                    LinearLayout cv = (LinearLayout) eyefiViewList.getChildAt(i);
                    int profileId = (Integer) cv.getTag();
                    if (profileId == -2) {
                        cbx = (CheckBox) cv.getChildAt(2);
                        break;
                    }
                }
            }

            if (cbx != null && cbx.isChecked()) {
                profileIds.add(0, -2);
            } else if (isEyefiViewSelected()) {
                profileIds.add(0, -3);
            }
            profileIds.add(-1);
        }

        SharedPreferences settings = this.getSharedPreferences("eyefi", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Saves each loaded profile's state: positive ids through profileDao.setSelected, and -2
        // and -3 as preference ints that onStart reads back. This assumes profiles has been
        // loaded.
        for (Profile profile : profiles) {
            int profileId = profile.getId();

            int profileStatus = 0;
            if (checkedProfiles.containsKey(profileId)) {
                profileStatus = checkedProfiles.get(profileId) ? 1 : 0;
            }

            if (profileId > 0) {
                profileDao.setSelected(profileId, profileStatus);
            } else if (profileId == -2) { // store desktop profile
                editor.putInt("fi.bralanor.android.EYEFI_DESKTOP_PROFILE_DEFAULT_CHECKED", profileStatus);
            } else if (profileId == -3) { // store eyefiview profile
                editor.putInt("fi.bralanor.android.EYEFI_VIEW_PROFILE_DEFAULT_CHECKED", profileStatus);
            }
        }
        // commit last field being stored
        editor.commit();

        // check to see if there is an OLS profile selected and whether any of them have privacy data
        int olsProfileSelect = 0;

        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.shareinfo, null);

        getShareDetails();

        // Counts positive ids only. Synthetic entries and the -1 markers are not counted.
        for (int pid : profileIds) {
            if (pid > 0) {
                olsProfileSelect++;
            }
        }

        // exactly one OLS profile is selected
        if (olsProfileSelect != 0 && olsProfileSelect <= 1) {
            Profile profile = null;
            // get the first profile we find that has privacy information, if it exists
            for (int pid : profileIds) {
                if (pid > 0) {
                    profile = profileDao.getProfile(pid);
                    if (profile != null && (profile.getSharePrivacy() != null) ) {
                        break;
                    } else { // if its null, keep searching
                        profile = null;
                    }
                }
            }

            if (profile == null) {
                Log.e("ShareOnlineActivity", "profile id error, none found");
                return;
            }

            // Kept in the field so uploadShares can map the privacy spinner position back to a
            // value.
            privacyLevels = profile.getSharePrivacy();

            final String tags = profile.getShareTags();
            final String description = profile.getShareDesc();
            final String set;
            // Placeholders in the set-name template are replaced using the default locale and time
            // zone: %Y becomes a 4-digit year, %m a 2-digit month, %b the short month name, %d a
            // 2-digit day. For example, "%d %b" becomes the day number, a space, then the month
            // abbreviation. String.replace swaps every occurrence.
            if (profile.getShareSetName() != null) {
                String format = profile.getShareSetName();
                long time=System.currentTimeMillis();
                Calendar date = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
                date.setTimeInMillis(time);
                //deal with standard date formatted parts Y m b d
                    if (format.contains("%Y")){
                        Log.i("ShareOnlineActivity", "Date formata :%Y");
                        SimpleDateFormat sdf= new SimpleDateFormat("yyyy");
                        format = format.replace("%Y",sdf.format(new Date(time)) ) ;
                    }
                    if (format.contains("%m")){
                        Log.i("ShareOnlineActivity", "Date format :%m");
                        SimpleDateFormat sdf= new SimpleDateFormat("MM");
                        format = format.replace("%m",sdf.format(new Date(time)) ) ;
                    }
                    if (format.contains("%b")){
                        Log.i("ShareOnlineActivity", "Date format :%b");
                        SimpleDateFormat sdf= new SimpleDateFormat("MMM");
                        format = format.replace("%b",sdf.format(new Date(time)) ) ;
                    }
                    if (format.contains("%d")){
                        Log.i("ShareOnlineActivity", "Date format :%dd");
                        SimpleDateFormat sdf= new SimpleDateFormat("dd");
                        format = format.replace("%d",sdf.format(new Date(time)) ) ;
                    }

                set = format;
            } else {
                // Here the set name is null, which hides the set-name group further down.
                set = profile.getShareSetName();
            }
            Log.i("ShareOnlineActivity", "Profile set/Album name :"+ set);
            this.getSharedPreferences("eyefi", MODE_PRIVATE);

            // populate the OLS profile details
            TextView t = (TextView) view.findViewById(R.id.nav_bar_summary);
            t.setText(profile.getTitle());

            Spinner spinner = (Spinner) view.findViewById(R.id.privacy_spinner);

            TextView textView = (TextView) view.findViewById(R.id.privacyLabel);

            // Spinner items are the map keys in iteration order, and the entry equal to the
            // profile's current privacy is preselected. An empty or null map hides the spinner and
            // shows the default-privacy label, leaving uploadShares with privacyVal 0.
            if (olsProfileSelect <= 1 && privacyLevels != null && privacyLevels.size() != 0) {
                String[] privacyValues = new String[privacyLevels.size()];
                int privacyCounter = 0;
                Iterator<Map.Entry<String, Integer>> iterator = privacyLevels.entrySet().iterator();
                int defPrivacy = -1;

                while (iterator.hasNext()) {
                    Map.Entry<String, Integer> entry = iterator.next();
                    privacyValues[privacyCounter] =  entry.getKey();
                    Log.i("ShareOnlineActivity", "privacy name="+ entry.getKey()+ ", val="+ entry.getValue());
                    if (entry.getKey().equals(profile.getPrivacy())) {
                        defPrivacy = privacyCounter;
                    }
                    privacyCounter++;
                }

                ArrayAdapter <String> privacyAdapter = new ArrayAdapter <String> (this, android.R.layout.simple_spinner_item, privacyValues);
                privacyAdapter.setDropDownViewResource(R.layout.eyefi_spinner_dropdown_item);
                spinner.setAdapter(privacyAdapter);
                spinner.setVisibility(View.VISIBLE);
                if (defPrivacy >= 0) {
                    Log.i("ShareOnlineActivity", "Set selected privacy level: "+defPrivacy);
                    spinner.setSelection(defPrivacy);
                }
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(getString(R.string.defaultPrivacy));
                spinner.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
            }

            // For each of set, tags and description, a null default hides its input group.
            // Otherwise the default becomes both the hint and the tag, which uploadShares falls
            // back to when the field is left empty.
            EditText v = (EditText) view.findViewById(R.id.setname);
            if (set == null) {
                ViewGroup v1 = (ViewGroup) view.findViewById(R.id.addSetGroup);
                v1.setVisibility(View.GONE);
            } else {
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // shareDialog is assigned further down, before the dialog is shown, so it
                        // is set by the time the user can tap.
                        EditText textView = (EditText) shareDialog.findViewById(R.id.setname);
                        textView.setEnabled(true);
                    }
                });

                v.setHint(set);
                v.setEnabled(true);
                v.setTag(set); // store so we don't lose it
            }
            v = (EditText) view.findViewById(R.id.tags);
            if (tags == null) {
                ViewGroup v1 = (ViewGroup) view.findViewById(R.id.addTagsGroup);
                v1.setVisibility(View.GONE);
            } else {
                v.setHint(tags);
                v.setEnabled(true);
                v.setTag(tags); // store so we don't lose it
            }
            v = (EditText) view.findViewById(R.id.description);
            if (description == null) {
                ViewGroup v1 = (ViewGroup) view.findViewById(R.id.addDescGroup);
                v1.setVisibility(View.GONE);
            } else {
                v.setHint(description);
                v.setEnabled(true);
                v.setTag(description); // store so we don't lose it
            }

            // if we don't have metadata for a set, just skip all the dialog pop-up
            if (description == null && tags == null && set == null) {
                uploadShares (profileIds);
                return;
            } else { // handle metadata by putting up set sheet dialog
                // The photo-size group is hidden and its spinner forced to position 0, so
                // uploadShares normally sends and saves size 0.
                ViewGroup v1 = (ViewGroup) view.findViewById(R.id.photoSizeGroup);
                v1.setVisibility(View.GONE);

                Spinner photoSizeSpinner = (Spinner) view.findViewById(R.id.photosize_spinner);
                ArrayAdapter<CharSequence> photoSizeAdapter = ArrayAdapter.createFromResource(
                        this,R.array.photoSizeArray,
                        android.R.layout.simple_spinner_item);
                photoSizeAdapter.setDropDownViewResource(R.layout.eyefi_spinner_dropdown_item);
                photoSizeSpinner.setAdapter(photoSizeAdapter);
                photoSizeSpinner.setSelection(0);

                // Publish reads the dialog fields through uploadShares. Cancel only dismisses, and
                // the selections saved above stay saved.
                View b = view.findViewById(R.id.publish);
                b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    uploadShares(profileIds);
                }
            });
            b = view.findViewById(R.id.cancel);
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    shareDialog.dismiss();
                }
            });

            // A no-title full-screen dialog. Its window attributes are copied and then widened to
            // fill the parent after show().
            shareDialog = new Dialog(this, android.R.style.Theme_NoTitleBar);
            shareDialog.setTitle("");
            shareDialog.setContentView(view);
            shareDialog.show();

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(shareDialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.FILL_PARENT;
            params.height = WindowManager.LayoutParams.FILL_PARENT;
            shareDialog.getWindow().setAttributes(params);

            }
        } else {
            // no OLS profile or several OLS profiles selected
            uploadShares(profileIds);
        }

    }

    private void fetchServerProfiles() {
        // Hides the list and upload button and shows a wait dialog, reusing one if it exists. It
        // then starts ServerProfilesTask with the profiles service, a null job signature and the
        // media mask. The result comes back through onGetProfilesFromServer.
        EyeFiAndroid application = (EyeFiAndroid) getApplication();
        setProgressBarIndeterminateVisibility(true);

        isDeviceCompatible();

        setListsVisible(false);

        if (basicWaitDialog == null)
            basicWaitDialog = CenteredProgressDialog.show(this, null, null, true, false);
        basicWaitDialog.show();
        basicWaitDialogShow = true;

        // The mask is passed boxed and parsed back from its string form in the task.
        new ServerProfilesTask().execute(application.getApiService().getProfilesService(), null, getMediaTypeMask());
    }

    /** private methods **/

    /**
     * This function inflates a list of profiles into where appropriate lists such as ols and eyeview
     *
     * @param profiles
     * @return boolean whether a server fetch of the profiles was started
     */
    private boolean populateProfiles(List<Profile> profiles) {
        // Because the field wraps the given list as a backed view, the -3 entry added to the
        // argument also appears in this.profiles.
        boolean shouldHit = false;
        this.profiles = Collections.synchronizedList(profiles);

        // Adds a view entry with id -3 only when the list has none, so a non-null argument holds
        // at least one entry after this.
        boolean needEyefiViewEntry = true;

        for (Profile p : profiles) {
            if (p.getId() == -3) {
                needEyefiViewEntry = false;
                break;
            }
        }

        if (needEyefiViewEntry) {
            Profile pview = new Profile();
            pview.setTitle(getString(R.string.eyefiView));
            pview.setPrivacy(getString(R.string.view_prompt));
            pview.setId(-3);
            profiles.add(pview);
            eyefiViewProfiles.add(pview);
        }

        //  we are going to rebuild profiles
        olsProfiles.clear();
        // Both display lists are cleared, then rebuilt only through addSelectionProfile. The
        // eyefiViewProfiles.add above is wiped here, and -3 returns as a fresh copy.
        eyefiViewProfiles.clear();

        for (Profile ft : this.profiles) {
            addSelectionProfile(ft);
        }

        // Appends the add-profile row (-8) to olsProfiles after all routed profiles.
        Profile profile = new Profile();
        profile.setTitle(getString(R.string.addols));
        profile.setId(-8);
        olsProfiles.add(profile);


        if (selectionList != null) {
            // New adapters are built on each call. The casts hold because both fields are
            // ArrayList instances.
            selectionAdapter = new SelectionAdapter(this, R.layout.profile_row, (ArrayList<Profile>) olsProfiles);
            selectionList.setItemsCanFocus(false);
            selectionList.setAdapter(selectionAdapter);
            selectionList.setTextFilterEnabled(true);
        }

        if (eyefiViewList != null) {
            eyefiViewAdapter = new SelectionAdapterEyefiView(this, R.layout.profile_row,
                    (ArrayList<Profile>) eyefiViewProfiles);
            eyefiViewList.setItemsCanFocus(false);
            eyefiViewList.setAdapter(eyefiViewAdapter);
            eyefiViewList.setTextFilterEnabled(true);
        }

        // True for every non-null argument, since the -3 entry ensures the list is non-empty. A
        // fetch starts only when not skipping, the API is reachable and the user is authenticated.
        // With the API unreachable, the cached device is applied instead.
        if (profiles != null && profiles.size() > 0) {
            if (!skipNextFetch && EyeFiAndroid.isApiCallViable() && isCurrentUserAuthenticated()) {
                fetchServerProfiles();
                shouldHit = true;
                if (selectionList != null) {
                    selectionList.setVisibility(View.GONE);
                }
            } else if (!EyeFiAndroid.isApiCallViable()) {
                refreshDeviceState();
            }
            // skipNextFetch lasts for one call only.
            skipNextFetch = false;
        }

        return shouldHit;
    }

    /**
     * enable the upload button when any profiles are selected
     */
    private void updateUploadButton() {
        // Enabled when desktop or view is checked or any positive-id profile is checked.
        toggleUploadButton(
                isDesktopOrViewSelected() == true || hasSelectedProfile() == true);

    }

    /**
     * simple check to determine if any profiles selected with an id > 0
     */
    private boolean hasSelectedProfile() {
        // Positive ids come first and -1 last, so the first element is positive only when a
        // positive id is checked. For example, nothing checked gives [-1], which returns false.
        List<Integer> selectedProfiles = setShareOnlineEnabled(true);
        int selectionSize = selectedProfiles.get(0);
        return selectionSize > 0;
    }

    /**
     * collects the ids of the checked profiles
     *
     * if trueForOnlyGtZero is set, only those profiles greater than zero are returned;
     * -1 is always appended to the list
     *
     * @param trueForOnlyGtZero
     * @return
     */
    private List<Integer> setShareOnlineEnabled(boolean trueForOnlyGtZero) {
        List<Integer> profileIds = new ArrayList<Integer>();
        List<Integer> checkedIds = new ArrayList<Integer>();

        // Order follows HashMap key iteration, not click order. Only entries mapped to true are
        // kept.
        for (int pid : checkedProfiles.keySet()) {
            if (checkedProfiles.get(pid)) {
                checkedIds.add(pid);
            }
        }

        int size = checkedIds.size();
        int pid;

        for (int i = 0; i < size; i++) {
            pid = checkedIds.get(i);
            // Keeps every checked id when the flag is false, and only ids above zero when it is
            // true.
            if (!trueForOnlyGtZero || (trueForOnlyGtZero && pid > 0)) {
                profileIds.add(pid);
            }
        }
        profileIds.add(-1);

        return profileIds;
    }

    private boolean isDesktopOrViewSelected() {
        // A checked view entry wins on its own. The desktop entry counts only when it is checked
        // and the cached device passes isTransferModeSupported. For example, -2 checked on an
        // incompatible device with -3 unchecked gives false.
        boolean eyefiView = false;
        boolean desktop = false;

        if (!checkedProfiles.isEmpty()) {
            eyefiView = isEyefiViewSelected();
            desktop = eyefiView ? false : (checkedProfiles.containsKey(-2) == true && isDeviceCompatible() ? checkedProfiles.get(-2)
                    : false);
        }
        return eyefiView || desktop;
    }

    private boolean isEyefiViewSelected() {
        // True only when -3 is present and mapped to true. An empty map or a missing key gives
        // false.
        return !checkedProfiles.isEmpty() ? (checkedProfiles.containsKey(-3) == true ? checkedProfiles.get(-3) : false)
                : false;
    }

    protected void toggleUploadButton(boolean enabled) {
        // The label changes only when the button is enabled with desktop or view checked: "upload"
        // without a positive profile, "next" with one, since the metadata dialog may follow.
        // Otherwise the text is left as it was.
        Button uploadButton = (Button) findViewById(R.id.upload);
        if (uploadButton != null) {
            uploadButton.setEnabled(enabled);
            if (enabled && isDesktopOrViewSelected()) {
                if (!hasSelectedProfile()) {
                    uploadButton.setText(getResources().getString(R.string.upload));
                }
                else {
                    uploadButton.setText(getResources().getString(R.string.next));
                }
            }
        }
    }

    /**
     * helper function to toggle list and upload button visibility as a block
     *
     * @param show
     */
    private void setListsVisible(boolean show) {

        // Only the single-choice list and the upload button are toggled. eyefiViewList stays
        // visible while a fetch runs.
        int[] resIds = new int[] { R.id.selection_list, R.id.upload };
        for (int resId : resIds) {
            View view = findViewById(resId);
            if (view != null) {
                view.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** Profile accessors and setters **/

    /**
     * simple call that loads the current device saved in SharedPreferences memory for validation
     */
    private boolean isDeviceCompatible() {
        // Checks the device cached in preferences, not a live lookup, against the media types of
        // the current shares.
        return isTransferModeSupported(loadCachedDevice());
    }

    private void cacheDevice(Device device) {
        // null clears the cached desktop id and transfer mode, so loadCachedDevice falls back to
        // "" and 0. A real device is stored through updateAndroidDevice.
        if (device != null) {
            updateAndroidDevice(device);
        } else {
            SharedPreferences settings = this.getSharedPreferences("eyefi", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            editor.remove("fi.bralanor.android.cached_desktop_id");
            editor.remove("fi.bralanor.android.cached_transfer_mode");

            editor.commit();
        }
    }

    /**
     * returns true if the transfer mode is supported
     *
     * @param device
     * @return
     */
    private boolean isTransferModeSupported(Device device) {
        // Every media type present must have bit 2 set in its transfer mode. For example, images
        // only with determineTransferMode(1) equal to 3 gives 3&2=2, so it is supported; a value
        // of 1 is not. Shares with no counted media give false. countMediaTypes must return keys
        // 1, 2 and 4, or unboxing a missing key fails.
        boolean transferModeSupported;

        //
        // Using supporting modes and requested mode, determine whether share-online
        // is supported for this upload.
        //

        Map<Integer, Integer> mediaTypeCounts = countMediaTypes(getShareDetails());
        boolean hasImages = mediaTypeCounts.get(1) != 0;
        boolean hasVideos = mediaTypeCounts.get(2) != 0;
        boolean hasOthers = mediaTypeCounts.get(4) != 0;

        // media types: 1 images, 2 videos, 4 others; transfer mode bit 2 is the desktop
        boolean photoDesktopSupported = hasImages ? (device.determineTransferMode(1) & 2) != 0
                : false;
        boolean videoDesktopSupported = hasVideos ? (device.determineTransferMode(2) & 2) != 0
                : false;

        transferModeSupported = photoDesktopSupported;

        if (hasVideos) {
            // require both to be true if they exist
            transferModeSupported = hasImages ? (videoDesktopSupported && photoDesktopSupported) : videoDesktopSupported;
        }

        // if other formats selected exist, set the assumption we want all selected set to true
        if (hasOthers) {
            boolean othersDesktopSupported = (device.determineTransferMode(4) & 2) != 0;
            if (hasImages || hasVideos) {
                transferModeSupported = transferModeSupported && othersDesktopSupported;
            } else {
                // otherwise, it consists of strictly others only
                transferModeSupported = othersDesktopSupported;
            }
        }
        return transferModeSupported;
    }

    protected void showHelp(final String description) {

        // Informational dialog under the desktop-share title. The OK listener is empty because the
        // dialog closes itself on button press.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_info).setTitle(getString(R.string.shareOnlineDesktop));

        builder.show();

    }

    private void refreshAdapters() {
        // Both adapters must exist. Redrawing the rows rereads checkedProfiles, and the upload
        // button state is recomputed.
        selectionAdapter.notifyDataSetChanged();
        eyefiViewAdapter.notifyDataSetChanged();
        updateUploadButton();
    }

    private void refreshDeviceState() {
        // Re-applies the desktop entry from the cached device without a network call, then closes
        // any wait dialog and updates the upload button.
        Device device = loadCachedDevice();
        onGetDevice(device);
        if (basicWaitDialog != null) {
            basicWaitDialog.dismiss();
            basicWaitDialog = null;
            basicWaitDialogShow = false;
        }
        updateUploadButton();
    }

    private Device loadCachedDevice() {
        // Always returns a new Device built from preferences. The MAC is lowercased, and missing
        // keys give "", 0 and "".
        SharedPreferences settings = getSharedPreferences("eyefi", MODE_PRIVATE);

        Device device = new Device();
        device.setMac(settings.getString("storedMac", "").toLowerCase());
        device.setMode(settings.getInt("fi.bralanor.android.cached_transfer_mode", 0));
        device.setDesktopId(settings.getString("fi.bralanor.android.cached_desktop_id", ""));

        String debugMsg = "gen device from cache: desktop id=" + device.getDesktopId() + ", mode="+device.getMode();

        return device;
    }

    private void mergeServerProfiles(List<Profile> profiles) {

        // Only server profiles whose id is not already in the list are inserted, at the front of
        // profiles, and routed by addSelectionProfile, which appends to olsProfiles after the -8
        // row. Existing entries are not updated.
        for (Profile serverProfile : profiles) {
            boolean found = false;
            for (Profile p : this.profiles) {
                if (p.getId() == serverProfile.getId()) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                this.profiles.add(0, serverProfile);
                addSelectionProfile(serverProfile);
            }
        }
    }

    /**
     * counts and computes a unique bitmask signature of the types of objects the profile is handling
     *
     * @return
     */
    private int getMediaTypeMask() {
        // Sums one bit per media type present. For example, images plus others gives 1+4=5, and
        // videos alone gives 2.
        Map<Integer, Integer> counts = countMediaTypes(getShareDetails());
        int images = (counts.get(1) > 0 ? 1 : 0);
        int videos = (counts.get(2) > 0 ? 2 : 0);
        int others = (counts.get(4) > 0 ? 4 : 0);

        return (images + videos + others);
    }

    /** Server and cache callback handlers **/

    protected void onGetDevice(Device androidDevice) {
        // A null device falls back to the cached device. An error device with code 258 triggers
        // refreshAuthToken(null), and other errors change nothing. A supported device ensures a
        // single -2 entry and drops -4. An unsupported one swaps -2 for a fresh -4 prompt. Either
        // way the add-profile row is re-appended and the lists redrawn.
        String desktopPrivacy;

        boolean validatedDevice = false;

        Log.i("ShareOnlineActivity", "onGetDevice");

        if (androidDevice == null || androidDevice.hasError() || androidDevice == null) {
            if (androidDevice != null && androidDevice.hasError()) {
                int errorCode = androidDevice.getError().getErrorCode();
                if (errorCode == 258) {
                    refreshAuthToken(null);
                }
            } else {
                refreshDeviceState();
            }
        }
        else {
            validatedDevice = isTransferModeSupported(androidDevice);

            if (validatedDevice) {
                // The desktop row's second line is the send_comp text formatted with the device's
                // desktop id.
                desktopPrivacy = String.format(getString(R.string.send_comp), androidDevice.getDesktopId());

                Log.i("ShareOnlineActivity", "addDesktopOption");
                boolean shouldAdd = true;
                if (profiles != null) {
                    Iterator<Profile> iterator = profiles.iterator();
                    while (iterator.hasNext()) {
                        Profile aProfile = iterator.next();
                        if (aProfile.getId() == -2) {
                            shouldAdd = false;
                        }
                        else if (aProfile.getId() == -4) {
                            // Removing the prompt row from both lists keeps the prompt and the
                            // desktop entry from showing together.
                            iterator.remove();
                        }
                    }
                    iterator = eyefiViewProfiles.iterator();
                    while (iterator.hasNext()) {
                        Profile aProfile = iterator.next();
                        if (aProfile.getId() == -2) {
                            shouldAdd = false;
                        }
                        else if (aProfile.getId() == -4) {
                            iterator.remove();
                        }
                    }

                    if (shouldAdd) {
                        Profile profile = new Profile();
                        profile.setId(-2);
                        profile.setTitle(getString(R.string.comp));
                        profile.setPrivacy(desktopPrivacy);

                        profiles.add(profile);
                        eyefiViewProfiles.add(profile);
                    }
                }

                // Only a supported device is cached, so later isDeviceCompatible checks use it.
                cacheDevice(androidDevice);

            } else {
                boolean has_local_only_flag = androidDevice.hasAnyValidLocalDestination();

                String comp_prompt = getString(R.string.comp_prompt);

                // A device with a valid local-only destination gets the media prompt text and has
                // its cached data cleared. The click listeners compare this title with comp_prompt
                // to choose the help message.
                if (has_local_only_flag) { // modify message
                    comp_prompt = getString(R.string.comp_prompt_media);
                    cacheDevice(null);
                }

                Profile profile;
                Log.i("ShareOnlineActivity", "removeDesktopOption");
                if (profiles != null) {
                    Iterator<Profile> iterator = profiles.iterator();
                    while (iterator.hasNext()) {
                        Profile aProfile = iterator.next();
                        if (aProfile.getId() == -2 || aProfile.getId() == -4) {
                            iterator.remove();
                        }
                    }
                    iterator = eyefiViewProfiles.iterator();
                    while (iterator.hasNext()) {
                        Profile aProfile = iterator.next();
                        if (aProfile.getId() == -2 || aProfile.getId() == -4) {
                            iterator.remove();
                        }
                    }

                    profile = new Profile();
                    profile.setTitle(comp_prompt);
                    profile.setId(-4);
                    profiles.add(profile);
                    eyefiViewProfiles.add(profile);
                }
            }

        }
        // Removes every -8 and -16 entry from profiles and appends one -8, so that row ends up
        // last in profiles. olsProfiles is not touched here.
        if (profiles != null) {
            Iterator<Profile> iterator = profiles.iterator();
            while (iterator.hasNext()) {
                Profile aProfile = iterator.next();
                if (aProfile.getId() == -8 || aProfile.getId() == -16) { // remove OLS add and group seperator
                    iterator.remove();
                }
            }
            new Profile();
            Profile profile = new Profile();
            profile.setTitle(getString(R.string.addols));
            profile.setId(-8);
            profiles.add(profile);
        }

        // Skipped until populateProfiles has built the adapters.
        if (eyefiViewAdapter != null) {
            refreshAdapters();
        }

    }


    /**
     * A false return from populateProfiles, meaning no fetch started, or a null list makes
     * forcedRefresh true. With the API reachable, a server fetch then starts here even when
     * populateProfiles skipped it because of skipNextFetch or authentication. Otherwise the cached
     * device is applied and the spinner stopped.
     */
    protected void onGetProfilesFromDatabase(List<Profile> profiles) {
        // fetch from the server when the local profiles did not already start a fetch
        boolean forcedRefresh = profiles != null ? !populateProfiles(profiles) : true;
        if (forcedRefresh && EyeFiAndroid.isApiCallViable()) {
            fetchServerProfiles();
        } else {
            refreshDeviceState();
            this.setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * Closes the wait dialog and starts the device lookup when the API is reachable. With the DAO
     * open, a non-empty result whose first entry has no error replaces the stored profiles and is
     * merged into the lists. A first entry with an error counts as an invalid result: the database
     * is left alone and nothing is merged. The list must be non-null.
     */
    protected void onGetProfilesFromServer(List<Profile> profiles) {
        if (basicWaitDialog != null) {
            basicWaitDialog.dismiss();
            basicWaitDialog = null;
            basicWaitDialogShow = false;
        }

        if (EyeFiAndroid.isApiCallViable()) {
            EyeFiAndroid application = (EyeFiAndroid) getApplication();
            new DeviceProfilesTask().execute(application.getApiService().getDeviceService(),
                    EyeFiAndroidUtils.getMacAddressOfAndroidDevice(this));
        }

        boolean isInvalidProfile = false;
        if (profileDao != null) {
            if (profiles.size() > 0) {
                Profile firstProfile = profiles.get(0);

                if (firstProfile == null || firstProfile.hasError()) {
                    isInvalidProfile = true;
                } else {
                    // Clears the database first so it mirrors the server list. Null privacy is
                    // stored as "". Selection flags are written again from checkedProfiles for
                    // positive ids after each add.
                    profileDao.clearAll();
                    for (Profile profile : profiles) {
                        final String message = "Adding profile " + profile.getId() + " " + profile.getTitle() + " "
                                + profile.getUserName() + " " + profile.getPrivacy();

                        if (profile.getPrivacy() == null) {
                            profile.setPrivacy("");
                        }
                        profileDao.addProfile(profile);

                        if (checkedProfiles.containsKey(profile.getId()) && profile.getId() > 0) {
                            profileDao.setSelected(profile.getId(), checkedProfiles.get(profile.getId()) ? 1 : 0);
                        }
                    }
                }
            }
            // Prevents the next populateProfiles call from starting a second server fetch for data
            // that was just received.
            skipNextFetch = true;
            if (!isInvalidProfile) {
                mergeServerProfiles(profiles);
            }
            refreshAdapters();
        }

        this.setProgressBarIndeterminateVisibility(false);
        isDeviceCompatible();
        // Shows the list and button that fetchServerProfiles hid.
        setListsVisible(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Share details are released only when the activity is destroyed, so they survive stop and
        // restart.
        clearShareDetails();
    }

    private void addSelectionProfile(Profile aProfile) {
        // -2 is never routed here; onGetDevice adds it. -3 is replaced by a fresh entry with
        // localized title and prompt. Every other id, -4 and -8 included, goes to olsProfiles.
        if (aProfile.getId() != -2 && aProfile.getId() != -3) {
            Log.i("ShareOnlineActivity", "ols :"+aProfile.getTitle());
            olsProfiles.add(aProfile);
        } else  if (aProfile.getId() == -3) {
            Profile pview = new Profile();
            pview.setTitle(getString(R.string.eyefiView));
            pview.setPrivacy(getString(R.string.view_prompt));
            pview.setId(-3);
            eyefiViewProfiles.add(pview);
        }
    }
    /* profile api call to return collection of profiles */
    private final class ServerProfilesTask extends AsyncTask {
        /**
         * params are the profiles service, a job signature that may be null, and the media mask,
         * where null becomes 0. The list returned by the service is passed on the UI thread to
         * onGetProfilesFromServer.
         */
        @Override
        protected Object doInBackground(Object... params) {
            IProfilesService service = (IProfilesService) params[0];
            String jobSignature = params[1] != null ? params[1].toString() : null;
            int mediaTypes = params[2] != null ? Integer.parseInt(params[2].toString()) : 0;
            return service.getProfiles(jobSignature, mediaTypes);
        }

        @Override
        protected void onPostExecute(Object result) {
            List<Profile> profileList = (List<Profile>) result;
            onGetProfilesFromServer(profileList);
        }
    }

    /**
     * params are the device service and the device MAC; params[1] must be non-null for toString.
     * The result, possibly an error device, goes to onGetDevice.
     */
    private final class DeviceProfilesTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            IDeviceService service = (IDeviceService) params[0];
            return service.getDevice(params[1].toString());
        }

        @Override
        protected void onPostExecute(Object result) {
            Device androidDevice = (Device) result;
            onGetDevice(androidDevice);
        }

    }

    /*
    * OLS profile listing adapter used by the ListView in the share
    * interface to help manage profiles
    */
    protected class SelectionAdapter extends ArrayAdapter<Profile> {

        /**
         * Holds the same list object as olsProfiles, which getView reads directly by position.
         */
        ArrayList<Profile> profileItems;

        public SelectionAdapter(Context context, int textViewResourceId, ArrayList<Profile> items) {
            super(context, textViewResourceId, items);
            this.profileItems = items;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;
            if (position == profileItems.size() - 2) {
                viewType = -2;
            } else {
                viewType = 1;
            }
            return viewType;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // A recycled row is reused, but separator rows inflate their own layout and ignore
            // convertView.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.profile_row, null);
            }

            // Placeholder tag, replaced by the profile id for every non-null item.
            v.setTag(-100);

            Profile profile = olsProfiles.get(position);
            if (profile != null) {
                int id = profile.getId();
                if (id == -16) {
                    v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.profile_row_separator, null);
                    TextView separatorTitle = (TextView) v.findViewById(R.id.separator_name);
                    separatorTitle.setText(profile.getTitle());
                    v.setTag(id);
                }
                else if (id == -8) {
                    TextView bname = (TextView) v.findViewById(R.id.profile_name);
                    bname.setText(profile.getTitle());
                    bname = (TextView) v.findViewById(R.id.profile_privacy);
                    bname.setText("");
                    RadioButton rb = (RadioButton) v.findViewById(R.id.profile_check);
                    rb.setVisibility(View.GONE);
                    v.setTag(id);
                } else {

                    // The second line shows "user (privacy)" when the user name is non-empty and
                    // the trimmed privacy is longer than 1 character, otherwise the user name
                    // alone, or privacy when there is no user name. For example, "u" with " public
                    // " shows "u (public)", while "u" with "x" shows "u".
                    String userName = profile.getUserName();

                    v.setTag(id);

                    TextView profileTitle = (TextView) v.findViewById(R.id.profile_name);
                    profileTitle.setText(profile.getTitle());

                    profileTitle = (TextView) v.findViewById(R.id.profile_privacy);

                    String privacy = profile.getPrivacy();
                    if (userName != null && userName.length() > 0) {
                        if (privacy != null) {
                            String trimmedPrivacy = privacy.trim();
                            if (trimmedPrivacy.length() > 1) {
                                userName = userName + " (" + trimmedPrivacy + ")";
                            }
                        }
                        profileTitle.setText(userName);
                    }
                    else if (privacy != null) {
                        profileTitle.setText(privacy);
                    }
                    else {
                        profileTitle.setText("");
                    }

                    TextView profileId = (TextView) v.findViewById(R.id.profile_id);
                    profileId.setText(Integer.toString(id));

                    RadioButton rb = (RadioButton) v.findViewById(R.id.profile_check);
                    ImageView profileHelpImage = (ImageView) v.findViewById(R.id.profile_help_image);
                    // Prompt rows (-4) show an info icon instead of a radio button. Every other
                    // row's radio mirrors checkedProfiles.
                    if (id != -4) {
                        boolean checked = checkedProfiles.containsKey(id) ? checkedProfiles.get(id) : false;
                        rb.setChecked(checked);
                        rb.setVisibility(View.VISIBLE);
                        profileHelpImage.setVisibility(View.GONE);
                    } else {
                        rb.setVisibility(View.GONE);
                        profileHelpImage.setImageResource(android.R.drawable.ic_dialog_info);
                        profileHelpImage.setVisibility(View.VISIBLE);
                    }
                }
            }

            return v;

        }
    }

    private AdapterView.OnItemClickListener selectionClickListener = new AdapterView.OnItemClickListener() {

        // -8 opens AddProfileActivity with the media mask and -4 shows help. Any other row sets
        // every other olsProfiles id to false and flips the clicked id based on its radio's
        // current state, which gives single selection.
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            Profile profile = (Profile) parent.getItemAtPosition(position);

            String pTitle = "profile click listener :" + profile.getTitle();

            if (profile.getId() == -8) {
                Intent intent = new Intent(ShareOnlineActivity.this, AddProfileActivity.class);
                intent.putExtra("mediaType", getMediaTypeMask());
                startActivity(intent);
            } else if (profile.getId() != -4) {
                RadioButton rb = (RadioButton) v.findViewById(R.id.profile_check);
                int profileId = (int) profile.getId();
                boolean isChecked = rb.isChecked();

                // unchecks every other OLS profile and toggles the clicked one
                for (Profile pr : olsProfiles) {
                    if (pr.getId() != profileId) {
                        checkedProfiles.put(pr.getId(), false);
                    } else if (isChecked) {
                        checkedProfiles.put(profileId, false);
                    } else {
                        checkedProfiles.put(profileId, true);
                    }
                }
                refreshAdapters();
            } else {
                // The help text follows the prompt title that onGetDevice set: comp_prompt selects
                // comp_prompt_msg, and any other title selects the media variant.
                String messageDetail = getString(R.string.comp_prompt_msg);
                if (!profile.getTitle().equals(getString(R.string.comp_prompt))) {
                    messageDetail = getString(R.string.comp_prompt_media_msg);
                }
                showHelp(messageDetail);
            }
        }
    };

    /* eye-fi view profile listing adapter */
    protected class SelectionAdapterEyefiView extends ArrayAdapter<Profile> {

        /**
         * Same row rules as SelectionAdapter, but with a checkbox on profile_eyefiview_row rows
         * and no special separator or add-profile rows.
         */
        ArrayList<Profile> profileItems;

        public SelectionAdapterEyefiView(Context context, int textViewResourceId, ArrayList<Profile> items) {
            super(context, textViewResourceId, items);
            this.profileItems = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.profile_eyefiview_row, null);
            }

            v.setTag(-100);

            Profile profile = profileItems.get(position);
            if (profile != null) {
                int id = profile.getId();
                String userName = profile.getUserName();

                v.setTag(id);

                TextView profileTitle = (TextView) v.findViewById(R.id.profile_name);
                profileTitle.setText(profile.getTitle());

                profileTitle = (TextView) v.findViewById(R.id.profile_privacy);

                String privacy = profile.getPrivacy();
                if (userName != null && userName.length() > 0) {
                    if (privacy != null) {
                        String trimmedPrivacy = privacy.trim();
                        if (trimmedPrivacy.length() > 1) {
                            userName = userName + " (" + trimmedPrivacy + ")";
                        }
                    }
                    profileTitle.setText(userName);
                }
                else if (privacy != null) {
                    profileTitle.setText(privacy);
                }
                else {
                    profileTitle.setText("");
                }

                TextView profileId = (TextView) v.findViewById(R.id.profile_id);
                profileId.setText(Integer.toString(id));

                CheckBox cb = (CheckBox) v.findViewById(R.id.profile_check);
                ImageView profileHelpImage = (ImageView) v.findViewById(R.id.profile_help_image);
                if (id != -4) {
                    boolean checked = checkedProfiles.containsKey(id) ? checkedProfiles.get(id) : false;
                    cb.setChecked(checked);
                    cb.setVisibility(View.VISIBLE);
                    profileHelpImage.setVisibility(View.GONE);
                } else {
                    cb.setVisibility(View.GONE);
                    profileHelpImage.setImageResource(android.R.drawable.ic_dialog_info);
                    profileHelpImage.setVisibility(View.VISIBLE);
                }
            }

            return v;

        }
    }

    private AdapterView.OnItemClickListener eyefiViewClickListener = new AdapterView.OnItemClickListener() {

        // Each entry toggles on its own without clearing others. A missing key becomes true, and
        // -8 and -4 behave as in selectionClickListener.
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            Profile profile = (Profile) parent.getItemAtPosition(position);

            if (profile.getId() == -8) {
                Intent intent = new Intent(ShareOnlineActivity.this, AddProfileActivity.class);
                intent.putExtra("mediaType", getMediaTypeMask());
                startActivity(intent);
            } else if (profile.getId() != -4) {
                if (checkedProfiles.containsKey(profile.getId())) {
                    checkedProfiles.put(profile.getId(), !checkedProfiles.get(profile.getId()));
                } else {
                    checkedProfiles.put(profile.getId(), true);
                }
                refreshAdapters();

            } else {
                String messageDetail = getString(R.string.comp_prompt_msg);
                if (!profile.getTitle().equals(getString(R.string.comp_prompt))) {
                    messageDetail = getString(R.string.comp_prompt_media_msg);
                }
                showHelp(messageDetail);
            }
        }
    };
}
