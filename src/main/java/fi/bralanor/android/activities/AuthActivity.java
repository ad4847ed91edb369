/*
 * Login screen used during registration. onStart builds the layout and prefills the login field
 * from the "saved_login" key in the private "eyefi" preferences. Moving focus to the password
 * field saves the trimmed login back to that key. The login button hides the keyboard and calls
 * executeAuth with the credentials and an optional return intent from the extras. Other buttons
 * open password recovery with the typed login, or open account creation and close this screen.
 */
package fi.bralanor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;

import java.util.Locale;

public class AuthActivity extends BaseActivity {

	EditText passwordField;
	/**
	 * Empty string when no login has been saved yet, so the field is prefilled with nothing.
	 */
	private String savedLogin;

	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.auth);
		setNavBarText(R.string.app);

		// Locale.equals needs both language and country to match ja_JP, so plain "ja" still hides
		// the view unless forceAllowMFA is set.
		if (!Locale.getDefault().equals(Locale.JAPAN)
				&& !EyeFiAndroid.forceAllowMFA) {
			findViewById(R.id.needAcctView).setVisibility(View.GONE);
		}

		final SharedPreferences sharedPreferences = getSharedPreferences(
				"eyefi", Context.MODE_PRIVATE);
		// See if a login string was saved in the main prefs file
		savedLogin = sharedPreferences.getString("saved_login", "");

		passwordField = (EditText) findViewById(R.id.passwordField);

		EditText loginField = (EditText) findViewById(R.id.loginField);
		if (loginField != null) {
			loginField.setText(savedLogin);
		}

		if (passwordField != null) {
			passwordField
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public final void onFocusChange(final View v,
								boolean hasFocus) {
							// The login is saved as soon as the password field gains focus, before
							// any login attempt, so it is kept even if sign-in fails or is
							// abandoned.
							if (hasFocus) {
								final SharedPreferences sharedPreferences = getSharedPreferences(
										"eyefi", Context.MODE_PRIVATE);
								final EditText loginField = (EditText) AuthActivity.this
										.findViewById(R.id.loginField);
								final SharedPreferences.Editor editor = sharedPreferences
										.edit();
								savedLogin = loginField.getText().toString()
										.trim();
								editor.putString("saved_login", savedLogin);
								// commit writes synchronously on the UI thread.
								editor.commit();
							}
						}
					});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean inRegistration() {
		return true;
	}

	public void loginClickHandler(final View view) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		final TextView loginField = (TextView) findViewById(R.id.loginField);
		imm.hideSoftInputFromWindow(loginField.getWindowToken(), 0);
		final TextView passwordField = (TextView) findViewById(R.id.passwordField);
		imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
		Intent returnIntent = null;
		// The return intent stays null unless the extra exists and holds a non-null value; either
		// way it is passed to executeAuth.
		if (getIntent().hasExtra("fi.bralanor.android.RETURN_INTENT")) {
			final Parcelable parcelable = getIntent().getExtras().getParcelable(
					"fi.bralanor.android.RETURN_INTENT");
			if (parcelable != null)
				returnIntent = (Intent) parcelable;
		}
		// The login is trimmed but the password is sent exactly as typed, keeping leading and
		// trailing spaces.
		executeAuth(loginField.getText().toString().trim(), passwordField
				.getText().toString(), getString(R.string.attemptLogin),
				returnIntent);
	}

	public void forgotClickHandler(final View view) {
		final Intent starter = new Intent(getBaseContext(),
				RecoverPasswordActivity.class);
		final EditText loginField = (EditText) findViewById(R.id.loginField);
		// Passed untrimmed, unlike the saved login.
		final String loginValue = loginField.getText().toString();
		starter.putExtra("fi.bralanor.android.RECOVER_PASSWORD_INITIAL_VALUE",
				loginValue);
		startActivity(starter);
	}

	public void createAcctClickHandler(final View view) {
		startActivity(new Intent(this, CreateAccountActivity.class));
		// Closing here means Back from account creation does not return to this screen.
		this.finish();
	}
}
