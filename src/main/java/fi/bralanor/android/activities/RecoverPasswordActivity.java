/*
 * Lets the user request password recovery for a login name, with the field prefilled from an
 * intent extra. The recover button runs the user service's recoverPassword call in an AsyncTask.
 * Back on the UI thread, a success shows a dialog that opens AboutApplication in sign_in_mode 2,
 * and an error shows a toast with its message. The back handler saves the entered name as
 * saved_login before opening the same screen. onStop cancels any running task.
 */
package fi.bralanor.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.IUserService;

public class RecoverPasswordActivity extends BaseActivity {
	private RecoverPasswordTask recoverTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recover_password);
		setNavBarText(R.string.app);
		EditText text = (EditText)findViewById(R.id.recoverField);
		
		String initial = getIntent().getStringExtra("fi.bralanor.android.RECOVER_PASSWORD_INITIAL_VALUE");
		text.setText(initial);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if(recoverTask != null) {
			// cancel(true) may interrupt the worker thread, and a cancelled AsyncTask does not
			// deliver onPostExecute, so no dialog or toast appears for a stopped activity.
			recoverTask.cancel(true);
		}
	}

	public void recoverClickHandler(View view) {

		// call API to recover the password for the entered login

		EyeFiAndroid app = (EyeFiAndroid)getApplication();
		// Each click starts a new task. Any earlier task is cancelled, so only the most recent one
		// is held here for cancelling in onStop.
		if(recoverTask != null) {
			recoverTask.cancel(true);
		}
		recoverTask = new RecoverPasswordTask();
		recoverTask.execute(app.getApiService().getUserService(), ((EditText)findViewById(R.id.recoverField)).getText().toString());
	}

	public void recoverBackHandler(View view) {
		// save the login name

		SharedPreferences.Editor settings = getSharedPreferences("eyefi", 0).edit();
		settings.putString("saved_login", ((EditText)findViewById(R.id.recoverField)).getText().toString());
		// commit() writes synchronously, so the saved name is stored before the next screen
		// starts.
		settings.commit();

		// go back
		Intent intent = new Intent(getBaseContext(), AboutApplication.class);
		intent.putExtra("sign_in_mode", 2);
		startActivity(intent);		
	}

	private final class RecoverPasswordTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			IEyeFiApiResponse result = null;

			IUserService svc = (IUserService)params[0];
			result = svc.recoverPassword(params[1].toString());

			return(result);
		}

		@Override
		protected final void onPostExecute(Object value) {
			IEyeFiApiResponse result = (IEyeFiApiResponse)value;
			onRecoverPassword(result);
		}
	}

	protected void onRecoverPassword(IEyeFiApiResponse result) {
		// Runs from onPostExecute on the UI thread. The dialog message is formatted with the text
		// now in the field, which can differ from the login sent if it was edited meanwhile.
		if(!result.hasError()) {
			// update status, we still need to go back to log in screen
			new AlertDialog.Builder(this).setMessage(String.format(getString(R.string.recoverDone),
					((EditText)findViewById(R.id.recoverField)).getText().toString())) 
					.setTitle(getString(R.string.ok)) 
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
						public final void onClick(DialogInterface dialog, int whichButton) { 
							Intent intent = new Intent(getBaseContext(), AboutApplication.class);
							intent.putExtra("sign_in_mode", 2);
							startActivity(intent);
						} 
					}) 
					.setIcon(android.R.drawable.ic_dialog_info) 
					.show(); 
		} else {
			Toast.makeText(this, result.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
