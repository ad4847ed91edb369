/*
 * Opens a web page in a full-screen WebView after signing the stored user in on a background
 * thread. onCreate configures the WebView, shows a progress dialog and starts an AuthorizeTask
 * with this activity and its intent. The task reads the saved login, gets an auth token and stores
 * it as the service's current credential; its onPostExecute then loads the URL that buildUrl
 * derives from that credential. The eyeFiService, webView and progressDialog fields are shared
 * between the task and the lifecycle methods, which must cope with the dialog being null after
 * onPause. The back key walks the WebView history before closing the activity.
 */
package fi.bralanor.android.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.EyeFiAndroidVer;
import fi.bralanor.android.R;
import fi.bralanor.api.EyeFiUserCredential;
import fi.bralanor.api.IEyeFiService;

public class EyeFiMobileCenterActivity extends BaseActivity {

    /**
     * Takes exactly two execute arguments, in order: a Context, then the launching Intent.
     */
    private final class AuthorizeTask extends AsyncTask {

        /**
         * Set during doInBackground and read in onPostExecute; a null value makes buildUrl return
         * the plain page.
         */
        private String macAddress;

        private AuthorizeTask() {
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            return authorizeUser(params);
        }

        @Override
        protected final void onPostExecute(final Object dummy) {
            // The dialog is null after onPause, so every use checks for it first.
            if (EyeFiMobileCenterActivity.this.progressDialog != null) {
                EyeFiMobileCenterActivity.this.progressDialog.setMessage(
                        EyeFiMobileCenterActivity.this.getString(R.string.mobileCenterConn));
            }

            // no service: none could be allocated (activity finishing) or no login was stored
            if (EyeFiMobileCenterActivity.this.eyeFiService == null) {
                return;
            }

            // Runs on the UI thread, and buildUrl reads the credential that authorizeUser made
            // current.
            EyeFiMobileCenterActivity.this.webView.loadUrl(buildUrl(
                    EyeFiMobileCenterActivity.this,
                    EyeFiMobileCenterActivity.this.eyeFiService,
                    macAddress));
        }

        private Void authorizeUser(final Object... params) {
            final Intent intent = (Intent) params[1];
            // The cookie sync manager is created from the Context argument before any page loads.
            CookieSyncManager.createInstance((Context) params[0]);
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                  macAddress = extras.getString(
                        "fi.bralanor.android.NAVIGATE_TO_THIS_MAC_IN_MOBILE_CENTER");
            }

            // This is an API call, if server is down, this will hang until timeout
            final SharedPreferences prefs =
                EyeFiMobileCenterActivity.this.getSharedPreferences("eyefi", 0);

            // Missing keys default to an empty string, which the check below treats as no stored
            // login.
            final String login = prefs.getString("login", "");
            final String password = prefs.getString("password", "");

            // An empty login opens the sign-in screen and the method returns without
            // authorizing.
            if ("".equals(login)) {
                final Intent aboutApplicationIntent =
                    new Intent(EyeFiMobileCenterActivity.this.getBaseContext(),
                            AboutApplication.class);
                // Opens the sign-in screen with sign_in_mode 2; eyeFiService stays unset, so
                // onPostExecute loads nothing.
                aboutApplicationIntent.putExtra("sign_in_mode", 2);
                try {
                    aboutApplicationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    EyeFiMobileCenterActivity.this.startActivity(aboutApplicationIntent);
                } catch (final ActivityNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
                return null;
            }

            EyeFiMobileCenterActivity.this.eyeFiService = EyeFiAndroid.allocateApiService();
            // With no service, the activity finishes and onPostExecute returns early.
            if (EyeFiMobileCenterActivity.this.eyeFiService == null) {
                EyeFiMobileCenterActivity.this.finish();
                return null;
            }

            final String authToken = EyeFiMobileCenterActivity.this.eyeFiService.getAuthService()
                    .authorize(login, password).getAuthToken();

            // A fresh credential carries the token, and addCredential with true followed by
            // setCurrentCredential(login) make it the one buildUrl reads.
            final EyeFiUserCredential currentCredential =
                new EyeFiUserCredential(login, password);
            currentCredential.setAuthToken(authToken);

            EyeFiMobileCenterActivity.this.eyeFiService.addCredential(currentCredential, true);
            EyeFiMobileCenterActivity.this.eyeFiService.setCurrentCredential(login);

            return null;
        }

    }

    public static final String TAG = "EyeFiMobileCenterActivity";

    /**
     * Base page, whose host and path buildUrl may swap.
     */
    String mobileCenterUrl = "https://center.bralanor.fi/m/h/mc/index.php";

    IEyeFiService eyeFiService;

    private ProgressDialog progressDialog;

    /**
     * Only onResume reads this: when it is set and no dialog exists, the dialog is shown again.
     */
    private boolean progressDialogPending = false;

    WebView webView;

