/*
 * Shared base for screens that take a ten-character activation code, either typed into two
 * five-character fields or read from a QR code through the camera preview. Subclasses supply
 * setupActivity, which onStart calls, and codeReceived, which the continue button calls once
 * getActivationCode validates the joined fields. execAddDevice runs AddDeviceTask off the main
 * thread to register, configure and locally save the card, then reports errors and finishes. The
 * camera is created during setup, paused and resumed with a fresh rotation, and released by
 * destroyCamera.
 */
package fi.bralanor.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.dao.IDeviceDao;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.utils.CameraManager;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.api.EyeFiApiError;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.domain.DeviceSettings;
import fi.bralanor.api.services.IDeviceService;

import java.util.HashMap;
import java.util.Map;

public abstract class CameraActivity extends BaseActivity
{
    /**
     * Null when the device has no usable camera or after destroyCamera; every use below checks for
     * null first.
     */
    CameraManager cameraManager;
    protected Button contBtn;
    protected EditText etActivationCode1 = null;
    protected EditText etActivationCode2 = null;
    /**
     * Code to activate with. It is read from the mfa_code extra, and when present at setup it
     * hides the camera preview. The continue button overwrites it with the validated typed code.
     */
    protected String finalCode;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        WindowManager winMgr = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
        Display display = winMgr.getDefaultDisplay();
        Intent intent = getIntent();

        finalCode = intent.getStringExtra( "mfa_code" );

        int orientation = getResources().getConfiguration().orientation;

        if( Build.VERSION.SDK_INT >= 8 )
        {
            display.getRotation();
            String mesg = "ORIENTATION=" + orientation + ", ROTATION " + display.getRotation();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        setupActivity();
    }

    protected abstract void setupActivity();

    /**
     * Reuses an existing wait dialog or creates one, makes it cancelable with no cancel listener,
     * then starts the task. The argument order must match the casts in doInBackground: device
     * service first, activation key second.
     */
    protected void execAddDevice( String activationKey )
    {
        EyeFiAndroid mApp = (EyeFiAndroid) getApplicationContext();
        if( waitDialog == null )
        {
            waitDialogTitle = getString( R.string.notifyAddingCard );
            waitDialogMessage = "";
            waitDialog = ProgressDialog.show( this, waitDialogTitle, waitDialogMessage );
        }

        waitDialogCancelable = true;
        waitDialog.setCancelable( true );
        waitDialog.setCanceledOnTouchOutside( false );
        waitDialog.setOnCancelListener( null );

        waitDialog.show();

        new AddDeviceTask().execute( mApp.getApiService().getDeviceService(), activationKey );
    }

    /**
     * Returns the device whose error state onPostExecute reports. This is either the failed result
     * of addDevice, null when the added card cannot be fetched back, or the setDesktop result,
     * which replaces the fetched device once the local save has used it.
     */
    protected class AddDeviceTask extends AsyncTask<Object, Void, Device>
    {
        @Override
        protected Device doInBackground( Object... args )
        {
            IDeviceService deviceService = (IDeviceService) args[0];
            String activationKey = args[1].toString();

            Log.i( "AddDeviceActivity", "Try adding" );

            // If addDevice reports an error, everything below is skipped and that errored device
            // is returned unchanged.
            Device device = deviceService.addDevice( activationKey );

            if( !device.hasError() )
            {
                String deviceMAC = device.getMac();

                // Get device via service
                device = deviceService.getDevice( deviceMAC );

                if( device == null )
                {
                    Log.e( "AddDeviceActivity", "Failed to get device" );
                }
                else
                {
                    // Enable EyeFiView by default
                    Log.i( "AddDeviceActivity", "Enable view" );
                    // Turns on the EyeFiView setting for the new card before setDesktop. The
                    // result of updateDevice is not checked.
                    Map<String, String> settings = new HashMap<String, String>();

                    settings.put( "EyeFiView", "1" );
                    deviceService.updateDevice( deviceMAC, settings );

                    Device desktopDevice = deviceService.setDesktop( deviceMAC, Build.MODEL, 7 );

                    if( !desktopDevice.hasError() )
                    {
                        // Set keys, timestamp and mode
                        device.setUploadKey( desktopDevice.getUploadKey() );
                        device.setDownsyncKey( desktopDevice.getDownsyncKey() );
                        device.setDesktopId( Build.MODEL );
                        DeviceSettings deviceSettings = deviceService.getSettings( deviceMAC );

                        // A settings error leaves mode and timestamp unset, but the device is
                        // still saved below.
                        if( deviceSettings.hasError() == false )
                        {
                            device.setMode( deviceSettings.transferMode );
                            device.setTimestamp( deviceSettings.transferModeTimestamp );

                            Log.i( "AddDeviceActivity", "Transfermode: "
                                    + Integer.toHexString( deviceSettings.transferMode ) + " timestamp: "
                                    + deviceSettings.transferModeTimestamp );
                        }

                        // The local save happens only when setDesktop reports no error; on that
                        // failure nothing is stored.
                        addDevice( device );
                    }
                    else
                    {
                        Log.e( "AddDeviceActivity",
                                "Failed to set card as desktop: " + desktopDevice.getError().getErrorMessage() );

                        // Replaces the service's message with a localized one naming the card, so
                        // onPostExecute shows that text instead of a message looked up by error
                        // code.
                        desktopDevice.getError().setErrorMessage(
                                String.format( getString( R.string.setDesktopFailure ), device.getName() ) );
                    }

                    // On success desktopDevice carries no error, so onPostExecute shows no toast
                    // and only hides the dialog and finishes.
                    device = desktopDevice;
                }
            }

            return device;
        }

