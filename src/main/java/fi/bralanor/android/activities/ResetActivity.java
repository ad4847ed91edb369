/*
 * Handles signing out of, or deleting, the user's account once the user confirms. If no
 * authenticated user is present, onStart refreshes the auth token and gives it an intent back to
 * this screen; otherwise it shows the reset layout. After the user confirms, a background
 * LogoutTask calls the service, and its result returns to onDeauth on the main thread. onDeauth
 * then clears the local tables, saved networks and cached values. The five DAO fields are opened
 * lazily in onDeauth and closed in onStop, so each exists only between a successful deauth and the
 * next stop.
 */
package fi.bralanor.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.dao.IDeviceDao;
import fi.bralanor.android.dao.IDeviceUploadDao;
import fi.bralanor.android.dao.IProfileDao;
import fi.bralanor.android.dao.IServerUploadDao;
import fi.bralanor.android.dao.IWifiDao;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.dao.sql.SqlDeviceUploadDao;
import fi.bralanor.android.dao.sql.SqlProfileDao;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.dao.sql.SqlWifiDao;
import fi.bralanor.android.net.APConnect;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.IAuthService;
import fi.bralanor.api.services.IUserService;

/**
 * Activity class for signing out of user account, or
 * for deleting the account.
 *
 */
public class ResetActivity extends BaseActivity {

    /** Tag for logging. */
    private static final String TAG = "ResetActivity";

    /**
     * This DAO and the four below stay null until onDeauth needs them, and onStop closes them and
     * sets them back to null.
     */
    private IServerUploadDao serverUploadDao;

    private IDeviceUploadDao deviceUploadDao;

    private IProfileDao profileDao;

    private IDeviceDao deviceDao;

    private IWifiDao wifiDao;

    @Override
    protected void onStart() {
        super.onStart();

        // Until a user is authenticated the layout is not set, so the click handlers below cannot
        // run before the token refresh reopens this activity.
        if (!isCurrentUserAuthenticated()) {
            refreshAuthToken(new Intent(this, ResetActivity.class));

        } else {
            setContentView(R.layout.reset);
            setNavBarText(R.string.prefAccountSettings_title);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Each DAO is closed and then set to null, so a later onDeauth in this same instance opens
        // a new one rather than reusing a closed one.
        if (serverUploadDao != null) {
            serverUploadDao.close();
            serverUploadDao = null;
        }
        if (deviceUploadDao != null) {
            deviceUploadDao.close();
            deviceUploadDao = null;
        }
        if (profileDao != null) {
            profileDao.close();
            profileDao = null;
        }
        if (deviceDao != null) {
            deviceDao.close();
            deviceDao = null;
        }
        if (wifiDao != null) {
            wifiDao.close();
            wifiDao = null;
        }
    }

    /**
     * Asks for confirmation first; only the positive button starts the logout, and cancel just
     * dismisses the dialog.
     */
    public void signoutClickHandler(View view)
    {
        new AlertDialog.Builder(this)
            .setTitle(R.string.switchConfirm)
            .setMessage(getString(R.string.reset_sure))
            .setPositiveButton(getString(R.string.prefSignOut_summary), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // The flag is raised before the logout starts, so UploadActivity can see that
                    // a sign-out message is waiting.
                    if (EyeFiAndroid.mobiCardRegistered)
                        UploadActivity.signoutMessagePending = true;
                    Log.i(TAG, "User confirmed that they wan to log out of their account");
                    EyeFiAndroid app = ((EyeFiAndroid)getApplication());
                    // The second argument is false, so LogoutTask takes the deauthorize branch and
                    // casts the first argument to IAuthService.
                    new LogoutTask().execute(app.getApiService().getAuthService(), false);
                }
            })
            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    Log.i(TAG, "cancel singout");
                    dialog.cancel();
                }
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
    }

    /**
     * finish runs before goSettings, so this screen leaves the back stack and the settings screen
     * is shown.
     */
    public void cancelClickHandler(View view) {
        Log.i(TAG, "User backed out of logging out of their account");
        finish();
        EyeFiAndroidUtils.goSettings(this);
    }

    protected void onDeauth(IEyeFiApiResponse response, Boolean deleteAccount) {
        // A response with no error, or with error code 6, is treated as a successful logout; any
        // other error is only logged, and every local value is left as it was.
        if (response.hasError()
                && response.getError().getErrorCode() != 6) {

            Log.e(TAG, "logout API call failed " + response.getError());

        } else {
            // The DAOs are opened here rather than in onStart because they are needed only once
            // the server has accepted the logout.
            if (serverUploadDao == null) {
                serverUploadDao = new SqlServerUploadDao();
                serverUploadDao.initialize(getApplicationContext());
            }
            if (deviceUploadDao == null) {
                deviceUploadDao = new SqlDeviceUploadDao();
                deviceUploadDao.initialize(getApplicationContext());
            }
            if (profileDao == null) {
                profileDao = new SqlProfileDao();
                profileDao.initialize(getApplicationContext());
            }
            if (deviceDao == null) {
                deviceDao = new SqlDeviceDao();
                deviceDao.initialize(getApplicationContext());
            }
            if (wifiDao == null) {
                wifiDao = new SqlWifiDao();
                wifiDao.initialize(getApplicationContext());
            }

            // Only an account deletion resets accountCreated and auoneAppValid; a plain sign-out
            // leaves both as they were.
            if (deleteAccount) {
                Log.i(TAG, "Deleting account: cleanup app vars");
                EyeFiAndroid.auoneAppValid = false;
                SharedPreferences prefs = EyeFiAndroid.mContext.getSharedPreferences("eyefi", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("accountCreated", false);
                editor.commit();
            }

            // Upload, profile and device-upload tables are cleared for both sign-out and deletion;
            // the device and wifi tables are cleared further down, only on deletion.
            EyeFiAndroid.auoneCheckComplete = false;
            onDeauthorized(true, null);
            serverUploadDao.clearAll();
            profileDao.clearAll();
            deviceUploadDao.clearAll();

            Intent intent = new Intent();
            intent.setAction("fi.bralanor.android.events.EyeFiMediaStopServices");
            sendBroadcast(intent);

            // Removes every soft AP network that APConnect manages, so the phone does not rejoin a
            // card network after logout; the helper is closed straight away.
            APConnect ap = new APConnect(getApplicationContext());
            ap.initialize(getApplicationContext());
            ap.removeAllSoftAPNetworks();
            ap.close();

            // Overwrites the cached device list in the "eyefi" store so it is not shown to the
            // next account.
            SharedPreferences prefs = EyeFiAndroid.mContext.getSharedPreferences("eyefi", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("devListCache", "");
            editor.commit();

            if (deleteAccount) {
                deviceDao.clearAll();
                wifiDao.clearAll();
            }

            // Runs only on the success path; after a failure the activity stays open.
            finish();
        }
    }

    /**
     * Task that calls the deauthorize or delete-user API on a background thread.
     */
    private final class LogoutTask extends AsyncTask<Object, Void, Object> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
         * visible on the main thread.
         */
        Boolean deleteAccount;

        @Override
        protected final Object doInBackground(Object[] params) {
            // params must hold a service object at index 0 and a Boolean at index 1; true selects
            // deleteUser on an IUserService, false selects deauthorize on an IAuthService.
            deleteAccount = (Boolean)params[1];
            if (deleteAccount) {
                return ((IUserService)params[0]).deleteUser();
            } else {
                return ((IAuthService)params[0]).deauthorize();
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, so onDeauth can touch views, preferences and the DAOs
            // directly.
            onDeauth((IEyeFiApiResponse)result, deleteAccount);
        }
    }
}
