/*
 * Runs a sharing service's web sign-in in a WebView, then registers the resulting profile and lets
 * the user make it the device default. onStart reads the intent extras, configures the WebView
 * with cookies removed and an app-tagged user agent, shows a wait dialog and loads the URL. When a
 * finished page carries the done marker, its query string goes to AddProfileTask, which adds the
 * profile through the API and stores it locally. Its onPostExecute asks about the default, and
 * MakeDefaultProfileTask updates the local selection and the backend. The completion, error and
 * Back paths end in returnAndFinish, which can bring the upload screen forward first.
 */
package fi.bralanor.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.dao.IProfileDao;
import fi.bralanor.android.dao.sql.SqlProfileDao;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.api.domain.Profile;
import fi.bralanor.api.services.IProfilesService;

import java.util.Map;

/**
 * Lets the user authorize a sharing service in a WebView.
 * 
 * The activity is called with intent extra values
 *  -webAuthUrl of service authorization url,
 *  -serviceId,
 *  -serviceName,
 *  -mediaType and
 *  -mac
 *  
 * When a loaded page url contains "eyefiwebauthdone", the query parameters before it
 * are used to add the profile, after which the user may make it the device default.
 */

public class WebAuthActivity extends BaseActivity {
    public static final String TAG = "WebAuthActivity";
    /**
     * Set when the done marker is first seen, so the profile is added at most once; nothing in
     * this class clears it.
     */
    private boolean authStarted = false;
    final Handler handler = new Handler();
    
    // needed data for Profile service call
    private int serviceId;
    private String serviceName;
    /**
     * Set to true only by a gohome extra in onStart; when true, returnAndFinish brings the upload
     * screen forward before finishing.
     */
    private boolean goHome = false;
    /**
     * Bit set of media kinds, decoded as 1 photos, 2 video and 4 raw when the user is asked about
     * the default profile.
     */
    int mediaType;
    String mac;

    WebView webView;

    /**
     * Confirms the saved profile with a short toast and then leaves through returnAndFinish; both
     * the Yes and No choices end here.
     */
    final void finishAfterAdd() {
        Toast.makeText(getApplicationContext(), getString(R.string.profileAddSuccess), Toast.LENGTH_SHORT).show();
        returnAndFinish();
    }

    // for calling the profiles API 
    private final class AddProfileTask extends AsyncTask<Object, Void, Object> {