        /**
         * Opens a fresh DAO for each call and closes it after the single insert-or-update. Before
         * the insert, the device is passed to addSoftAPNetwork and notifyNewPairedDevice.
         */
        protected void addDevice( Device device )
        {
            IDeviceDao dao = new SqlDeviceDao();
            dao.initialize( getApplicationContext() );
            EyeFiAndroidUtils.addSoftAPNetwork( device );
            EyeFiAndroidUtils.notifyNewPairedDevice( getApplicationContext(), device );
            String mesg = "mac = " + device.getMac() + ", upload key =" + device.getUploadKey() + ", downsync key = "
                    + device.getDownsyncKey();

            dao.insertOrUpdate( device );
            dao.close();
        }

        @Override
        protected void onPostExecute( Device device )
        {
            // A message carried by the error takes precedence; text is looked up from the error
            // code only when that message is null.
            if( device != null && device.hasError() )
            {
                EyeFiApiError error = device.getError();
                String errorMessage = error.getErrorMessage();
                int errorCode = error.getErrorCode();
                String failStr = null;

                Log.i( "AddDeviceActivity", "Unable to activate card: " + errorCode );

                if( errorMessage == null )
                {
                    failStr = getErrorMessage( errorCode );
                }
                else
                {
                    failStr = errorMessage;
                }

                Toast.makeText( CameraActivity.this, failStr, Toast.LENGTH_LONG ).show();
            }
            else if( device == null )
            {
                Log.i( "AddDeviceActivity", "Unable to activate card" );

                // A null device, from a failed getDevice, has no error object, so the message for
                // code 500 is shown instead.
                String failStr = getErrorMessage( 500 );

                Toast.makeText( CameraActivity.this, failStr, Toast.LENGTH_LONG ).show();
            }

            hideWaitDialog();
            // The activity finishes on every outcome, after the wait dialog is hidden.
            CameraActivity.this.finish();
        }
    }

    /**
     * Needs API level 8 or higher and the application's hasCamera flag. Camera 0 is initialized
     * with the current camera rotation, and qrcodeCallback receives decoded codes.
     */
    protected boolean setupCamera( SurfaceView surfaceView )
    {
        boolean cameraAvailable = false;
        getApplicationContext().getPackageManager();

        if( Build.VERSION.SDK_INT >= 8 && EyeFiAndroid.hasCamera )
        {
            cameraManager = new CameraManager();
            cameraManager.initialize( 0, surfaceView, getCameraRotation(), qrcodeCallback );

            cameraAvailable = true;
        }
        else
        {
            cameraManager = null;
        }

        return cameraAvailable;
    }

    protected void destroyCamera()
    {
        if( cameraManager != null )
        {
            // Clearing restartPreview keeps onResume from restarting a released preview. Nulling
            // the manager makes later calls do nothing, such as the one in onDestroy after the
            // continue button has already released the camera.
            restartPreview = false;
            cameraManager.stopPreview();
            cameraManager.release();
            cameraManager = null;
        }
    }

    protected abstract void codeReceived( String code );

    protected CameraManager.QRCodeCallback qrcodeCallback = new CameraManager.QRCodeCallback()
    {
        @Override
        public final void updateCode( String qrcode )
        {
            // The first five characters go to the first field and the rest to the second, so
            // "ABCDE12345" becomes "ABCDE" and "12345". The decoded string must have at least five
            // characters. Setting the text also fires the fields' watchers.
            etActivationCode1.setText( qrcode.substring( 0, 5 ) );
            etActivationCode2.setText( qrcode.substring( 5, qrcode.length() ) );
            checkHaveCode();
        }
    };

    /**
     * Set by onPause when a camera exists and consumed by onResume, which restarts the preview
     * once per pause.
     */
    protected boolean restartPreview;