    static String buildUrl(final EyeFiMobileCenterActivity activity,
            final IEyeFiService service,
            final String macAddress) {
        String url;

        // The auth token goes in the first query parameter.
        url = activity.mobileCenterUrl + "?auth=" +
                service.getCurrentCredential().getAuthToken();

        final String apiUrl = service.determineApiUrl();

        // mobile center supports mobile version of the page
        final StringBuilder params = new StringBuilder(250);
        params.append("&version=mobile");
        // construct the source tag
        params.append("&source=androidapp_").append(EyeFiAndroidVer.version);
        params.append("&embed=true");

        // An API URL containing -test switches the page to the test host.
        if (apiUrl.indexOf("-test") != -1)
            url = url.replace("center.bralanor.fi", "center-test.bralanor.fi");

        // Only the settings path gets the extra parameters. With MAC m, the result ends
        // ?auth=T&version=mobile&source=androidapp_V&embed=true&mac=m; without a MAC, it ends
        // ?auth=T.
        if (macAddress != null) {
            // Need to goto settings page;
            url = url.replace("/m/h/mc/index.php", "/settings.php");

            params.append("&mac=").append(macAddress);

            return url + params.toString();
        }

        return url;
    }

    /**
     * Shared by the main WebView and every popup so they load pages the same way: scripts and DOM
     * storage on, no cache, no saved passwords or form data.
     */
    private static void configureWebSettings(final WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setBlockNetworkLoads(false);

        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setSavePassword(false);
        settings.setSaveFormData(false);

        settings.setDomStorageEnabled(true);

        settings.setLoadsImagesAutomatically(true);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds the WebView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        webView = new WebView(this);

        final EyeFiMobileCenterActivity host = this;

        setContentView(webView);

        setProgressBarVisibility(true);

        final WebSettings settings = webView.getSettings();

        configureWebSettings(settings);

        // When package info is found, the default user agent is extended with the version code,
        // SDK level and device model in parentheses.
        String userAgent = settings.getUserAgentString();

        final StringBuilder sb = new StringBuilder(300);
        sb.append(userAgent);

        final PackageInfo pi = EyeFiAndroid.getPackageInfo(EyeFiAndroid.mContext);
        if (pi != null) {
            sb.append(" (Eye-Fi Android/" + pi.versionCode);
            sb.append( "/" + Build.VERSION.SDK_INT);
            sb.append("/" + Build.MODEL + ") ");
        }

        settings.setUserAgentString(sb.toString());

        settings.setSupportMultipleWindows(true);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        final WebViewClient webViewClient = new WebViewClient() {
            @Override
            public final void onReceivedError(final WebView view, final int errorCode,
                    final String description, final String failingUrl) {
                String message = EyeFiMobileCenterActivity.this.getString(R.string.networkError);
                Toast.makeText(host, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false;
            }

            @Override
            public final void onPageFinished(final WebView view, final String url) {
                // Every finished page hides the dialog, including popup pages that share this
                // client.
                super.onPageFinished(EyeFiMobileCenterActivity.this.webView, url);

                hideProgressDialog();
            }
        };

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public final void onProgressChanged(final WebView view, final int newProgress) {
                // Window progress runs from 0 to 10000 and WebView progress from 0 to 100, so 45
                // becomes 4500.
                EyeFiMobileCenterActivity.this.setProgress(newProgress * 100);
                if (EyeFiMobileCenterActivity.this.progressDialog != null) {
                    EyeFiMobileCenterActivity.this.progressDialog.setProgress(newProgress);
                }
            }

            @Override
            public final boolean onCreateWindow(final WebView view, final boolean isDialog,
                    final boolean isUserGesture, final Message resultMsg) {
                // Popup requests get a new WebView with the same settings and clients, returned
                // through the transport message; returning true reports that a window was created.
                final WebView newWebView = new WebView(EyeFiMobileCenterActivity.this);

                final WebSettings webViewSettings = newWebView.getSettings();

                configureWebSettings(webViewSettings);

                newWebView.setWebChromeClient(this);
                newWebView.setWebViewClient(webViewClient);

                final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);

                resultMsg.sendToTarget();
                return true;
            }
        });
        webView.setWebViewClient(webViewClient);

        setProgressBarVisibility(true);

        setProgress(0);

        progressDialog = ProgressDialog.show(EyeFiMobileCenterActivity.this,
                EyeFiMobileCenterActivity.this.getString(R.string.mobileCenterTitle),
                EyeFiMobileCenterActivity.this.getString(R.string.mobileCenterSummary));

        // Started last, after the dialog exists, so onPostExecute can update its message.
        new AuthorizeTask().execute(this, getIntent());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // hide keeps the dialog object so it can be shown again; onDestroy cancels it.
        hideProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = false;
        // Back goes through the WebView history first and finishes only when there is none; the
        // key is consumed in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
            } else {
                Log.i(TAG, "can't go back, finish webview");
                finish();
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The dialog is dismissed and the field cleared, so later callbacks see null and skip it.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (progressDialogPending && progressDialog == null) {
            progressDialogPending = false;
            progressDialog = ProgressDialog.show(EyeFiMobileCenterActivity.this,
                    EyeFiMobileCenterActivity.this.getString(R.string.mobileCenterTitle),
                    EyeFiMobileCenterActivity.this.getString(R.string.mobileCenterSummary));
        }
    }

    private void hideProgressDialog()
    {
        // The dialog is hidden only if it exists and is showing.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.hide();
    }
}
