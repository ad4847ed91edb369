/*
 * Account-creation screen that first obtains an activation code, then shows the sign-up form. The
 * code comes from saved instance state, then the mfa_code intent extra, then the code-entry screen
 * inherited from CameraActivity. Whenever a code is known, setupActivity goes straight to
 * codeReceived. The form's create button stays disabled until the EULA checkbox is ticked. The
 * continue handler validates login and password, remembers the login in preferences and calls
 * executeCreateAccount with a follow-on intent for RegistrationActivity.
 */
package fi.bralanor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import fi.bralanor.android.R;

public class CreateAccountActivity extends CameraActivity
{
    @Override
    protected boolean inRegistration()
    {
        return true;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        if( savedInstanceState != null )
        {
            // Saved state wins over the mfa_code extra that the superclass already read, so a code
            // known before a restart survives it.
            finalCode = savedInstanceState.getString( "finalcode" );
        }

        // A bundle without the key yields null, so the extra is read again as the fallback.
        if( finalCode == null )
        {
            finalCode = getIntent().getStringExtra( "mfa_code" );
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        if( finalCode != null )
        {
            outState.putString( "finalcode", finalCode );
        }
    }

    @Override
    protected void checkHaveCode()
    {
        super.checkHaveCode();

        // Runs on every text change, so finalCode tracks the fields and becomes null as soon as
        // the typed code stops validating. Each valid change shows the scanned toast again.
        finalCode = getActivationCode();

        if( finalCode != null )
        {
            String barcodeScanned = getString( R.string.keyScanned );

            Toast toast = Toast.makeText( this, barcodeScanned, Toast.LENGTH_SHORT );

            toast.show();
        }
    }

    @Override
    protected void setupActivity()
    {
        // onStart calls this on every start, so once a code is known, each return to the activity
        // rebuilds the account form instead of the code screen.
        if( finalCode != null )
        {
            codeReceived( finalCode );
        }
        else
        {
            setContentView( R.layout.activationcode );
            setNavBarText( R.string.createAccount );

            setupActivationCode( findViewById( R.id.actcodeRoot ) );
        }
    }

    public void loginClickHandler( View v )
    {
        Intent i = new Intent( this, AboutApplication.class );
        i.putExtra( "sign_in_mode", 2 );
        startActivity( i );

        waitDialog = null;
        finish(); // go back
    }

    @Override
    protected void codeReceived( String finalCode )
    {
        setContentView( R.layout.createacct );
        setNavBarText( R.string.createAccount );

        TextView materialsAcceptTv = (TextView) findViewById( R.id.acceptEulaText );

        materialsAcceptTv.setText( Html.fromHtml( getString( R.string.acceptEulaTitle ) ) );
        materialsAcceptTv.setMovementMethod( LinkMovementMethod.getInstance() );

        final Button createBtn = (Button) findViewById( R.id.createAcctBtn );

        if( createBtn != null )
        {
            // Starts disabled; only the checkbox listener below enables it, and unticking disables
            // it again.
            createBtn.setEnabled( false );
        }

        CheckBox materialsAcceptCb = (CheckBox) findViewById( R.id.acceptEulaCheckbox );

        if( materialsAcceptCb != null )
        {
            materialsAcceptCb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public final void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
                {
                    createBtn.setEnabled( isChecked );
                }
            } );
        }
    }

    public void continueClickHandler( View v )
    {
        TextView tvPassword = (TextView) findViewById( R.id.passwordField );
        TextView tvLogin = (TextView) findViewById( R.id.loginField );
        InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );

        imm.hideSoftInputFromWindow( tvLogin.getWindowToken(), 0 );
        imm.hideSoftInputFromWindow( tvPassword.getWindowToken(), 0 );

        if( tvPassword != null && tvPassword.getText() != null )
        {
            String login = tvLogin.getText().toString().trim();
            String password = tvPassword.getText().toString();

            // Password length is checked before login, and only the login is trimmed. Login "  bob
            // " becomes "bob", while a five-character password is rejected first even when the
            // login is empty.
            if( password.length() < 6 )
            {
                Toast.makeText( this, getString( R.string.passwordTooShort ), Toast.LENGTH_LONG ).show();
            }
            else if( login.length() == 0 )
            {
                Toast.makeText( this, getString( R.string.invalidLoginName ), Toast.LENGTH_LONG ).show();
            }
            else
            {
                String finalCode = this.finalCode;
                Intent intent = new Intent( getBaseContext(), RegistrationActivity.class );

                intent.putExtra( "fi.bralanor.android.RECOVER_PASSWORD_INITIAL_VALUE", login );
                intent.putExtra( "mobileFirstActivation", true );

                // The trimmed login is stored under saved_login in the private eyefi preferences
                // and committed synchronously before the account request starts.
                SharedPreferences prefs = getSharedPreferences( "eyefi", MODE_PRIVATE );
                SharedPreferences.Editor ed = prefs.edit();

                ed.putString( "saved_login", login );
                ed.commit();

                executeCreateAccount( login, password, getString( R.string.creatingAccount ), intent, finalCode );
            }
        }
    }
}