    @Override
    protected void onResume()
    {
        super.onResume();

        if( restartPreview && cameraManager != null )
        {
            // Rotation is recomputed because the device may have turned while the activity was
            // paused.
            int screenRotation = getCameraRotation();

            Log.i( "AddDeviceActivity", "new rotation= " + screenRotation );

            cameraManager.setRotation( screenRotation );
            cameraManager.startPreview();

            restartPreview = false;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if( cameraManager != null )
        {
            cameraManager.stopPreview();
            restartPreview = true;
        }
    }

    protected void checkHaveCode()
    {
        // contBtn is assigned only after the text watchers are registered, so this guard also
        // covers watcher calls made before setup finishes.
        if( etActivationCode1 != null && etActivationCode2 != null && contBtn != null )
        {
            // The button is enabled only when both fields hold exactly five characters;
            // getActivationCode still validates the code on click.
            if( etActivationCode1.length() == 5 && etActivationCode2.length() == 5 )
            {
                contBtn.setEnabled( true );
            }
            else
            {
                contBtn.setEnabled( false );
            }
        }
    }

    protected String getActivationCode()
    {
        String code = null;

        if( etActivationCode1 != null && etActivationCode2 != null )
        {
            // Validate and return code
            code = etActivationCode1.getText().toString() + etActivationCode2.getText().toString();

            // The joined length must be at least ten. For example, "ABCDE" plus "1234" gives nine
            // and returns null without calling the validator.
            if( code != null && code.length() >= 10 )
            {
                if( EyeFiAndroidUtils.validateActivationCode( code ) == false )
                {
                    code = null;
                }
            }
            else
            {
                code = null;
            }
        }

        return code;
    }

    /**
     * Wires the two fields, then chooses between a hidden and a visible preview. Only after that
     * does it start the preview, so decoded codes land in fields whose watchers and button are
     * already in place.
     */
    protected void setupActivationCode( View v )
    {
        final SurfaceView surfaceView = (SurfaceView) v.findViewById( R.id.preview );

        etActivationCode1 = (EditText) v.findViewById( R.id.activationCode1 );
        etActivationCode2 = (EditText) v.findViewById( R.id.activationCode2 );
        etActivationCode1.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {
            }

            @Override
            public void afterTextChanged( Editable s )
            {
                // Reaching five characters moves focus to the second field; the second field's
                // watcher below sends focus back to the first at five.
                if( s.length() == 5 )
                {
                    etActivationCode2.requestFocus();
                }

                checkHaveCode();
            }
        } );
        etActivationCode2.addTextChangedListener( new TextWatcher()
        {
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {
            }

            @Override
            public void afterTextChanged( Editable s )
            {
                if( s.length() == 5 )
                {
                    etActivationCode1.requestFocus();
                }

                checkHaveCode();
            }
        } );

        ViewGroup previewLayout = (ViewGroup) v.findViewById( R.id.previewLayout );

        if( finalCode != null )
        {
            // Code already known, no camera preview needed
            surfaceView.setVisibility( View.INVISIBLE );
            previewLayout.setVisibility( View.INVISIBLE );
        }
        else
        {
            // Without a camera the preview area is hidden and the code can only be typed.
            if( setupCamera( surfaceView ) )
            {
                TextView tv1;

                tv1 = (TextView) v.findViewById( R.id.msg1 );
                tv1.setText( getString( R.string.enterActivationKeyOrScan ) );
                tv1.setVisibility( View.VISIBLE );
                surfaceView.setVisibility( View.VISIBLE );
                previewLayout.setVisibility( View.VISIBLE );
            }
            else
            {
                surfaceView.setVisibility( View.INVISIBLE );
                previewLayout.setVisibility( View.INVISIBLE );
            }
        }

        contBtn = (Button) v.findViewById( R.id.cont );
        contBtn.setEnabled( false ); // Disabled by default until we've verified that a
                                     // code exists.
        contBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                String code = getActivationCode();

                if( code == null )
                {
                    Log.i( "AddDeviceActivity", "Activation code too short or invalid" );

                    Toast.makeText( CameraActivity.this, getString( R.string.pleaseReenter ), Toast.LENGTH_LONG )
                            .show();
                }
                else
                {
                    // The validated code replaces any earlier finalCode, and the camera is
                    // released before handing off to the subclass.
                    finalCode = code;

                    if( cameraManager != null )
                    {
                        destroyCamera();
                    }

                    Log.i( "AddDeviceActivity", "Try activating: " + code );

                    codeReceived( finalCode );
                }
            }
        } );

        if( cameraManager != null )
        {
            cameraManager.startPreview();
        }
    }

    /**
     * Maps display rotation and configuration orientation to a camera rotation in degrees.
     * Portrait at ROTATION_0 or ROTATION_270 gives 90, otherwise 270. Landscape at ROTATION_180 or
     * ROTATION_270 gives 180, otherwise 0. Any other orientation gives 0. Reads from the
     * application-wide EyeFiAndroid.mContext rather than this activity.
     */
    public int getCameraRotation()
    {
        WindowManager winMgr = (WindowManager) EyeFiAndroid.mContext.getSystemService( Context.WINDOW_SERVICE );
        Display display = winMgr.getDefaultDisplay();
        int rotation = display.getRotation();

        Configuration config = EyeFiAndroid.mContext.getResources().getConfiguration();
        int orientation = config.orientation;

        switch( orientation )
        {
            case Configuration.ORIENTATION_PORTRAIT:
                if( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270 )
                    return 90;
                else
                    return 270;

            case Configuration.ORIENTATION_LANDSCAPE:
                if( rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270 )
                    return 180;
                else
                    return 0;
        }

        return 0;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the camera after the superclass teardown; this does nothing if the continue
        // button already released it.
        destroyCamera();
    }
}
