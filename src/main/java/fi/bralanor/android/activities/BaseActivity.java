/*
 * Base activity for the app's screens: it signs the user in or creates an account, registers the
 * phone as an upload device, and clears everything again on deauthorization. executeAuth and
 * executeCreateAccount show a progress dialog and start AuthorizeTask or CreateAccountTask. Each
 * task finds or looks up the device MAC and calls the API. inspectUser then runs on the UI thread:
 * it saves the credentials and either goes straight to the target activity or runs AddDeviceTask,
 * which leads to postAddDevice. The steps share the "eyefi" shared preferences and three volatile
 * flags that background threads write and the UI thread reads. The wait dialog's state is saved in
 * onPause and rebuilt in onResume.
 */
package fi.bralanor.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.net.APConnect;
import fi.bralanor.android.services.ConnectivityTask;
import fi.bralanor.android.services.EyeFiMediaService;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.api.EyeFiApiError;
import fi.bralanor.api.EyeFiUserCredential;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.domain.User;
import fi.bralanor.api.json.JsonEyeFiService;
import fi.bralanor.api.services.IAuthService;
import fi.bralanor.api.services.IDeviceService;
import fi.bralanor.api.services.IUserService;
import fi.bralanor.api.util.EyeFiApiConstants;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseActivity extends SherlockActivity
{
    /**
     * Set true by AuthorizeTask or CreateAccountTask when no MAC is stored yet. While true,
     * inspectUser takes the device-registration branch instead of going straight on. postAddDevice
     * resets it to false. It is volatile because doInBackground writes it on a worker thread and
     * the UI thread reads it.
     */
    private volatile boolean deviceRegistering = false;
    /**
     * Set only on the account-creation path. It keeps inspectUser on the registration branch even
     * when a valid stored MAC is already present.
     */
    private volatile boolean macLookupPending = false;
    /**
     * Set true by CreateAccountTask just before it calls the service. It turns on the verification
     * email in inspectUser, the extra device update in AddDeviceTask, and the redirect in
     * startNextActivity.
     */
    private volatile boolean createAccountRequired = false;
    protected static final int MENU_EXIT_PREVIEW = 3;
    protected static final int MENU_ENTER_PREVIEW = 2;
    protected static final int MENU_SETTINGS = 1;
    protected static final int MENU_HOME = 0;
    protected static final int MENU_STATUS = 3;
    protected static final int MENU_HELP = 4;
    protected static final int MENU_MORE = 5;
    /**
     * Set true in onStop so subclasses can tell that the activity has left the foreground.
     */
    protected boolean activityStopped = false;
    private Dialog moreDialog = null;
    protected ArrayAdapter<CharSequence> moreAdapter;
    private Dialog networkDialog = null;
    private APConnect apConnect = null;
    private Handler replyHandler = null;
    /**
     * Records in onPause whether the progress dialog was visible, so onResume can rebuild it from
     * the title, message and cancelable values below.
     */
    protected boolean waitDialogShowing = false;
    protected ProgressDialog waitDialog;
    protected String waitDialogTitle;
    protected String waitDialogMessage;
    protected boolean waitDialogCancelable = true;
    private String macAddress;
    /**
     * Prefix for URLs of pages bundled in the APK assets, suitable for passing to loadHelp.
     */
    public final static String androidAssetPrefix = "file:///android_asset/";

    /**
     * Dismisses the dialog and also clears waitDialogShowing, so a later onResume does not
     * recreate it.
     */
    protected void clearDialog()
    {
        if (waitDialog != null)
        {
            waitDialog.dismiss();
            waitDialogShowing = false;
            waitDialog = null;
        }
    }

    /**
     * Hook for subclasses; the base activity reports that no registration is in progress.
     */
    protected boolean inRegistration()
    {
        return false;
    }

    /**
     * Commits synchronously, so the flag is already stored when this returns.
     */
    protected void setPreviewMode(boolean state)
    {
        SharedPreferences sp = getSharedPreferences("eyefi", 0);
        SharedPreferences.Editor e = sp.edit();

        e.putBoolean("enable_trade_show_mode", state);

        e.commit();
    }

    protected void goSettings()
    {
        EyeFiAndroidUtils.goSettings(this);
    }

    /**
     * The default ignores which entry was chosen and always opens help; subclasses override this
     * to act on the item text or position.
     */
    protected void processMoreListSelection(CharSequence v, View view, int position, long id)
    {
        FlurryAgent.logEvent("menu_help");
        EyeFiAndroidUtils.goHelp(this);
    }

    protected ArrayAdapter<CharSequence> getMenuArray()
    {
        return ArrayAdapter.createFromResource(this, R.array.mainMoreList, R.layout.more_item);
    }

    /**
     * Reloads moreAdapter on every call, so the click listener looks items up in the list that is
     * actually shown. With main true the dialog uses a translucent full-screen theme; otherwise it
     * uses the standard dialog theme. It always returns true, which suits callers that handle menu
     * events.
     */
    protected boolean doMore(boolean main)
    {
        Dialog d;

        moreAdapter = getMenuArray();

        if (main)
        {
            d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        }
        else
        {
            d = new Dialog(this, android.R.style.Theme_Dialog);
        }

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);

        d.setContentView(R.layout.more_list);

        ListView lv = (ListView) d.findViewById(R.id.list);
        lv.setAdapter(moreAdapter);

        lv.setOnItemClickListener(moreItemClickListener);

        // Kept so the item click listener and onPause can dismiss this dialog.
        moreDialog = d;

        d.show();

        return true;
    }

    /** Dialog more list */
    private AdapterView.OnItemClickListener moreItemClickListener = new AdapterView.OnItemClickListener()
    {
        // Dismisses the dialog before dispatching, so the handler may open a new dialog or
        // activity without this one lingering behind it.
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            String temp = "Clicked pos" + position + " id=" + id + " view_id=" + view.getId();

            if (moreDialog != null)
            {
                moreDialog.dismiss();
            }

            processMoreListSelection(moreAdapter.getItem(position), view, position, id);
        }
    };

    /* really just the home button on the original design */
    protected View.OnClickListener actionBarClickListener = new View.OnClickListener()
    {
        // Opens the more list in its main style, as the action bar's home button.
        public final void onClick(View v)
        {
           doMore(true);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Falls back to the SherlockActivity handling only when the shared utility did not
        // recognise the item ID.
        boolean handled = EyeFiAndroidUtils.handleOptionsItemSelected(this, item.getItemId());
        
        if(!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        else
        {
            return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // From API 11 the overflow menu is forced on devices that have a hardware menu key.
        // Returning false means this class itself shows no options menu.
        if (Build.VERSION.SDK_INT >= 11)
        {
            hackMenuButton();
        }
        
        return false;
    }
    
    /**
     * Shows a help page in a WebView inside an alert dialog. Links clicked in the page open
     * externally through ExternalUrlWebViewClient, while the first page is loaded by loadUrl
     * directly.
     */
    protected void loadHelp(String guide)
    {
        View v = LayoutInflater.from(this).inflate(R.layout.help, null);
        WebView wv = (WebView)v.findViewById(R.id.webview);
        wv.setWebViewClient(new ExternalUrlWebViewClient());
        wv.getSettings().setJavaScriptEnabled(true);
        wv.clearFormData();
        wv.clearView();

        wv.loadUrl(guide);

        AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);

        // If the package lookup fails, the version stays empty and the title reads as the app name
        // followed by " - ".
        String version = "";
        try
        {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException x)
        {
            ;
        }

        aboutBuilder.setTitle(String.format("%s - %s", getString(R.string.app), version));
        aboutBuilder.setView(v);
        // The OK button only closes the dialog.
        aboutBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public final void onClick(final DialogInterface dialog, final int whichButton)
            {
                ;
            }
        });

        aboutBuilder.show();
    }

    protected void stopAnimation(List<View> views)
    {
        for (View view : views)
        {
            view.clearAnimation();
        }
    }

    /**
     * fadeIn and fadeOut differ only in the animation resource; animateViews decides each view's
     * visibility.
     */
    protected void fadeIn(List<View> views)
    {
        animateViews(R.anim.fade_in, views);
    }

    protected void fadeOut(List<View> views)
    {
        animateViews(R.anim.fade_out, views);
    }

    /**
     * Uses the credentials stored in the "eyefi" preferences. If either is empty, the user is
     * deauthorized and the next activity is started; otherwise executeAuth runs with a progress
     * title so the wait dialog appears.
     */
    protected void refreshAuthToken(final Intent returnIntent)
    {
        SharedPreferences settings = getSharedPreferences("eyefi", 0);
        String login = settings.getString("login", "");
        String password = settings.getString("password", "");

        if (login.equals("") || password.equals(""))
        {
            Log.e("BaseActivity", "onDeauth");
            onDeauthorized(true, returnIntent);
        }
        else
        {
            String text = getString(R.string.authenticating);

            executeAuth(login, password, text, returnIntent);
        }
    }

    protected boolean isCurrentUserAuthenticated()
    {
        // Counts as authenticated only when a current user exists and reports itself as
        // authorized.
        User u = ((EyeFiAndroid) getApplication()).getCurrentUser();

        if (u != null && u.isAuthorized())
        {
            return true;
        }

        return false;
    }

    /**
     * Only codes 500 and 11 have messages; every other code yields an empty string, which callers
     * then show as-is.
     */
    protected String getErrorMessage(int errCode)
    {
        String desc = "";
        switch (errCode)
        {
        case 500:
            desc = getString(R.string.apiDown);
            break;
        case 11:
            desc = getString(R.string.apiDeviceNotOurs);
            break;
        default:
            break;
        }

        return desc;
    }
    
    /**
     * The credential check runs only when no return intent is given. With a return intent, even
     * empty credentials go to AuthorizeTask. An empty progress title skips the dialog entirely,
     * and an existing waitDialog is reused rather than replaced.
     */
    protected void executeAuth(String login, String password, String progressTitle, Intent returnIntent)
    {
        EyeFiAndroid app = (EyeFiAndroid) getApplication();

        if (returnIntent == null && areCredentialsPresent(login, password) == false)
        {
            // Login state 4 is set before deauthorizing without starting a new activity.
            app.setLoginState(4);
            onDeauthorized(false, returnIntent);
        }
        else
        {
            if (progressTitle.length() > 0)
            {
                if (waitDialog == null)
                {
                    waitDialog = ProgressDialog.show(BaseActivity.this, progressTitle,
                            getString(R.string.authenticating));
                }

                waitDialog.setCancelable(true);
                waitDialog.setCanceledOnTouchOutside(true);
                // Cancelling the dialog by back press or outside touch is treated as a
                // connectivity failure, which hides the dialog. The task keeps running and its
                // result still reaches inspectUser.
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    public final void onCancel(DialogInterface dialog)
                    {
                        onFailedAuthDueToNetworkConnectivity();
                    }
                });

                // Saved so that onResume can rebuild an equivalent dialog if the activity is
                // paused mid-request.
                this.waitDialogTitle = progressTitle;
                this.waitDialogMessage = getString(R.string.authenticating);
                this.waitDialogCancelable = true;

                waitDialog.show();
            }

            // With no return intent, a successful sign-in leads to UploadActivity.
            Intent newIntent = returnIntent == null ? new Intent(getBaseContext(), UploadActivity.class) : returnIntent;

            // Argument order matters: AuthorizeTask reads index 0 as the auth service, 1 as login,
            // 2 as password and 3 as the target intent.
            new AuthorizeTask().execute(
                    app.getApiService().getAuthService(),
                    login,
                    password,
                    newIntent);
        }
    }

    /** new Account */
    protected void executeCreateAccount(String login, String password, String progressTitle, Intent returnIntent,
            String promoCode)
    {
        // Follows the same flow as executeAuth, but the dialog cannot be cancelled and the request
        // goes to CreateAccountTask with a device service and an optional promo code.
        EyeFiAndroid app = (EyeFiAndroid) getApplication();

        if (returnIntent == null && areCredentialsPresent(login, password) == false)
        {
            app.setLoginState(4);
            onDeauthorized(false, returnIntent);
        }
        else
        {
            if (progressTitle.length() > 0)
            {
                if (waitDialog == null)
                {
                    waitDialog = ProgressDialog.show(BaseActivity.this, progressTitle,
                            getString(R.string.contacting));
                }

                // Account creation cannot be interrupted from the UI, and waitDialogCancelable
                // false carries that rule into the dialog rebuilt by setupWaitDialog after a
                // pause.
                waitDialog.setCancelable(false);
                waitDialog.setCanceledOnTouchOutside(false);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    public final void onCancel(DialogInterface dialog)
                    {
                        onFailedAuthDueToNetworkConnectivity();
                    }
                });

                this.waitDialogTitle = progressTitle;
                this.waitDialogMessage = getString(R.string.authenticating);
                this.waitDialogCancelable = false;

                waitDialog.show();
            }

            Intent newIntent = returnIntent == null ? new Intent(getBaseContext(), UploadActivity.class) : returnIntent;

            // On API 11 and later the task runs on the thread pool instead of the serial default
            // executor, so it does not wait behind other queued AsyncTasks. CreateAccountTask
            // reads parameters 0, 1, 2, 3 and 5; index 4, the device service, is passed but not
            // read there.
            if (Build.VERSION.SDK_INT >= 11)
            {
                new CreateAccountTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        app.getApiService().getUserService(),
                        login,
                        password,
                        newIntent,
                        app.getApiService().getDeviceService(),
                        promoCode);
            }
            else
            {
                new CreateAccountTask().execute(
                        app.getApiService().getUserService(),
                        login,
                        password,
                        newIntent,
                        app.getApiService().getDeviceService(),
                        promoCode);
            }
        }
    }

    /**
     * Both short overloads end in the three-argument version, with a null return intent and a null
     * error code.
     */
    protected void onDeauthorized(boolean startNewActivity)
    {
        onDeauthorized(startNewActivity, null);
    }

    protected void onDeauthorized(boolean startNewActivity, Intent returnIntent)
    {
        onDeauthorized(startNewActivity, returnIntent, null);
    }

    /**
     * Static so that code holding only a Context can sign the user out. It removes the
     * credentials, cached session values and the listed preferences in one commit, then calls
     * EyeFiAndroid.updatePreferences with the same context.
     */
    public static void removeAuthParameters(Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("eyefi", 0);
        SharedPreferences.Editor e = settings.edit();

        e.remove("login");
        e.remove("password");

        // Session data
        e.remove("fi.bralanor.android.cached_desktop_id");
        e.remove("fi.bralanor.android.cached_transfer_mode");
        e.remove("storedMac");

        // Preferences
        e.remove("consolidate_card_upload_notifications");
        e.remove("enable_trade_show_mode");
        e.remove("fi.bralanor.android.events.ENABLE_NOTIFICATIONS");
        e.remove("fi.bralanor.android.AUTO_CONNECT");
        e.remove("fi.bralanor.android.KEEP_SCREEN_ON");
        e.remove("fi.bralanor.android.ENABLE_PAUSE_ALL");
        e.remove("fi.bralanor.android.ENABLE_WIFI_ONLY");
        e.remove("enabled_relayed_desktop_uploads");
        e.remove("enable_automatic_camera_uploads");

        e.commit();
        EyeFiAndroid.updatePreferences(context);
    }

    /**
     * Acts only after an account-creation attempt. In that case it opens CreateAccountActivity and
     * carries newIntent as an extra so that screen can continue to the original target. Otherwise
     * it does nothing.
     */
    protected void startNextActivity(Intent newIntent)
    {
        if (createAccountRequired)
        {
            Intent ne = new Intent(this, CreateAccountActivity.class);
            ne.putExtra("fi.bralanor.android.RETURN_INTENT", newIntent);
            startActivity(ne);
        }
    }

    /**
     * Order of steps: wipe stored auth data, disable the share component, optionally start the
     * next activity, clear the current user, set login state 1, broadcast a stop to the media
     * services, and post a notification.
     */
    protected void onDeauthorized(boolean startNewActivity, Intent returnIntent, Integer errorCode)
    {
        Log.e("BaseActivity", "Deauthorized");

        removeAuthParameters(getApplicationContext());
        setShareOnlineEnabled(false);

        if( startNewActivity )
        {
            // The next activity is skipped when the current layout already contains the login
            // field, so a login screen does not relaunch itself.
            if ( findViewById(R.id.loginField) == null )
            {
                startNextActivity(returnIntent);
            }
        }
        
        final EyeFiAndroid app = (EyeFiAndroid) getApplication();
        app.setCurrentUser(null, null);
        app.setLoginState(1);

        Log.i("BaseActivity", "Stopping media services");

        Intent intent = new Intent("fi.bralanor.android.events.EyeFiMediaStopServices");
        getApplicationContext().sendBroadcast(intent);

        // Main deauth logic call complete
        final NotificationManager notifier = (NotificationManager) EyeFiAndroid.mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notice = new Notification(R.drawable.splash, "", System
                .currentTimeMillis());

        // An API_KEY_DISABLED error code changes the notification to ask the user to update the
        // app; every other case shows the generic deauthorization text.
        if (errorCode != null && errorCode == EyeFiApiConstants.API_KEY_DISABLED)
        {
            notice.setLatestEventInfo(getApplicationContext(), EyeFiAndroid.mContext
                    .getString(R.string.updateApp), EyeFiAndroid.mContext
                    .getString(R.string.pleaseUpdate), null);
        }
        else
        {
            notice.setLatestEventInfo(getApplicationContext(), EyeFiAndroid.mContext
                    .getString(R.string.deauthMsg), EyeFiAndroid.mContext
                    .getString(R.string.deauthMsgDetails), null);
        }

        // Tapping the notification opens AboutApplication with sign_in_mode 2.
        Intent notificationIntent = new Intent(EyeFiAndroid.mContext, AboutApplication.class);
        notificationIntent.putExtra("sign_in_mode", 2);

        PendingIntent pendingIntent = PendingIntent.getActivity(EyeFiAndroid.mContext, 0,
                notificationIntent, 0);

        // Auto-cancel removes the notification when it is tapped. The fixed ID 901 means repeated
        // deauthorizations replace one notification instead of stacking.
        notice.flags = Notification.FLAG_AUTO_CANCEL;
        notice.contentIntent = pendingIntent;

        notifier.notify(901, notice);
    }

    /**
     * Starts the media service through the application class, then broadcasts the start event for
     * components listening for it.
     */
    protected void startUploadService()
    {
        EyeFiAndroid.startMediaService();
        
        Intent intent = new Intent("fi.bralanor.android.events.EyeFiMediaStartServices");
        getApplicationContext().sendBroadcast(intent);
    }

    protected void stopUploadService()
    {
        // The stop request is sent only when the uploader service is found running.
        if (EyeFiAndroid.isServiceRunning("fi.bralanor.android.services.UploaderService"))
        {
            Log.i("BaseActivity", "Stopping uploader service");

            Intent service = new Intent();
            service.setAction("fi.bralanor.android.services.UploaderService");
            stopService(service);
        }
    }

    /**
     * Both values must differ from the empty string; for example, ("user", "") gives false.
     */
    private static boolean areCredentialsPresent(String login, String password)
    {
        return !"".equals(login) && !"".equals(password);
    }

    /**
     * Raw AsyncTask with parameters [auth service, login, password, return intent]. The password
     * and intent are kept in fields because onPostExecute receives only the result.
     */
    private final class AuthorizeTask extends AsyncTask
    {
        String m_password;
        Intent m_returnIntent;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            IAuthService authService = (IAuthService) params[0];

            m_password = params[2].toString();
            m_returnIntent = (Intent) params[3];

            // An empty stored MAC means this phone has not been registered. The MAC is then looked
            // up from the Wi-Fi manager and deviceRegistering is set, so inspectUser later
            // registers the device.
            String storedMac = EyeFiAndroid.mContext.getSharedPreferences("eyefi", 0).getString("storedMac", "");
            if (storedMac.equals(""))
            {
                Log.i("BaseActivity", "new registration...");
                deviceRegistering = true;

                macAddress = EyeFiAndroidUtils
                        .getDeviceIdentifierFromWifiManager(EyeFiAndroid.mContext);
                storedMac = macAddress;

                // Only identifiers longer than 11 characters are saved, the same threshold that
                // isValidMac uses. A shorter non-empty value is still used for this attempt but is
                // not stored.
                if (macAddress != null && macAddress.length() > 11)
                {
                    String temp = "Saving mac: " + macAddress;
                    SharedPreferences.Editor editor = getSharedPreferences(
                            "eyefi", 0).edit();
                    editor.putString("storedMac", macAddress);
                    editor.commit();
                }
            }

            User u;

            // Without a MAC no request is made. A User carrying the EYEFI_NO_DEVICE_MAC error is
            // built so that inspectUser shows the turn-on-Wi-Fi message and deauthorizes.
            if (storedMac == null || storedMac.equals(""))
            {
                // device not ready; don't set passwords, mac, etc in the template.
                u = new User();
                EyeFiApiError err = new EyeFiApiError();
                err.setErrorCode(EyeFiApiConstants.EYEFI_NO_DEVICE_MAC);
                err.setErrorMessage(getString(R.string.turnOnWifi));
                u.setError(err);
            }
            else
            {
                Log.i("BaseActivity", "Authorizing");
                u = authService.authorize(params[1].toString(), m_password, 1);
            }

            return u;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // onPostExecute runs on the UI thread, so inspectUser can safely touch dialogs and
            // start activities.
            User u = (User) result;

            inspectUser(u, m_password, m_returnIntent);

        }
    }

    /**
     * A login succeeds only when the User has no error and carries an auth token. The return value
     * reports only that; device registration may still be pending in AddDeviceTask.
     */
    public boolean inspectUser(User u, String password, Intent returnIntent)
    {
        boolean validLogin = false;

        if (!u.hasError() && u.getAuthToken() != null)
        {
            // authenticated or created; save the username/password to defined
            // prefs
            SharedPreferences settings = getSharedPreferences("eyefi", 0);
            SharedPreferences.Editor e = settings.edit();
            e.putString("login", u.getLogin());
            e.putString("password", password);
            e.putBoolean("accountCreated", true);
            EyeFiAndroid.x2_user = true;
            e.commit();

            setShareOnlineEnabled(true);

            EyeFiAndroid app = (EyeFiAndroid) getApplication();
            app.setCurrentUser(u, password);
            app.setLoginState(2);

            validLogin = true;

            // After an account has been created, a verification email is sent. It uses a newly
            // allocated API service holding the new credentials, not the application's shared
            // service.
            if (createAccountRequired)
            {
                if (waitDialog != null && waitDialog.isShowing())
                {
                    this.waitDialog.setMessage(getString(R.string.sendingEmail));
                }
                
                Log.i("BaseActivity", "Sending verification email");
                
                String login2 = u.getLogin();

                JsonEyeFiService service = EyeFiAndroid.allocateApiService();
                EyeFiUserCredential algorithmUserCredential = new EyeFiUserCredential(login2, password);
                service.addCredential(algorithmUserCredential, true);
                IUserService serviceUserService = service.getUserService();

                new SendVerificationEmailTask().execute(serviceUserService);
            }

            // Goes straight on only when no registration was started, the stored MAC passes
            // isValidMac, and no MAC lookup is pending. This path hides the dialog, starts uploads
            // and, given a return intent, opens it and finishes this activity.
            String storedMac = getSharedPreferences("eyefi", 0).getString("storedMac", "");
            if (!deviceRegistering && isValidMac(storedMac) && macLookupPending == false)
            {
                hideWaitDialog();
                startUploadService();

                if (returnIntent != null)
                {
                    startActivity(returnIntent);
                    finish();
                }
            }
            else
            {
                // The registration branch uses the macAddress field filled by the task's lookup.
                // Colons become hyphens, so "aa:bb:cc:dd:ee:ff" is sent as "aa-bb-cc-dd-ee-ff".
                if (isValidMac(macAddress))
                {
                    if (waitDialog != null && waitDialog.isShowing())
                    {
                        waitDialog.setMessage(getString(R.string.reg_new));
                    }

                    // register this device
                    new AddDeviceTask().execute(
                            app.getApiService().getDeviceService(),
                            macAddress.replaceAll(":", "-"),
                            3,
                            EyeFiAndroidUtils.getDeviceIdentifier(getApplicationContext()),
                            returnIntent);
                }
                else
                {
                    // Show deauth!
                    String temp = getString(R.string.noMacAddress);

                    // No usable MAC means the device cannot be registered, so the signed-in state
                    // just saved is torn down again.
                    Toast.makeText(this, temp, Toast.LENGTH_LONG).show();
                    onDeauthorized(true);
                }
            }
        }
        else
        {
            hideWaitDialog();

            EyeFiApiError err = u.getError();
            String rval = err.getErrorMessage();

            // A missing server message falls back to getErrorMessage, which may return an empty
            // string.
            if (rval == null)
            {
                rval = getErrorMessage(err.getErrorCode());
            }

            int errorCode = err.getErrorCode();
            switch (errorCode)
            {
            // Codes 8 and 9 replace any server text with the generic login-failure message.
            case 9:
            case 8:
                // invalid username/password combination
                rval = getString(R.string.loginFailure);
                break;
            // Code 258 also opens the non-cancelable upgrade dialog, and it leads below to a
            // deauthorization that keeps the error code and starts no new activity.
            case 258:
                rval = getString(R.string.updateApp);
                showUpgradeDialog(returnIntent);
                break;
            default:
                break;
            }

            Log.e("BaseActivity",
                    "Login failed(" + err.getErrorCode() + "): " + rval);
            Toast.makeText(this, rval, Toast.LENGTH_SHORT).show();

            // Code 500 is treated as a server or network outage: the stored credentials are kept
            // and only the connectivity handler runs. Every other failure deauthorizes.
            if (err.getErrorCode() != 500)
            {
                if( errorCode == 258)
                {
                    onDeauthorized(false, returnIntent, errorCode);
                }
                else
                {
                    onDeauthorized(true, returnIntent);
                }
            }
            else
            {
                onFailedAuthDueToNetworkConnectivity();
            }
        }

        return validLogin;
    }

    /**
     * The dialog cannot be dismissed without pressing OK. OK then calls startNextActivity, which
     * moves to CreateAccountActivity only after an account-creation attempt.
     */
    protected void showUpgradeDialog(final Intent returnIntent)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.pleaseUpdate));
        builder.setTitle(getString(R.string.updateApp));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                startNextActivity(returnIntent);
            }
        }).setIcon(android.R.drawable.ic_dialog_info);

        builder.show();
    }

    /**
     * Parameters are [device service, MAC, device type, device identifier, return intent]. The
     * type is passed as an Integer and rebuilt with toString and parseInt.
     */
    private final class AddDeviceTask extends AsyncTask
    {
        private Intent m_returnIntent;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            IDeviceService ds = (IDeviceService) params[0];

            m_returnIntent = (Intent) params[4];

            String macAddress = params[1].toString();
            Device device = ds.addDevice(macAddress, Integer.parseInt(params[2].toString()), params[3].toString());

            // For a newly created account, the device is also marked with EyeFiView=1 in the same
            // background run; the result of that update is not checked.
            if (createAccountRequired && !device.hasError())
            {
                Log.i("BaseActivity", "Update view status");

                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("EyeFiView", "1");
                ds.updateDevice(macAddress, postParams);
            }

            return device;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Device device = (Device) result;

            // A failed registration shows the server message or the mapped fallback, hides the
            // dialog and deauthorizes without starting a new activity.
            if (device.hasError() == true)
            {
                EyeFiApiError err = device.getError();
                Log.i("BaseActivity", "Unable to add phone as an Eye-Fi upload device");
                String rval = err.getErrorMessage();
                int errCode = err.getErrorCode();
                if (rval == null)
                {
                    rval = getErrorMessage(errCode);
                }
                Toast.makeText(BaseActivity.this, rval, Toast.LENGTH_LONG).show();
                hideWaitDialog();
                onDeauthorized(false);
            }
            else
            {
                Log.i("BaseActivity", "Successfully added this device to the user's account");
                postAddDevice(device, m_returnIntent);
            }
        }
    }

    /**
     * Checks only that the value is non-null and at least 12 characters long; "aa-bb-cc-dd-ee-ff"
     * (17) passes and "" fails, and the format is not checked.
     */
    private static boolean isValidMac(String mac)
    {
        boolean isValid = false;

        if (mac != null)
        {
            if (mac.length() >= 12)
            {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Enables or disables the ShareOnlineActivity component, so the share target is shown only
     * while a user is signed in. DONT_KILL_APP keeps the process alive, and a failed package
     * lookup leaves the setting unchanged.
     */
    private void setShareOnlineEnabled(boolean enabled)
    {
        PackageManager pm = EyeFiAndroid.mContext.getPackageManager();
        PackageInfo pi;
        try
        {
            pi = this.getPackageManager().getPackageInfo(EyeFiAndroid.mContext.getPackageName(), 0);

            pm.setComponentEnabledSetting(
                    new ComponentName(pi.packageName, ShareOnlineActivity.class.getName()),
                    !enabled ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
    }

    /**
     * Sends the phone model as the device name in the background; the result goes to the
     * onUpdateDevice hook. It then caches the registered MAC and desktop ID, marks the app as
     * registered, starts uploads, moves on and finishes.
     */
    public void postAddDevice(Device device, final Intent returnIntent)
    {
        EyeFiAndroid app = (EyeFiAndroid) getApplication();
        // update android device meta data
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("Name", Build.MODEL);
        new UpdateDeviceTask().execute(
                app.getApiService().getDeviceService(),
                device.getMac(),
                postParams,
                null);

        String msg = "Update android device mac: " + device.getMac();

        SharedPreferences pref = getSharedPreferences("eyefi", 0);
        SharedPreferences.Editor e = pref.edit();

        e.putString("storedMac", device.getMac());
        e.putString("fi.bralanor.android.cached_desktop_id", device.getDesktopId());

        e.commit();

        EyeFiAndroid.updatePreferences(getApplicationContext());
        EyeFiAndroid.unregistered = false;

        startUploadService();
        // Both branches start returnIntent whenever it is non-null; RegistrationActivity is opened
        // only when there is no return intent.
        if (!deviceRegistering && returnIntent != null)
        {
            startActivity(returnIntent);
        }
        else
        {
            if (returnIntent != null)
            {
                startActivity(returnIntent);
            }
            else
            {
                startActivity(new Intent(getBaseContext(), RegistrationActivity.class));
            }
        }

        // Cleared after the move so a later inspectUser on this activity starts from a clean flag.
        deviceRegistering = false;
        finish();
    }

    /**
     * Empty hook that subclasses override to react to the UpdateDeviceTask result.
     */
    protected void onUpdateDevice(Device device, final Intent returnIntent)
    {
    }

    @Override
    protected void onPause()
    {
        // Dialogs are dismissed here because their windows belong to this activity.
        // waitDialogShowing keeps the state so onResume can rebuild the wait dialog.
        super.onPause();

        if (waitDialog != null)
        {
            waitDialogShowing = waitDialog.isShowing();
            waitDialog.dismiss();
            waitDialog = null;
        }

        if (moreDialog != null)
        {
            moreDialog.dismiss();
            moreDialog = null;
        }

        if (networkDialog != null)
        {
            networkDialog.dismiss();
            networkDialog = null;
        }

        // Decrement paired with the increment in onResume, so the count tracks how many of these
        // activities are currently resumed.
        EyeFiMediaService.UIViewCount--;

        String temp = "onPause EyeFiMediaService.UIViewCount" + EyeFiMediaService.UIViewCount;
    }

    /**
     * Rebuilds the wait dialog from the saved title, message and cancelable flag. Outside touches
     * never cancel it, whatever the flag says.
     */
    protected void setupWaitDialog()
    {
        waitDialogShowing = false;
        waitDialog = ProgressDialog.show(this, waitDialogTitle, waitDialogMessage);

        waitDialog.setCancelable(waitDialogCancelable);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {

            public final void onCancel(DialogInterface dialog)
            {
                onFailedAuthDueToNetworkConnectivity();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Rebuilt only if it was visible at pause time and both texts were saved; a dialog hidden
        // by hideWaitDialog or cleared by the connectivity handler is not brought back.
        if (waitDialog == null && waitDialogShowing)
        {
            if (waitDialogTitle != null && waitDialogMessage != null)
            {
                setupWaitDialog();
            }
        }

        // APConnect is created lazily here and in every Wi-Fi helper, so each of them works even
        // before the first onResume.
        if (apConnect == null)
        {
            apConnect = new APConnect(getApplicationContext());
        }

        EyeFiMediaService.UIViewCount++;

        String temp = "onResume EyeFiMediaService.UIViewCount "
                + EyeFiMediaService.UIViewCount;
    }

    protected boolean isMyWifiEnabled()
    {
        if (apConnect == null)
        {
            apConnect = new APConnect(getApplicationContext());
        }

        return apConnect.isEnabled();
    }

    /**
     * Returns whatever APConnect.turnOnWifi reports; the show argument does not affect the result.
     */
    protected boolean enableMyWiFi(boolean show)
    {
        boolean ret;

        if (apConnect == null)
        {
            apConnect = new APConnect(getApplicationContext());
        }

        ret = apConnect.turnOnWifi(true);

        return ret;
    }

    /**
     * One Animation instance is shared by all the views. Each view's visibility is flipped from
     * its current state: a shown view is set GONE and a hidden one VISIBLE, whichever animation is
     * used.
     */
    private void animateViews(int type, List<View> views)
    {
        Animation anim = AnimationUtils.loadAnimation(this, type);

        int visible = View.GONE;
        for (View view : views)
        {
            if (view.isShown())
            {
                visible = View.GONE;
            }
            else
            {
                visible = View.VISIBLE;
            }

            view.setVisibility(visible);
            view.startAnimation(anim);
        }
    }

    /**
     * Both IDs must exist in the current layout; findViewById returns null otherwise and the call
     * throws.
     */
    protected void switchVisibility(int hide, int show)
    {
        findViewById(hide).setVisibility(View.GONE);
        findViewById(show).setVisibility(View.VISIBLE);
    }

    /**
     * Only hides the dialog and keeps the object, so executeAuth can reuse and show it again, and
     * waitDialogShowing is left unchanged.
     */
    protected void hideWaitDialog()
    {
        if (waitDialog != null)
        {
            waitDialog.hide();
        }
    }

    /**
     * Does nothing on layouts without the nav bar summary view.
     */
    protected void setNavBarText(int strId)
    {
        TextView summary = (TextView) findViewById(R.id.nav_bar_summary);
        if (summary != null)
        {
            summary.setText(getString(strId));
            summary.setVisibility(View.VISIBLE);
        }
    }

    protected void setNavBarText(String text)
    {
        TextView summary = (TextView) findViewById(R.id.nav_bar_summary);
        if (summary != null)
        {
            summary.setText(text);
            summary.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With nav false, the mobile center opens without extras. Otherwise it is told which MAC to
     * show: the given device's, or this phone's when device is null.
     */
    protected void navigateInMobileCenter(Context context, boolean nav, Device device)
    {
        Intent intent = new Intent(context, EyeFiMobileCenterActivity.class);
        if (nav)
        {
            Bundle b = new Bundle();
            if (device != null)
            {
                b.putString("fi.bralanor.android.NAVIGATE_TO_THIS_MAC_IN_MOBILE_CENTER", device.getMac());
            }
            else
            {
                b.putString("fi.bralanor.android.NAVIGATE_TO_THIS_MAC_IN_MOBILE_CENTER", EyeFiAndroidUtils
                        .getMacAddressOfAndroidDevice(this));
            }

            intent.putExtras(b);
        }

        startActivity(intent);
    }

    public void offlineClickHandler(View v)
    {
        // The offline button is disabled at once so repeated taps do not queue more checks.
        Button b = (Button) findViewById(R.id.offlineButton);
        b.setEnabled(false);

        ConnectivityTask.requestConnectivityCheck(this);

        // Relaunches this same activity class with FORCE_API_CALL. REORDER_TO_FRONT brings an
        // existing instance forward instead of stacking a new one.
        Intent intent = new Intent(getApplicationContext(), getClass());
        intent.putExtra("fi.bralanor.android.FORCE_API_CALL", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    protected void updateAndroidDevice(Device d)
    {
        // A null device leaves the cached desktop ID and transfer mode untouched.
        SharedPreferences pref = getSharedPreferences("eyefi", 0);
        SharedPreferences.Editor e = pref.edit();

        if (d != null)
        {
            String temp = "Update android device: desktop id=" + d.getDesktopId()
                    + ", mode=" + d.getMode();

            e.putString("fi.bralanor.android.cached_desktop_id", d.getDesktopId());
            e.putInt("fi.bralanor.android.cached_transfer_mode", d.getMode());

            e.commit();
        }
    }
    
    /**
     * Clears waitDialogShowing as well as hiding the dialog, so the next onResume does not rebuild
     * it; subclasses may add retry handling.
     */
    protected void onFailedAuthDueToNetworkConnectivity()
    {
        Log.i("BaseActivity", "API server is unavailable.");
        waitDialogShowing = false;
        hideWaitDialog();
    }

    /**
     * Parameters are [user service]; there is no onPostExecute, so the outcome of the send is not
     * acted on.
     */
    private final class SendVerificationEmailTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            IUserService userService = (IUserService) params[0];
            Log.i("BaseActivity", "Send verification email");
            return userService.sendVerificationEmail();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Location reporting must be turned off before the session starts for the setting to apply
        // to it.
        if (!EyeFiAndroid.getGpsEnable())
        {
            FlurryAgent.setReportLocation(false);
        }

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Closes the analytics session that onStart opened, so each start is paired with one end.
        FlurryAgent.onEndSession(this);

        activityStopped = true;

        // Hidden rather than dismissed, so the dialog object survives a stop; onPause has normally
        // dismissed it already.
        if (waitDialog != null && waitDialog.isShowing())
        {
            waitDialog.hide();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Dismissed here as well, so no dialog window outlives the activity.
        if (waitDialog != null)
        {
            waitDialog.dismiss();
            waitDialog = null;
            waitDialogShowing = false;
        }
    }

    /**
     * Modal notice that offers the system settings screen. The dialog is kept in networkDialog so
     * onPause can dismiss it.
     */
    protected void notifyNoNetwork()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);
        builder.setTitle(getString(R.string.notifyNetworkUnavailable));
        builder.setMessage(getString(R.string.networkUnavailMsg));

        builder.setPositiveButton(getString(R.string.menu_settings), new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                // Some devices may have no activity for ACTION_SETTINGS; the error is logged and
                // the dialog just closes.
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException certainlyError)
                {
                    Log.i("AboutApp", "Settings not available");
                }
            }
        });

        builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int whichButton)
            {

            }
        }).setIcon(android.R.drawable.ic_dialog_info);

        networkDialog = builder.show();

    }

    /**
     * Keeps the caller's handler in a field, because the button listener runs later on the UI
     * thread.
     */
    protected void askEnableWiFi(Handler reply)
    {
        replyHandler = reply;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.wifiEnableAsk));

        builder.setPositiveButton(getString(R.string.enable), new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                if (apConnect == null)
                {
                    apConnect = new APConnect(getApplicationContext());
                }

                // The reply is sent only when Wi-Fi was switched on. Message 0 arrives after 500
                // ms, once AboutApplication.wifiTurnedOnByUser has been set.
                if (apConnect.turnOnWifi(true))
                {
                    Toast.makeText(BaseActivity.this, R.string.enablingWiFi, Toast.LENGTH_SHORT).show();

                    if (replyHandler != null)
                    {
                        AboutApplication.wifiTurnedOnByUser = true;
                        replyHandler.sendEmptyMessageDelayed(0, 500);
                    }
                }
                else
                {
                    Log.w("BaseActivity", "WiFi eanble failed");
                }
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int whichButton)
            {
                ;
            }
        });

        networkDialog = builder.show();
    }

    /**
     * Typed task, available to subclasses, with parameters [device service, MAC, field map, return
     * intent]. The updated Device and the intent are passed to onUpdateDevice on the UI thread.
     */
    protected class UpdateDeviceTask extends AsyncTask<Object, Void, Device>
    {
        Intent m_returnIntent;

        @Override
        protected Device doInBackground(Object... params)
        {
            IDeviceService ds = (IDeviceService) params[0];
            m_returnIntent = (Intent) params[3];

            Map<String, String> m = (HashMap<String, String>) params[2];
            String mac = params[1].toString();

            return ds.updateDevice(mac, m);
        }

        @Override
        protected void onPostExecute(Device device)
        {
            onUpdateDevice(device, m_returnIntent);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        String temp = "onKeyUp " + event.getAction()
                + " ver: " + Build.VERSION.SDK_INT
                + " keyCode: " + keyCode + " KEYCODE_MENU " + KeyEvent.KEYCODE_MENU;

        boolean handled = false;
        // Before API 11 the menu key is handled here on key up and opens the options menu
        // explicitly; all other keys and newer versions go to the superclass.
        if (Build.VERSION.SDK_INT < 11 && event.getAction() == KeyEvent.ACTION_UP)
        {
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_MENU:
                openOptionsMenu();
                handled = true;
                break;
            }
        }

        if (!handled)
        {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    /**
     * Uses reflection to clear ViewConfiguration's private sHasPermanentMenuKey flag for this
     * configuration. Any exception, such as the field being absent, is ignored and the overflow
     * behaviour stays as it was.
     */
    protected void hackMenuButton()
    {
        // Pretend there is no hardware menu key so the overflow menu is shown
        try
        {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    /**
     * Action provider whose custom button runs the same default action as selecting the menu item:
     * it logs the event and opens StatusActivity.
     */
    public class StatusActionProvider extends ActionProvider
    {
        private final Context context;

        public StatusActionProvider(Context context)
        {
            super(context);
            this.context = context;
        }

        @Override
        public View onCreateActionView()
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.status_ap, null);
            ImageButton b = (ImageButton) view.findViewById(R.id.button);

            b.setOnClickListener(new View.OnClickListener()
            {
                public final void onClick(View v)
                {
                    onPerformDefaultAction();
                }
            });

            return view;
        }

        @Override
        public boolean onPerformDefaultAction()
        {
            FlurryAgent.logEvent("menu_status");
            Intent intent = new Intent(getApplicationContext(), StatusActivity.class);
            startActivity(intent);

            return true;
        }
    }

    /**
     * Same pattern as StatusActionProvider, but it logs a settings event and calls goSettings, so
     * subclasses that override goSettings change this action too.
     */
    public class SettingsActionProvider extends ActionProvider
    {
        private final Context context;

        public SettingsActionProvider(Context context)
        {
            super(context);
            this.context = context;
        }

        @Override
        public View onCreateActionView()
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.settings_ap, null);
            ImageButton b = (ImageButton) view.findViewById(R.id.button);
            b.setOnClickListener(new View.OnClickListener()
            {
                public final void onClick(View v)
                {
                    onPerformDefaultAction();
                }
            });

            return view;
        }

        @Override
        public boolean onPerformDefaultAction()
        {
            FlurryAgent.logEvent("menu_settings");

            goSettings();

            return true;
        }
    }

    /**
     * Parameters are [user service, login, password, return intent, device service, promo code].
     * Password, intent and promo code are kept in fields for onPostExecute.
     */
    private final class CreateAccountTask extends AsyncTask
    {
        private String password;
        private Intent returnIntent;
        private String promoCode;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            IUserService us = (IUserService) params[0];

            this.password = params[2].toString();
            this.returnIntent = (Intent) params[3];
            this.promoCode = (String) params[5];

            SharedPreferences prefs = EyeFiAndroid.mContext.getSharedPreferences("eyefi", 0);

            User u = null;

            String mac = prefs.getString("storedMac", "");
            // A stored MAC containing "----" is treated like a missing one and looked up again.
            // Both registering flags are set so inspectUser registers the device after the account
            // exists.
            if (mac.equals("") || mac.contains("----"))
            {
                deviceRegistering = true;
                macLookupPending = true;
                macAddress = EyeFiAndroidUtils.getDeviceIdentifierFromWifiManager(EyeFiAndroid.mContext);
                mac = macAddress;
                if (macAddress != null && macAddress.length() > 11)
                {
                    String temp = "Saving mac: " + macAddress;

                    SharedPreferences pref = getSharedPreferences("eyefi", 0);
                    SharedPreferences.Editor e = pref.edit();

                    e.putString("storedMac", macAddress);
                    e.commit();
                }
            }

            // As in AuthorizeTask, a missing MAC yields a User with the no-MAC error instead of
            // calling the service.
            if (mac == null || mac.equals(""))
            {
                u = new User();

                EyeFiApiError err = new EyeFiApiError();
                err.setErrorCode(EyeFiApiConstants.EYEFI_NO_DEVICE_MAC);
                err.setErrorMessage(getString(R.string.turnOnWifi));
                u.setError(err);
            }
            else
            {
                String temp = "Try to create acct: " + params[1].toString() + ", pw" + this.password + ", mac" + mac;

                // The flag is set before the request, so even a failed creation counts as an
                // account-creation attempt for startNextActivity and showUpgradeDialog.
                createAccountRequired = true;
                // A null promo code selects the three-argument createAccount.
                if (promoCode == null)
                {
                    u = us.createAccount(params[1].toString(), this.password, mac);
                }
                else
                {
                    u = us.createAccount(params[1].toString(), this.password, mac, this.promoCode);
                }
            }

            return u;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            User u = (User) result;

            inspectUser(u, this.password, this.returnIntent);
        }
    }

    /**
     * Sends every link navigation from the help WebView to an ACTION_VIEW intent. Returning true
     * stops the WebView from loading the link itself.
     */
    private final class ExternalUrlWebViewClient extends WebViewClient
    {
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);

            return true;
        }

    }
}
