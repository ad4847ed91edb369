/*
 * Shows the account-created screen during registration and lets the user either turn on the view
 * feature on the stored device or move on. performViewEnable sends an EyeFiView=1 setting through
 * UpdateDeviceTask under a non-cancelable wait dialog, and onUpdateDevice handles the device
 * result. On success it opens the return intent and finishes. Both that path and
 * continueClickHandler lead to CreateAcctHelpActivity.
 */
package fi.bralanor.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.api.EyeFiApiError;
import fi.bralanor.api.domain.Device;

import java.util.HashMap;
import java.util.Map;

public class ViewSetupActivity extends BaseActivity {
    private static final String TAG = "ViewSetupActivity";
    
    @Override
    protected boolean inRegistration() { return true; }

    @Override
    protected void onStart() {
        super.onStart();
    
        setContentView(R.layout.viewselect);

        // header
        setNavBarText(R.string.createComplete);       
        
        // text
        Intent intent = getIntent();
        final String email = intent.getStringExtra("fi.bralanor.android.RECOVER_PASSWORD_INITIAL_VALUE");        
        TextView infoTextView = (TextView)findViewById(R.id.info);
        infoTextView.setText(String.format(getString(R.string.acctCreated), email));
    }
    
    @Override
    protected void onUpdateDevice(final Device d, final Intent returnIntent) {
        // On error the API's own message is preferred, and the text for the error code is used
        // only when that message is null; whatever the code, the error path ends by calling
        // onDeauthorized(true).
        if (d.hasError()) {
            final EyeFiApiError error = d.getError(); 
            Log.i(TAG, "Unable to add view to device");
            String errorMsg = error.getErrorMessage();
            int errorCode = error.getErrorCode();
            if (errorMsg == null)
                errorMsg = getErrorMessage(errorCode);
            hideWaitDialog();
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            onDeauthorized(true);
        }
        else {                            
            Log.i(TAG, "finished update successfully");
            // The success path does not hide the wait dialog; the activity moves on and finishes
            // only when a return intent came with the result.
            if ( returnIntent != null ) {
                startActivity(returnIntent);
                finish();
            }
            else
                Log.e(TAG, "no return intent");
        }
    }

    public void performViewEnable() {
        // An existing wait dialog is reused; either way it is made non-cancelable so the user
        // cannot dismiss it while the request runs.
        if ( waitDialog == null ) {
            waitDialogTitle = getString(R.string.updating);
            waitDialogMessage = getString(R.string.updatingView);
            waitDialog = ProgressDialog.show(this, waitDialogTitle, waitDialogMessage);
        }
        waitDialogCancelable = false;
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setOnCancelListener(null);
        
        Intent returnIntent = new Intent(this, CreateAcctHelpActivity.class);
        EyeFiAndroid app = (EyeFiAndroid)getApplication();
        SharedPreferences prefs = getSharedPreferences("eyefi", 0);
        // get params    
        String mac = prefs.getString("storedMac", "");
            
        // enable the view on the device
        Map<String,String> params = new HashMap<String,String>();
        params.put("EyeFiView", "1");
        // The task receives the device service, the device address, the settings map and the
        // intent to open afterwards, in that order.
        UpdateDeviceTask task = new UpdateDeviceTask();
        task.execute(app.getApiService().getDeviceService(), mac, params, returnIntent);
    }

    /**
     * Skips enabling the view and goes straight to the help screen, finishing this one so Back
     * does not return here.
     */
    public void continueClickHandler(View view) {
        Intent dialogIntent = new Intent(this, CreateAcctHelpActivity.class);
        startActivity(dialogIntent);
        finish();    
    }
}
