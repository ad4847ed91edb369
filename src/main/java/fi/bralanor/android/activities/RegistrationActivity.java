/*
 * Registration step built on pairing that lists the user's devices and decides where to go next.
 * On start it shows a wait dialog and clears all notifications. handleGetDevices counts the cards
 * and, during mobile-first activation, assigns a lone card that has no desktop id. It then skips
 * ahead when no card exists, or shows the registration list. A finished pairing flags the current
 * device in the background, then moves on when there is at most one card or refreshes the list.
 * continueClickHandler clears the current device and opens InfoActivity for mobile-first
 * activation, or NextStepsActivity otherwise.
 */
package fi.bralanor.android.activities;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.services.IDeviceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RegistrationActivity extends PairingActivity {
	private boolean mobileActivation = false;
	private int cardCount = 0;

	@Override
	protected void onStart() {
		// Read before super.onStart() so the flag is already set during the base-class start.
		mobileActivation = getIntent().getBooleanExtra("mobileFirstActivation", false);
		super.onStart();

		// Reuses an existing dialog and updates its message instead of creating a second one.
		if(waitDialog != null) {
			waitDialog.show();
			waitDialog.setMessage(getString(R.string.reg_devices));
		} else {
			waitDialog = ProgressDialog.show(this, getString(R.string.reg_devices), getString(R.string.reg_devices));
		}

		NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Device selected = getCurrentDevice();

		if(selected != null) {
			outState.putString("fi.bralanor.android.EYEFI_CURRENTLY_SELECTED_MAC", selected.getMac());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restores the selection saved in onSaveInstanceState by matching the MAC against the
		// current device list, then rebuilds the screen through handleGetDevices.
		final String mac = savedInstanceState.getString("fi.bralanor.android.EYEFI_CURRENTLY_SELECTED_MAC");

		if(adapter != null && mac != null) {
			for(Device card : getListOfUserDevices()) {
				if(card.getMac().equals(mac)) {
					setCurrentDevice(card);
					break;
				}
			}
		}

		handleGetDevices(getListOfUserDevices());
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	protected boolean inRegistration() {
		return(true);
	}

	@Override
	protected void handleRefreshAuthToken(boolean forceCall) {
		Log.i("RegistrationActivity", "handleRefreshAuthToken");
		Intent intent = new Intent(this, RegistrationActivity.class);
		intent.putExtra("fi.bralanor.android.FORCE_API_CALL", forceCall);
		super.refreshAuthToken(intent);
	}

	@Override
	protected void onGetKeys(String id, String key) {
		super.onGetKeys(id, key);
	}

	@Override
	protected void onFinishDevicePairing(String result) {
		if(getCurrentDevice() != null) {
			new EnableViewTask().execute(((EyeFiAndroid)getApplication()).getApiService().getDeviceService(),
					getCurrentDevice().getMac());
		}

		hideWaitDialog();

		// With one card or none nothing is left to choose, so the screen moves on; otherwise the
		// list is made clickable again and refreshed around the current device.
		if(cardCount <= 1) {
			continueClickHandler(null);
		} else {
			toggleClickable(true);
			refreshDeviceList(getCurrentDevice());
		}
	}

	@Override
	protected void handleGetDevices(ArrayList<Device> devices) {
		cardCount = 0;
		if(devices != null) {
			Device card = null;
			boolean cardFound = false;
			for(Device d : devices) {
				if(d.isCard()) {
					// Keeps the first card, e.g. [phone, cardA, cardB] gives card=cardA and
					// cardCount=2.
					card = (card != null ? card : d);
					cardCount++;
					cardFound = true;
				}
			}
			Log.i("RegistrationActivity", "Found " + cardCount + " cards");
			// Mobile-first activation with exactly one card -> auto assign
			if(mobileActivation && card != null && cardCount == 1) {
				String s = card.getDesktopId();

				// Auto-assigns only a card without a desktop id; the task receives the service,
				// the MAC, the device model name and the number 7.
				if(s == null || s.length() == 0) {
					this.setCurrentDevice(card);
					Log.i("RegistrationActivity", "Auto assign eye-fi card to this device: " + card.getMac());
					EyeFiAndroid app = (EyeFiAndroid)getApplication();
					setDesktopTask = new SetDesktopTask();
					setDesktopTask.execute(app.getApiService().getDeviceService(), card.getMac(), Build.MODEL, Integer.valueOf(7));
				}
			}
			// An empty list also has no card; either way the list screen is skipped. A null list
			// falls through to the list setup.
			if(devices.size() == 0 || !cardFound) {
				Log.i("RegistrationActivity", "handleGetDevices -> next steps");
				hideWaitDialog();
				this.continueClickHandler(null);
				return;
			}
		}
		Log.i("RegistrationActivity", "setup device list");
		setListOfUserDevices(devices);

		setContentView(R.layout.registration);
		setNavBarText(R.string.reg_prompt);
		hideWaitDialog();

		commonOnHandleGetDevices(devices);
	}

	public void continueClickHandler(View view) {
		this.setCurrentDevice(null);
		finish();

		if(mobileActivation) {
			startActivity(new Intent(getBaseContext(), InfoActivity.class));
		} else {
			startActivity(new Intent(getBaseContext(), NextStepsActivity.class));
		}
	}

	private static final class EnableViewTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			IDeviceService deviceService = (IDeviceService)params[0];

			Map<String,String> updates = new HashMap<String,String>();
			// Sets EyeFiView to "1" on the device; onPostExecute ignores the response.
			updates.put("EyeFiView", "1");

			return(deviceService.updateDevice((String)params[1], updates));
		}
		@Override
		protected final void onPostExecute(Object result) {
			// nothing
		}
	}
}
