/*
 * Runs a sign-in screen with two forms, one taking a ten-character activation code and the other
 * taking email and password, and shows only one of them at a time. The chosen form is kept in a
 * static mode shared by all instances; an intent extra can preset it and a switch button toggles
 * it. onStart inflates the layout and attaches listeners that revalidate the input on each
 * keystroke and focus change, updating the guide text and showing or enabling the submit controls.
 * inspectUser, an override of the base class, shows any error carried by the user before deferring
 * to the base class.
 */
package fi.bralanor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.domain.AppInstalled;
import fi.bralanor.android.services.ConnectivityTask;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.api.EyeFiApiError;
import fi.bralanor.api.domain.User;

/**
 * multi-mode sign in screen for mobile app
 * 
 *
 */
public class AboutApplication extends BaseActivity {

	public static final String  TAG = "AboutApplication";
	
	/**
	 * sign-in modes of this activity.
	 */
	public static final int           SIGNIN_MOBI                    = 1;
	public static final int           SIGNIN_EMAIL                   = 2;
	public static final int           SIGNIN_MFA                     = 3;
	
	/**
	 * Set to true when the code button had to switch Wi-Fi on before processing the code.
	 */
	public static boolean comingFromMobiSignUp = false;
	public final static String    SIGNIN_MODE = "sign_in_mode";
	
    /**
     * Static, so the chosen form survives activity recreation and is shared by every instance.
     * onStart can overwrite it from the intent, and the switch button flips it.
     */
    private static int signInMode = SIGNIN_MOBI;
   
	AppInstalled      appInstalled;
    
	EditText emailField = null;
	EditText passwordField = null;
	
	private TextView emailGuide = null;
	private Button emailSignInButton = null;
	
	EditText mobiCodeField = null;
	TextView mobiGuide = null;
	Button mobiGoButton = null;
	