        @Override
        protected final Object doInBackground(Object... params) {
            // Arguments are positional and must match the execute calls in onPageFinished:
            // service, service id, name, auth map, device address, media type.
            final IProfilesService profileService = (IProfilesService) params[0];
            final int id = (Integer)params[1];  // service id
            final String name = (String)params[2];
            final Map<String, String> authParams = (Map<String, String>)params[3];
            final int type = (Integer)params[5];
                        
            Log.i(TAG, "Add profile: " + name + ", id=" + id);
            
            // Runs on the worker thread. The local database gets the profile only when the API
            // reports no error, and the returned Profile goes to onPostExecute either way.
            final Profile p = profileService.addProfile(id, name, authParams);

            if ( !p.hasError() ) {
                Log.i(TAG, "Add new profile to database: " + p.getId());
                final IProfileDao profileDao = new SqlProfileDao();
                // The DAO is opened and closed within this call, so no database handle outlives
                // the task.
                profileDao.initialize(EyeFiAndroid.mContext);
                profileDao.addProfile(p);
                profileDao.close();
            }
          
            return p;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Profile p = (Profile)result;
            // On error the activity returns without a message; on success the user is asked
            // whether to make the profile the default.
            if ( !p.hasError() ) {
                // ask user to check if save to default profile
                
                // textual presentation acc. to mediatype
                final int mt = mediaType;
                // Example: mediaType 3 sets photo and video, giving the photos and video strings
                // joined by "and"; 5 gives photos and raw; 0 leaves the list empty. Bits above 4
                // are ignored.
                final boolean photo = (mt & 1) > 0;
                final boolean video = (mt & 2) > 0;
                final boolean raw = (mt & 4) > 0;

                String sp = getString(R.string.photos);
                String sv = getString(R.string.video);
                String sr = getString(R.string.raw);                
                String medias;
                
                // Combinations are checked from largest to smallest, so mediaType 7 matches the
                // three-kind format and never a two-kind branch.
                if (photo && video && raw)
                    medias = String.format("%s, %s, and %s", sp, sv, sr);
                else if (photo && video)
                    medias = String.format("%s and %s", sp, sv);
                else if (photo && raw)
                    medias = String.format("%s and %s", sp, sr);
                else if (video && raw)
                    medias = String.format("%s and %s", sv, sr);
                else {
                    if (photo) {
                        medias = sp;
                    }
                    else if (video) {
                        medias = sv;
                    }
                    else if (raw) {
                        medias = sr;
                    }
                    else
                        medias = "";
                }
                // makeProfileDefaultDetails is used as a format pattern that receives the joined
                // media names.
                final String besure = getString(R.string.makeProfileDefaultDetails);               
                final String message = String.format(besure, medias);
                final AlertDialog.Builder adb = new AlertDialog.Builder(WebAuthActivity.this)
                .setTitle(getString(R.string.makeProfileDefault))
                .setMessage(message)
                .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int whichButton) {
                        // Runs on the UI thread when Yes is tapped. The default change happens in
                        // MakeDefaultProfileTask, and the activity finishes from that task's
                        // onPostExecute.
                        IProfilesService profileService = ((EyeFiAndroid)getApplication()).getApiService().getProfilesService(); 
                        // executeOnExecutor exists from Honeycomb on and runs the task in the
                        // shared thread pool; older platforms fall back to plain execute.
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
                            new MakeDefaultProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                profileService, p.getId(), mac, mediaType);
                        } 
                        else
                            new MakeDefaultProfileTask().execute(profileService, p.getId(), mac, mediaType);                        
                    }
                })
                .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int whichButton) {
                        finishAfterAdd();
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                    // The Back key is consumed, so it cannot close the dialog without a Yes or No
                    // answer.
                    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {                            
                            return true;
                        }
                        
                        return false;
                    }
                }).setIcon(android.R.drawable.ic_dialog_info);
                
                adb.show();                
            } 
            else {
                returnAndFinish();
            }
        }
    }

    // set as device default
    final class MakeDefaultProfileTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected final Object doInBackground(final Object... params) {
            // Positions match the Yes handler: service, profile id, device address, media type.
            // These locals shadow the activity's mac and mediaType fields.
            final IProfilesService profileService = (IProfilesService)params[0];
            final int profileId = (Integer)params[1];
            final String mac = (String)params[2];
            final int mediaType = (Integer)params[3];
            
            Log.i(TAG, "Make profile default: " + serviceName + ", id=" + profileId + ", mtype=" + mediaType);
            
            // 1. save locally, 2. send to profiles API backend
            final IProfileDao profileDao = new SqlProfileDao();
            // Each currently selected profile is cleared before the new one is set, so earlier
            // defaults are dropped from the local store first.
            profileDao.initialize(EyeFiAndroid.mContext);
            // clear default settings
            for (final Profile p: profileDao.getSelectedProfiles()) {
                profileDao.setSelected(p.getId(), 0);
            }
            // then select the new one
            profileDao.setSelected(profileId, 1);
            // The backend call runs only after the local store is closed, and its result is passed
            // to onPostExecute.
            profileDao.close();
            
            // call backend service
            return profileService.addToDevice(mac, profileId, mediaType);
        }
 
        @Override
        protected final void onPostExecute(final Object result) {
            // The result is not examined here; the success toast and exit always follow.
            finishAfterAdd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webauth);     
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // destroy releases the WebView's resources, and the field is cleared so the null checks in
        // onPause and onResume skip it.
        if ( webView != null ) {
            webView.destroy();
            webView = null;
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // WebView.onPause and onResume exist only from API 11, hence the SDK_INT > 10 check, here
        // and in onResume.
        if ( webView != null && Build.VERSION.SDK_INT > 10 )
            webView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onResume() {
      super.onResume();
      if ( webView != null && Build.VERSION.SDK_INT > 10 )
          webView.onResume();
    }
    
    /**
     * When run, it logs and shows a timeout toast but does not finish the activity.
     */
    private Runnable loadTimeoutTask = new Runnable() {
        public final void run() {            
            Log.e(TAG, "Load timeout, exiting");
            Toast.makeText(getApplicationContext(), getString(R.string.webviewLoadTimeout), Toast.LENGTH_SHORT).show();
        }
    };
    
    /**
     * REORDER_TO_FRONT brings an existing upload screen forward instead of stacking a new copy,
     * and NEW_TASK is added as well; this activity finishes in both cases.
     */
    private void returnAndFinish() {
        if ( goHome ) {
            Intent returnIntent = new Intent(WebAuthActivity.this, UploadActivity.class);
            returnIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(returnIntent);
        }
        finish();
    }

    /**
     * Appends an app marker to the WebView's user agent. Example: with versionCode 42 on SDK 19
     * and model M, the result is the original string plus " (CardShare Android/42/19/M) ". If the
     * package info is null, the original is returned unchanged.
     */
    public static String addUserAgentHeader(final String origUA) {
        final StringBuilder sb = new StringBuilder(300);
        sb.append(origUA);
        final PackageInfo pi = EyeFiAndroid.getPackageInfo(EyeFiAndroid.mContext);
        if ( pi != null ) {
            sb.append(" (CardShare Android/");
            sb.append(pi.versionCode);
            sb.append("/");
            sb.append(String.valueOf(Build.VERSION.SDK_INT));  // os version
            sb.append("/");
            sb.append(Build.MODEL);
            sb.append(") ");
        }
        return sb.toString();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
       
        // get params in intent
        Bundle bundle = getIntent().getExtras();
        // Missing int extras read as 0; a missing URL is handled below by leaving at once.
        final String url = bundle.getString("webAuthUrl");
        serviceId = bundle.getInt("serviceId");
        serviceName = bundle.getString("serviceName");
        mediaType = bundle.getInt("mediaType");
        mac = bundle.getString("mac");
        
        if ( getIntent().hasExtra("gohome") )
            goHome = true;
        
        if (url == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.invalidAuthUrl), Toast.LENGTH_SHORT).show();
            returnAndFinish();
        } else {
            webView = (WebView)findViewById(R.id.webview);
            // Because this runs in onStart, every return to the activity configures the WebView
            // again and reloads the URL.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            
            // set custom user-agent as marker for clients
            final String newUAString = addUserAgentHeader(webView.getSettings().getUserAgentString());
            webView.getSettings().setUserAgentString(newUAString);
            
            // clear all caches, cookies, form data
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Caching, saved passwords and saved form data are off, and all cookies are removed
            // below, so each sign-in starts without an earlier session; DOM storage stays enabled.
            webView.getSettings().setSavePassword(false);
            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setDomStorageEnabled(true);
            // The CookieSyncManager instance is created before CookieManager is used, as older
            // platforms require.
            CookieSyncManager.createInstance(getApplicationContext());
            final CookieManager cm = CookieManager.getInstance();
            cm.removeAllCookie();
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
                       
            // The chrome client logs load progress and supplies the WebViews for popup windows.
            webView.setWebChromeClient(new WebChromeClient() {  // for debug
                public final void onProgressChanged(final WebView view, final int newProgress) {                    
                    Log.i("onProgressChanged", "progress = " + newProgress);
                }
                
                // multiple windows
                @Override
                public final boolean onCreateWindow(final WebView view, 
                    final boolean dialog, final boolean userGesture, final Message resultMsg) {                    
                    Log.i(TAG, "onCreateWindow");                    
                    
                    // Each popup gets its own WebView with the same no-cache, no-saved-data
                    // settings and this same chrome client, so popups opened from a popup are
                    // handled the same way.
                    final WebView dlg = new WebView(WebAuthActivity.this);                    
                    final WebSettings webSettings = dlg.getSettings();
                    webSettings.setJavaScriptEnabled(true);                                        
                    dlg.setWebChromeClient(this);
                    
                    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                    webSettings.setSavePassword(false);
                    webSettings.setSaveFormData(false);
                    webSettings.setDomStorageEnabled(true);
                    final CookieManager cookieManager = CookieManager.getInstance();                     
                    // CookieManager is a process-wide singleton, so this also keeps cookie
                    // acceptance on in the main WebView once a popup has opened.
                    cookieManager.setAcceptCookie(true);
                    
                    // actually create the new webview
                    final WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                    // The new view is handed back through the transport in resultMsg, and
                    // sendToTarget completes the request; returning true reports that a window was
                    // created.
                    transport.setWebView(dlg);
                    resultMsg.sendToTarget();
                    
                    return true;
                }
                
            });
            
            webView.setWebViewClient(new WebViewClient() {                
                // Load errors show a network toast and nothing else here.
                public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(EyeFiAndroid.mContext, getString(R.string.networkError), Toast.LENGTH_SHORT).show();
                }
                
                /**
                 * Log display URL.
                 */
                public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets this WebView load the URL itself rather than passing it
                    // to another app.
                    Log.i(TAG, "New URL: " + url);
                    return false;
                }
                
                public final void onPageFinished(WebView view, String foldedUrl) {
                    super.onPageFinished(webView, foldedUrl);
                    
                    // see if url is the callback
                    Log.i(TAG, "onPageFinished: " + foldedUrl);
                    
                    final int fragmentIndex = foldedUrl.toLowerCase().indexOf("eyefiwebauthdone");  // our magic fragment identifier
                    final int fixidx = foldedUrl.lastIndexOf("#");  // see if the fragment anchor is before magic word
                    if (fragmentIndex != -1) {
                        // end the parameters at the '#' directly before the magic word
                        final int index = (fixidx == (fragmentIndex - 1) ? fixidx : fragmentIndex);
                        // With no '?' indexOf gives -1, so the substring starts at 0 and param is
                        // everything before the cut.
                        final int parIndex = foldedUrl.indexOf('?');
                        final String param = foldedUrl.substring(parIndex + 1, index);
                        Log.i(TAG, "response: " + param);
                        
                         if (!authStarted) {  // handle the callback only once
                            authStarted = true;

                            final EyeFiAndroid app = (EyeFiAndroid)getApplication();
                            final IProfilesService profileService = app.getApiService().getProfilesService();
                            // The pairs are parsed before the task starts, and the argument order
                            // below is what AddProfileTask reads by index.
                            final Map<String,String> params = EyeFiAndroidUtils.parseQueryValuePairs(param);
                            
                            // add the profile
                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
                                new AddProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profileService, 
                                    serviceId, serviceName, params, mac, mediaType);
                            else
                                new AddProfileTask().execute(profileService, serviceId, serviceName, params, mac, mediaType);
                        }
                    }
                    
                    // The wait dialog is hidden after every finished page, marker or not, so the
                    // sign-in page becomes usable once it loads.
                    hideWaitDialog();
                }
            });
            
            // Clearing form data and the view resets what an earlier start left in the WebView
            // before the new load.
            webView.clearFormData();  // try to reset the web page
            webView.clearView();
            
            // Show login progress pane
            if ( waitDialog == null ) {                              
                waitDialogTitle = getString(R.string.loginProfileTitle);                
                waitDialogMessage = getString(R.string.loginProfileMessage);
                waitDialog = ProgressDialog.show(this, waitDialogTitle, waitDialogMessage);
            }
            // Whether new or reused, the dialog is made non-cancelable while the first page loads,
            // and show is called again for a reused dialog.
            waitDialogCancelable = false;
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setOnCancelListener(null);
            waitDialog.show();
            
            // load the page
            Log.i("onCreate", "Load webview url");
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves through returnAndFinish, so a start with gohome still brings the upload
        // screen forward; the key is then passed on to the base handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            returnAndFinish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