    String savedLogin;
	public static boolean wifiTurnedOnByUser = false;

	
    final String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	
	
    
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);    
    	
    	// Used in onResume and in the code field's text watcher, so it must exist before onStart
    	// runs.
    	appInstalled = new AppInstalled(this);
    	
    	ActionBar actionBar = getSupportActionBar();
    	if(actionBar != null)
    		actionBar.hide();
    }
    
    private static boolean isServerAccessible() {
    	return ConnectivityTask.isServerAccessible();
    }
    
   @Override
    protected void onStart() {
    	super.onStart();
    	// The layout is inflated in onStart, so each start builds a fresh view tree and attaches
    	// new listeners to it.
    	setContentView(R.layout.aboutapp);
    	
    	// A missing extra or a value of 0 keeps the current mode. For example, passing
    	// SIGNIN_EMAIL (2) switches to the email form.
    	int passedMode = this.getIntent().getIntExtra(SIGNIN_MODE, 0);
    	if (passedMode > 0) {
    		AboutApplication.signInMode = passedMode;
    	}
    	
    	/**
    	 * create the email/pswd submission button
    	 */
    	emailSignInButton = (Button) this.findViewById(R.id.btn_email_sign_in);
    	
    	emailSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The return intent is passed unchanged to executeAuth, and it is null when the
				// starting intent has none.
				Intent returnIntent = null;
				if (getIntent().hasExtra("fi.bralanor.android.RETURN_INTENT")) {
					returnIntent = getIntent().getExtras().getParcelable(
							"fi.bralanor.android.RETURN_INTENT");
				}

				executeAuth(emailField.getText().toString(),
						passwordField.getText().toString(),
						getString(R.string.attemptLogin), returnIntent);
				
				// Hiding the button group stops a second submit. areCredentialsPresent shows the
				// group again on the next edit or focus change that has valid input.
				findViewById(R.id.grp_btn_email_sign_in).setVisibility(View.GONE);
				
			}			
		});
    	
    	emailGuide = (TextView)findViewById(R.id.tv_email_guide);
    	
    	emailField = (EditText)findViewById(R.id.et_email_addr);
    	emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
       		public void onFocusChange(View v, boolean hasFocus) {
       		    if (hasFocus) {	
   		    		areCredentialsPresent(emailField.getText().toString(), passwordField.getText().toString());
       		    }
       		}
       	});
        
    	emailField.addTextChangedListener(new TextWatcher() {            
            public void afterTextChanged(Editable s) {
            }

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {                
            }

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				areCredentialsPresent(s.toString(),passwordField.getText().toString());
            }           
        });
    	
    	// The last saved login is read from the "eyefi" preferences, with an empty string as the
    	// default.
    	SharedPreferences settings = this.getSharedPreferences("eyefi", MODE_PRIVATE);
		savedLogin = settings.getString("saved_login", "");
    	
        passwordField = (EditText)findViewById(R.id.et_email_password);
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
       		public void onFocusChange(View v, boolean hasFocus) {
       		    if (hasFocus) {
   		    		areCredentialsPresent(emailField.getText().toString(),passwordField.getText().toString());

					// When the password field gains focus, the trimmed email is stored as
					// "saved_login". commit writes it synchronously.
					SharedPreferences settings = getSharedPreferences("eyefi",
							MODE_PRIVATE);
					android.content.SharedPreferences.Editor settingsEditor = settings
							.edit();
					savedLogin = emailField.getText().toString().trim();
					settingsEditor.putString("saved_login", savedLogin);
					settingsEditor.commit();

       		    }
       		}
       	});
        
        passwordField.addTextChangedListener(new TextWatcher() {
            
            public void afterTextChanged(Editable s) {
            }

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {                
            }

			public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	areCredentialsPresent(emailField.getText().toString(), s.toString());
            }           
        });
        
    	mobiGoButton = (Button)this.findViewById(R.id.btn_mobi_go);
    	mobiGoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// If Wi-Fi is off it is switched on, and the static flag records that this screen
				// did it.
				if(!isMyWifiEnabled()){
					enableMyWiFi(true);
					comingFromMobiSignUp = true;
				}
				
				String finalCode = mobiCodeField.getText().toString();
				// On an accepted code, a non-numeric code for a user who is unregistered and not
				// an x2 user sets media filter 2. That filter is stored in the default preferences
				// and in the static field, and is applied to the media manager when one exists.
				// The activity then finishes.
				if(EyeFiAndroidUtils.processActivationKey(AboutApplication.this,finalCode)){
					if(!EyeFiAndroidUtils.isNumeric(finalCode)){
						if(EyeFiAndroid.unregistered && ! EyeFiAndroid.x2_user){
													
							// persist filter in shared prefs
							SharedPreferences.Editor mediaFilterPrefs = PreferenceManager.getDefaultSharedPreferences(EyeFiAndroid.mContext).edit();
							mediaFilterPrefs.putString("MediaFilter", String.valueOf(2));
							EyeFiAndroid.filterMedia = 2;
							mediaFilterPrefs.commit(); 
							if (EyeFiAndroid.getMediaManager() != null)
								EyeFiAndroid.getMediaManager().setFilter(EyeFiAndroid.filterMedia);
						}
					}
					
					finish();
				}else{
					// On a rejected code the button is disabled; the next edit reruns isValidMac,
					// which enables it again for a valid code.
					mobiGoButton.setEnabled(false);
					mobiGuide.setText(getResources().getString(R.string.signin_scrn_mobi_invalid_code));	
				}			
			}
    	});
    	
    	// These fields are read only when listeners fire or when refreshSignInForm runs, so
    	// assigning them after the button's listener is set up works.
    	mobiGuide = (TextView)findViewById(R.id.tv_mobi_guide);
    	mobiCodeField = (EditText)findViewById(R.id.et_mobi_code);
    	mobiCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
       		public void onFocusChange(View v, boolean hasFocus) {
       		    if (hasFocus) {	
       		    	isValidMac(mobiCodeField.getText().toString());
       		    }
       		}
       	});
        
    	mobiCodeField.addTextChangedListener(new TextWatcher() {            
            public void afterTextChanged(Editable s) {
            }

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {                
            }

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				isValidMac(s.toString());
				SharedPreferences settings = getSharedPreferences("eyefi", MODE_PRIVATE);
				boolean thanksClicked = settings.getBoolean("new_app_no_thanks", false);
				// The dialog appears only when there is text, the "new_app_no_thanks" preference
				// is false and the companion package is not installed; the keyboard is hidden just
				// before the dialog opens.
				if((s.length() > 0) && !thanksClicked &&!appInstalled.appInstalledOrNot("com.eyefi.android.mobi")){
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mobiCodeField.getWindowToken(), 0);
					EyeFiAndroidUtils.newAppAvailableDialog(AboutApplication.this);
				}
            }           
        });
    	
    	//determine network type
		if(!isServerAccessible()){
			ConnectivityTask.getNetworkType();
		}
		
		// This runs last because it reads the field and guide views assigned above.
		refreshSignInForm();
    }
    
	@Override
    protected void onPause() {
		super.onPause();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		appInstalled.handleAppInstalled();		
	}
    
    final void areCredentialsPresent(String email, String password) 
    {   	  
    	boolean isValidEmailAddress = false;
    
    	String statusMessage = "";
    	boolean isValidPassword = (password!=null && (password.length() > 5));
    	if(email!=null)
    		isValidEmailAddress = (email.length() < 256);
    
    	if(!isValidPassword && (email.length() != 0))
    		statusMessage = getResources().getString(R.string.signin_scrn_email_invalid_password);
    	if(!isValidEmailAddress && (email.length() != 0))
    		statusMessage = getResources().getString(R.string.signin_scrn_email_invalid_format)+"\n"+statusMessage;
    	    	
    	if(isValidPassword && isValidEmailAddress){
    		emailGuide.setText("");
    		findViewById(R.id.grp_btn_email_sign_in).setVisibility(View.VISIBLE);
    	}
    	else {
    		emailGuide.setText(statusMessage);
    		findViewById(R.id.grp_btn_email_sign_in).setVisibility(View.GONE);
    	}
    } 
    
    /**
     * A code is valid only when it is exactly 10 characters and validateCode accepts it; only then
     * is the go button enabled.
     */
    final void isValidMac(String macAddr) {
    	boolean isValid = (macAddr!=null && (macAddr.length() == 10) && EyeFiAndroidUtils.validateCode(macAddr));
    	if(isValid){
    		mobiGuide.setText("");
    		mobiGoButton.setEnabled(true);
    	}else{
    		// rem is the number of characters still missing: 0 means ten characters that
    		// validateCode rejected, 10 means the field is empty, and 1 uses the singular text.
    		// Otherwise the count is shown; for example, 7 characters give rem 3.
    		int rem = 10-macAddr.length();
			
			switch(rem){
				case 0 :{
					mobiGuide.setText(getResources().getString(R.string.signin_scrn_mobi_invalid_code));
					break;
				}
				case 10 :{
					mobiGuide.setText(getResources().getString(R.string.signin_scrn_mobi_guide));
					break;
				}
				case 1 :{
					mobiGuide.setText(getResources().getString(R.string.signin_scrn_mobi_remaining_1_digit));
					break;
				}
				default :{
					mobiGuide.setText(getResources().getString(R.string.signin_scrn_mobi_remaining_digits, rem));
					break;
				}
			}
    		
    		mobiGoButton.setEnabled(false);
    	}
    }
    
    
    
    /**
     * This shows one form, hides the other, revalidates the visible form and relabels the switch
     * controls to offer the other mode.
     */
    private void refreshSignInForm() {
    	TextView tvFormSwitch = (TextView) findViewById(R.id.tv_switch_form);
    	Button btnFormSwitch = (Button) findViewById(R.id.btn_switch_form);
    	
    	// Each call replaces this listener. A click flips the static mode and calls this method
    	// again to redraw.
    	btnFormSwitch.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			if (AboutApplication.signInMode == SIGNIN_EMAIL) {
    				AboutApplication.signInMode = SIGNIN_MOBI;
    			} else {
    				AboutApplication.signInMode = SIGNIN_EMAIL;
    			}
    			refreshSignInForm();
    		}
    	});
    	
    	if (AboutApplication.signInMode == SIGNIN_EMAIL) {
    		emailGuide.setText(getResources().getString(R.string.signin_scrn_email_guide_email));
	    	View v = findViewById(R.id.grp_mobi_sign_in);
	    	View v2 = findViewById(R.id.grp_email_sign_in);
	    	
	    	v.setVisibility(View.GONE);
	    	v2.setVisibility(View.VISIBLE);
	    	
	    	areCredentialsPresent(emailField.getText().toString(), passwordField.getText().toString());
	    	tvFormSwitch.setText(getResources().getString(R.string.signin_scrn_switch_to_mobi_signin));
	    	btnFormSwitch.setText(getResources().getString(R.string.signin_scrn_enter_code));
	    	
	    	// The no-network notice appears only in email mode, and only when the server is
	    	// unreachable and the network type is -1.
	    	if(!isServerAccessible() && ConnectivityTask.getNetworkType() == -1)
	    		notifyNoNetwork();
	    	
		} else {
			
	        mobiGuide.setText(getResources().getString(R.string.signin_scrn_mobi_guide));
	    	View v = findViewById(R.id.grp_email_sign_in);
	    	View v2 = findViewById(R.id.grp_mobi_sign_in);
	    	
	    	v.setVisibility(View.GONE);
	    	v2.setVisibility(View.VISIBLE);
	    	
	    	isValidMac(mobiCodeField.getText().toString());
	    	tvFormSwitch.setText(getResources().getString(R.string.signin_scrn_switch_to_email_signin));
	    	btnFormSwitch.setText(getResources().getString(R.string.signin_scrn_sign_in));
	    	
		}
    }

    
    @Override
	public boolean inspectUser(User activeUser, String loginName, Intent returnIntent) {

    	if (activeUser.hasError()) {
    		EyeFiApiError error = activeUser.getError();
			String errMsg = error.getErrorMessage();

			// When the error has no message, the text is looked up from the error code.
			if (errMsg == null) {
				errMsg = this.getErrorMessage(error.getErrorCode());
			}

			emailGuide.setText(errMsg);
		}
    	
    	// The base class is called whether or not there was an error, and its result is returned.
    	return super.inspectUser(activeUser, loginName, returnIntent);
	}
    

}
