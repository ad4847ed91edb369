/*
 * Shows the user's devices in a list and lets the user open a device's settings, remove it, or
 * move its uploads to this phone, keeping local database rows and Wi-Fi entries in step with the
 * server. GetDevicesTask loads devices either from the local database, merged with server data or
 * a JSON cache in shared preferences, or from the server for a single MAC. onGetDevices filters
 * the result, then either binds it through DeviceAdapter or, when switchPending is set, starts the
 * switch flow. The switch flow chains RemoveDesktopTask, onRemoveDesktop,
 * assignNewDesktopToDevice, SetDesktopTask and onGetKeys. Every step of that chain shares
 * currentDevice, switchingMediaType and unpairing, and the clickable flag blocks list taps until
 * the chain ends.
 */
package fi.bralanor.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.dao.IDeviceDao;
import fi.bralanor.android.dao.IFirmwareDao;
import fi.bralanor.android.dao.IWifiDao;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.dao.sql.SqlFirmwareDao;
import fi.bralanor.android.dao.sql.SqlWifiDao;
import fi.bralanor.android.domain.Firmware;
import fi.bralanor.android.net.APConnect;
import fi.bralanor.android.services.ConnectivityTask;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.api.EyeFiApiError;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.domain.DeviceSettings;
import fi.bralanor.api.domain.Feature;
import fi.bralanor.api.domain.Profile;
import fi.bralanor.api.responses.EyeFiApiResponse;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.IDeviceService;
import fi.bralanor.api.services.IProfilesService;
import fi.bralanor.api.util.EyeFiApiConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own ListView for taps and long presses. inCardListView,
 * checkForReassignableDevices and iterateThroughReassignableDevices are protected and here only
 * return a fixed value or do nothing.
 */
public class CardListSettingsActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Intent extra key for a serialized Device. onItemClick sends the tapped device to
	 * DevicesActivity under it, and onStart reads it back, so an intent that carries one device
	 * shows just that device without a fetch.
	 */
	protected static final String SELECTED_DEVICE = "fi.bralanor.android.SELECTED_DEVICE";
	/**
	 * Rebuilt by commonOnHandleGetDevices on every list load. It wraps the same ArrayList object
	 * as listOfUserDevices, so in-place edits made by refreshDeviceList reach it.
	 */
	protected DeviceAdapter adapter;
	/**
	 * Title decided in onResume, with an offline suffix when there is no internet; it is applied
	 * only once a device list exists.
	 */
	private String navBarText;

	/**
	 * Null until a list arrives. It is kept across configuration changes through
	 * onRetainNonConfigurationInstance, so a rotation does not refetch.
	 */
	private ArrayList<Device> listOfUserDevices;
	/**
	 * The device that every dialog, task callback and success message acts on; it is set before
	 * each task or dialog starts and read again when the result arrives.
	 */
	private Device currentDevice;
	private boolean started;
	/**
	 * Opened in onStart, then closed and nulled in onStop; DeviceAdapter.getView returns rows
	 * early while it is null.
	 */
	private IDeviceDao deviceDao;
	/**
	 * Static, so DeviceAdapter reads the value computed in onResume or GetDevicesTask; false
	 * disables every row that is not a mobi card.
	 */
	private static boolean connected;
	private IWifiDao wifiDao;
	/**
	 * The three tasks are held in fields so onStop can cancel them; DeleteDeviceTask is not held
	 * and is never cancelled here.
	 */
	protected GetDevicesTask getDevicesTask;
	protected RemoveDesktopTask removeDesktopTask;
	protected SetDesktopTask setDesktopTask;

	/**
	 * Set when the wait dialog is cancelled; onGetDevices then drops whatever result arrives
	 * afterwards.
	 */
	private boolean finishing = false;

	/**
	 * Bit mask of media types sent with setDesktop, with bits 1, 2 and 4 following the switch
	 * dialog's checkboxes. Zero makes assignNewDesktopToDevice report success instead of calling
	 * the server, and onGetKeys resets it to zero.
	 */
	private int switchingMediaType = 0;

	/**
	 * Set by requestSwitch so the next onGetDevices runs the switch flow on the single fetched
	 * device instead of redrawing the list.
	 */
	private boolean switchPending = false;

	/**
	 * Chooses what onRemoveDesktop does after a successful removeDesktop: true deletes the local
	 * records and reports an unpair; false goes on to assign this phone as the new desktop.
	 */
	private boolean unpairing = false;

	/**
	 * False while a switch or unpair chain runs. During that time onItemClick ignores taps and
	 * onItemLongClick consumes long presses, until toggleClickable(true) is called.
	 */
	private boolean clickable = true;

	/**
	 * When true, isValidMac moves on to iterateThroughReassignableDevices instead of showing a
	 * toast.
	 */
	private boolean iteratingReassignable = false;

	private Map<String, Device> reassignableDevices = new HashMap<String, Device>();

	/**
	 * Read once when the activity object is built, and compared case-insensitively with server
	 * MACs to find the record for this phone.
	 */
	String androidMacAddress = EyeFiAndroidUtils
			.getMacAddressOfAndroidDevice(EyeFiAndroid.mContext);

	/**
	 * Adds one item with id 1, the only id that onContextItemSelected handles itself; the menu
	 * opens on a long press that onItemLongClick does not consume.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 1, 0, getString(R.string.removeDevice));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info gives the adapter position of the long-pressed row; null info or a missing
		// adapter falls through to the superclass.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		boolean retVal = true;

		if ((info != null) && (this.adapter != null)) {
			switch (item.getItemId()) {
			case (1): {
				final Device d = this.adapter.getItem(info.position);
				if (d != null) {
					setCurrentDevice(d);

					final EyeFiAndroid app = (EyeFiAndroid) EyeFiAndroid.mContext;
					// A mobi card is only removed locally; other devices are
					// deleted through the API first
					if (d.getType() == 5) {
						// No server call for this type: onDeleteDevice is called directly with a
						// newly built response object in place of a server result.
						onDeleteDevice(new EyeFiApiResponse());
					} else if (d.getMac() != null) {
						// executeOnExecutor exists only from API 11. From that level on, execute()
						// runs tasks one at a time on a single background thread, so the thread
						// pool lets this task run beside the others.
						if (android.os.Build.VERSION.SDK_INT >= 11) {
							new DeleteDeviceTask().executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, app
											.getApiService().getDeviceService(),
									d.getMac());
						} else {
							new DeleteDeviceTask().execute(app.getApiService()
									.getDeviceService(), d.getMac());
						}
					}

				}
				break;
			}
			default: {
				retVal = super.onContextItemSelected(item);
			}
			}
		} else {
			retVal = super.onContextItemSelected(item);
		}

		return retVal;
	}

	protected void handleRefreshAuthToken(boolean forceAPICall) {
		Intent nextIntent = new Intent(this, CardListSettingsActivity.class);
		nextIntent.putExtra("fi.bralanor.android.FORCE_API_CALL", forceAPICall);
		// The flag travels as a boolean extra on an intent that targets this same activity, and
		// the intent is handed to refreshAuthToken.
		refreshAuthToken(nextIntent);
	}

	protected void handleGetDevices(ArrayList<Device> listDevices) {
		Log.i("CardListSettingsActivity", "found " + listDevices.size()
				+ " devices");
		// Sorts in place by name, ignoring case, so every device needs a non-null name; for
		// example, "beta" and "Alpha" end up as "Alpha", "beta".
		Collections.sort(listDevices, new Comparator<Device>() {
			public int compare(Device device1, Device device2) {
				return device1.getName().compareToIgnoreCase(device2.getName());
			}
		});
		// The sorted list becomes the activity's list and is then bound to a fresh adapter, so the
		// adapter and listOfUserDevices share one object.
		setListOfUserDevices(listDevices);
		if (this.navBarText != null) {
			setNavBarText(this.navBarText);
		}
		commonOnHandleGetDevices(listDevices);
	}

	protected boolean inCardListView() {
		// A fixed true here; the method is protected, so a subclass may return something else.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only hides the app icon in the action bar; the layout is set in onStart, not here.
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}

	/**
	 * Shows a cancellable wait dialog and starts GetDevicesTask in local-database mode. The null
	 * second argument is what selects that mode in doInBackground.
	 */
	protected void retrieveListOfUserDevices() {
		Log.i("CardListSettingsActivity", "retrieve users devices");
		final EyeFiAndroid app = (EyeFiAndroid) getApplication();

		waitDialogTitle = getString(R.string.gettingDevices);
		waitDialog = ProgressDialog.show(this, waitDialogTitle, "");
		waitDialog.setCancelable(true);
		// Back cancels the dialog but a touch outside it does not, so a stray tap cannot finish
		// the activity.
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// ignore the device list once the request was cancelled
				finishing = true;
				finish();
			}
		});
		waitDialogMessage = "";

		waitDialog.show();

		// Replaces any earlier task reference; onStop cancels whichever task this field holds.
		this.getDevicesTask = new GetDevicesTask();

		if (android.os.Build.VERSION.SDK_INT >= 11) {
			this.getDevicesTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, app.getApiService()
							.getDeviceService(), null);
		} else {
			this.getDevicesTask.execute(
					app.getApiService().getDeviceService(), null);
		}
	}

	/**
	 * Recreates the DAOs and the whole layout on every start, because onStop closed them. The list
	 * then comes from the retained instance, from a device in the intent, or from a fresh fetch,
	 * in that order.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		started = true;

		if (this.deviceDao == null) {
			this.deviceDao = new SqlDeviceDao();
			this.deviceDao.initialize(getApplicationContext());
		}

		if (this.wifiDao == null) {
			this.wifiDao = new SqlWifiDao();
			this.wifiDao.initialize(getApplicationContext());
		}

		// Inflating the layout on each start gives a fresh ListView, so the footer below is never
		// added to the same view twice.
		setContentView(R.layout.card_list);

		final ListView listView = (ListView) findViewById(R.id.itemListView);
		// The add-device footer appears only under the Japanese default locale or when
		// forceAllowMFA is set. It is added before commonOnHandleGetDevices sets the adapter,
		// which older platforms require for footers.
		if (java.util.Locale.getDefault().equals(java.util.Locale.JAPAN)
				|| EyeFiAndroid.forceAllowMFA) {
			final LayoutInflater settingsInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final View addDeviceRow = settingsInflater.inflate(
					R.layout.add_device_row, null, false);
			addDeviceRow.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent enterSerialNbr = new Intent(getBaseContext(),
							AddDeviceActivity.class);
					startActivity(enterSerialNbr);

				}
			});
			listView.addFooterView(addDeviceRow);
		}
		// Long presses that onItemLongClick does not consume open the menu built in
		// onCreateContextMenu.
		registerForContextMenu(listView);
		getIntent().hasExtra("fi.bralanor.android.FORCE_API_CALL");
		// Non-null only after a configuration change, when it holds the list returned by
		// onRetainNonConfigurationInstance.
		ArrayList<Device> listOfDevices = (ArrayList<Device>) getLastNonConfigurationInstance();

		// If we don't have a device from getLastConfiguration
		if ((listOfDevices == null)
				&& (getIntent().getSerializableExtra(SELECTED_DEVICE) != null)) {
			final Device devFromIntent = (Device) getIntent()
					.getSerializableExtra(SELECTED_DEVICE);
			listOfDevices = new ArrayList<Device>();
			listOfDevices.add(devFromIntent);
		}
		this.listOfUserDevices = listOfDevices;
		// A null list means nothing was retained or passed in, so the devices are fetched;
		// otherwise the list is shown at once without a wait dialog.
		if (listOfUserDevices == null) {

			retrieveListOfUserDevices();
		} else {

			handleGetDevices(listOfUserDevices);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stored in the static field read by the click handlers and DeviceAdapter; a connected
		// card network also counts as offline, as set out in hasInternetConnection.
		connected = hasInternetConnection();
		if (!connected) {
			Log.i("CardListSettingsActivity", "no connectivity ");
			this.navBarText = getResources().getString(
					R.string.prefPairing_title)
					+ " - "
					+ getResources().getString(R.string.device_offline);
		} else {
			this.navBarText = getResources().getString(
					R.string.prefPairing_title);
		}
		// Before the first list arrives, the title waits for handleGetDevices to apply it.
		if (this.listOfUserDevices != null) {
			setNavBarText(this.navBarText);
		}
	}

	/**
	 * Undoes onStart: the DAOs are closed and nulled and the stored tasks are cancelled, so a
	 * cancelled task's onPostExecute never reaches this stopped activity.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.deviceDao != null) {
			this.deviceDao.close();
			this.deviceDao = null;
		}

		if (this.wifiDao != null) {
			this.wifiDao.close();
			this.wifiDao = null;
		}

		// Also cleared in DeviceAdapter.getView when the last row is drawn.
		this.started = false;

		if (this.getDevicesTask != null) {
			this.getDevicesTask.cancel(true);
			this.getDevicesTask = null;
			// onPause dismissed its dialog; onStart shows a new one with the new task
			this.waitDialogShowing = false;
		}

		if (this.removeDesktopTask != null) {
			this.removeDesktopTask.cancel(true);
			this.removeDesktopTask = null;
		}

		if (this.setDesktopTask != null) {
			this.setDesktopTask.cancel(true);
			this.setDesktopTask = null;
		}
	}

	/**
	 * A mobi card (type 5) always gets the removal confirmation, and the press is consumed. Any
	 * other row, while clickable, becomes the current device. When offline, its view is made
	 * unclickable and the press is consumed, so no menu opens.
	 */
	public boolean onItemLongClick(AdapterView<?> listView, View view,
			int position, long id) {
		Log.i("CardListSettingsActivity", "onItemLongClick: " + position
				+ ", enabled=" + this.clickable);
		final Device device = (Device) listView.getItemAtPosition(position);
		if (device.getType() == 5) {
			mobiRemoveRequest(device);
			return true;
		}

		if (this.clickable) {
			this.unpairing = false;
			setCurrentDevice(device);

			// When offline, the row is made unclickable and no menu opens.
			if (!connected) {
				Log.i("CardListSettingsActivity", "no connectivity ");
				if (getCurrentDevice().getType() != 5) {
					view.setClickable(false);
					return true;
				}
			}
		}
		// Not consumed: the list's context menu (remove device) opens. A tap opens the settings.
		return !this.clickable;
	}

	/**
	 * A mobi card shows its stored Wi-Fi passphrase instead of a settings screen. Any other row
	 * opens DevicesActivity with the device as an extra, unless offline, in which case the row
	 * view is made unclickable and nothing opens.
	 */
	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {
		Log.i("CardListSettingsActivity", "onItemClick: " + position
				+ ", enabled=" + this.clickable);
		if (this.clickable) {
			this.unpairing = false;
			final Device device = (Device) listView.getItemAtPosition(position);
			if (device.getType() == 5) {
				mobiNoConfig(device.getMac());
			} else {
				setCurrentDevice(device);

				final Device d = getCurrentDevice();

				if (!connected) {
					Log.i("CardListSettingsActivity", "no connectivity ");
					if (d.getType() != 5) {
						view.setClickable(false);
						return;
					}
				}
				d.isCard();
				final Intent goToConfig = new Intent(getBaseContext(),
						DevicesActivity.class);
				goToConfig.putExtra(SELECTED_DEVICE, getCurrentDevice());
				startActivity(goToConfig);
			}
		}
	}

	// Responsible for popping up the dialog box, the actual unregistring is
	// handled inside onDeleteDevice()
	public void mobiRemoveRequest(Device d) {
		Log.i("CardListSettingsActivity", "mobiRemoveRequest");
		// Set before the dialog appears, so the OK handler's onDeleteDevice acts on this device.
		setCurrentDevice(d);
		final AlertDialog.Builder removeMobiDialog = new AlertDialog.Builder(
				this);
		removeMobiDialog.setMessage(getString(R.string.deleteMobiWarningTitle));
		removeMobiDialog.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The same direct local removal that the context menu uses for mobi cards;
						// Cancel leaves everything unchanged.
						onDeleteDevice(new EyeFiApiResponse());
					}
				});

		removeMobiDialog.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		removeMobiDialog.show();
	}

	/**
	 * Opens a short-lived Wi-Fi DAO of its own instead of using the field. It looks up the network
	 * stored under this MAC and shows its pre-shared key in bold, coloured HTML inside the
	 * mobiNoConfig string; with no stored network, a single space is shown.
	 */
	public void mobiNoConfig(String mac) {
		Log.i("CardListSettingsActivity", "mobiNoConfig");
		final IWifiDao wifiDao = new SqlWifiDao();
		wifiDao.initialize(getApplicationContext());
		final WifiConfiguration config = wifiDao.getNetwork(null, mac);
		String password = null;
		// Closed before the dialog is built, since only the key string is needed after the lookup.
		wifiDao.close();
		if (config != null) {
			password = config.preSharedKey;
		} else {
			password = " ";
		}
		final AlertDialog.Builder mobiDialog = new AlertDialog.Builder(this);
		mobiDialog.setTitle(getString(R.string.mobiCard));
		mobiDialog.setMessage(Html.fromHtml(
				getString(R.string.mobiNoConfig, "<b> <font color=#74c2e1>"
						+ password + "</font> </b> \n")));
		mobiDialog.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		mobiDialog.show();
	}

	/**
	 * Receives the map from GetDevicesTask. An "ERROR" key marks a failed fetch and leads to the
	 * offline dialog or an error toast. Otherwise the devices are filtered, and then either the
	 * switch flow starts, when switchPending is set, or the list is shown.
	 */
	protected void onGetDevices(Map<String, Device> mapDevices) {

		if (!this.finishing) {

			// The wait dialog is dismissed only here, so a result that arrives after finishing was
			// set leaves it to the cancel that set the flag.
			if (this.waitDialog != null) {
				this.waitDialog.dismiss();
				this.waitDialog = null;
			}
			if (!mapDevices.containsKey("ERROR")) {
				final ArrayList<Device> listDevices = new ArrayList<Device>();
				for (Map.Entry<String, Device> entry : mapDevices.entrySet()) {
					final Device remoteDevice = entry.getValue();
					if (remoteDevice != null) {

						// Every device needs a non-null MAC here. The server record for this phone
						// goes to updateAndroidDevice and can still be listed below.
						if (remoteDevice.getMac().equalsIgnoreCase(
								this.androidMacAddress)) {
							updateAndroidDevice(remoteDevice);
						}

						// Keeps devices not marked as history; during registration only cards are
						// kept, and otherwise every device passes.
						if ((!remoteDevice.isHistory())
								&& ((!inRegistration() ? true : remoteDevice
										.isCard()) == true)) {
							listDevices.add(remoteDevice);
						}
					}
				}

				// In switch mode the map came from the single-MAC branch of GetDevicesTask, so the
				// first kept device is the one being switched.
				if (this.switchPending) {
					this.switchPending = false;

					// this is at least some measure of proof that getDevice
					// succeeded
					if (listDevices.size() > 0) {
						Device d = listDevices.get(0);
						String removeDesktop = getString(R.string.ok);
						String removeExisting = getString(R.string.cancel);
						String dialogTitle = getString(R.string.selectMediaTypes);
						// List clicks stay off until the chain ends: in isValidMac, in
						// onRemoveDesktop's error path, in onGetKeys' failure path, or when a
						// dialog is declined or cancelled.
						toggleClickable(false);
						setCurrentDevice(d);
						// If there's already an existing desktop and it
						// corresponds to that of the android device
						// perform the remove desktop steps
						if (d.hasAnyValidLocalDestination()
								&& (d.getDesktopId().equals(android.os.Build.MODEL))
								&& !inRegistration()) {
							// Makes onRemoveDesktop delete the local records instead of assigning
							// a new desktop.
							this.unpairing = true;
							this.removeDesktopTask = new RemoveDesktopTask();
							if (android.os.Build.VERSION.SDK_INT >= 11) {
								this.removeDesktopTask
										.executeOnExecutor(
												AsyncTask.THREAD_POOL_EXECUTOR,
												(((EyeFiAndroid) getApplication())
														.getApiService()
														.getDeviceService()),
												getCurrentDevice().getMac());
							} else {
								this.removeDesktopTask
										.execute((((EyeFiAndroid) getApplication())
												.getApiService()
												.getDeviceService()),
												getCurrentDevice().getMac());
							}

						} else {
							// When another desktop holds the device, the buttons read "switch to"
							// this model and "stay with" the current desktop id; without a valid
							// local destination, the plain OK and Cancel labels remain.
							if (d.hasAnyValidLocalDestination()
									&& !d.getDesktopId().equals(
											android.os.Build.MODEL)) {
								removeDesktop = String.format(
										getString(R.string.switchTo),
										android.os.Build.MODEL);
								removeExisting = String.format(
										getString(R.string.stayWith),
										getCurrentDevice().getDesktopId());
								dialogTitle = getString(R.string.switchConfirm);
							}
							// Starts with bits 1 and 2 set, matching the two checkboxes that are
							// checked at first below.
							this.switchingMediaType = 3;

							final AlertDialog.Builder removeDesktopDialog = new AlertDialog.Builder(
									this)
									.setTitle(dialogTitle)
									.setPositiveButton(
											removeDesktop,
											new DialogInterface.OnClickListener() {
												public void onClick(
														final DialogInterface dialogInterface,
														final int i) {
													// Removes the current desktop first; onRemoveDesktop
													// then assigns this phone with the mask built from
													// the checkboxes.
													final EyeFiAndroid application = (EyeFiAndroid) getApplication();
													removeDesktopTask = new RemoveDesktopTask();
													if (android.os.Build.VERSION.SDK_INT >= 11) {
														removeDesktopTask
																.executeOnExecutor(
																		AsyncTask.THREAD_POOL_EXECUTOR,
																		application
																				.getApiService()
																				.getDeviceService(),
																		getCurrentDevice()
																				.getMac());
													} else {
														removeDesktopTask
																.execute(
																		application
																				.getApiService()
																				.getDeviceService(),
																		getCurrentDevice()
																				.getMac());
													}
												}
											})
									.setNegativeButton(
											removeExisting,
											new DialogInterface.OnClickListener() {
												public void onClick(
														final DialogInterface dialogInterface,
														final int i) {
													// Declining ends the flow, so clicks are enabled
													// again.
													toggleClickable(true);
													dialogInterface.cancel();
												}
											})
									.setOnKeyListener(
											new DialogInterface.OnKeyListener() {
												public boolean onKey(
														final DialogInterface dialogInterface,
														final int keyCode,
														final KeyEvent keyEvent) {
													// Back enables clicks again; returning false still
													// lets the dialog handle the key and cancel itself.
													if (keyCode == KeyEvent.KEYCODE_BACK) {
														toggleClickable(true);
													}
													return false;
												}
											})
									.setOnCancelListener(
											new DialogInterface.OnCancelListener() {
												public void onCancel(
														final DialogInterface dialogInterface) {
													toggleClickable(true);
												}
											})
									.setIcon(android.R.drawable.ic_dialog_info);

							final DialogInterface.OnMultiChoiceClickListener onClickListener;
							final int arrayRes;
							// The raw feature decides between three checkboxes and two, and the
							// features map must hold a "raw" entry. Checkbox 0 maps to bit 1,
							// checkbox 1 to bit 2, and checkbox 2 to bit 4.
							if (((Feature) d.getFeatures().get("raw"))
									.isEnabled()) {
								onClickListener = new DialogInterface.OnMultiChoiceClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int which,
											final boolean isChecked) {
										switch (which) {
										case 0:
											alterSwitchingMediaType(
													1, isChecked,
													dialog);
											break;
										case 1:
											alterSwitchingMediaType(
													2, isChecked,
													dialog);
											break;
										case 2:
											alterSwitchingMediaType(
													4, isChecked,
													dialog);
											break;
										}
									}
								};
								arrayRes = R.array.switch_dialog_raw_enabled;
								// The initial checks true, true, false match the mask 3 set above;
								// raw starts unchecked.
								final boolean[] switches = new boolean[] {
										true, true, false };
								removeDesktopDialog
										.setMultiChoiceItems(arrayRes,
												switches, onClickListener);
							} else {
								onClickListener = new DialogInterface.OnMultiChoiceClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int which,
											final boolean isChecked) {
										switch (which) {
										case 0:
											alterSwitchingMediaType(
													1, isChecked,
													dialog);
											break;
										case 1:
											alterSwitchingMediaType(
													2, isChecked,
													dialog);
											break;
										}
									}
								};
								arrayRes = R.array.switch_dialog_raw_disabled;
								// Without raw there are only the first two checkboxes, so bit 4
								// stays clear.
								final boolean[] switches = new boolean[] {
										true, true };
								removeDesktopDialog
										.setMultiChoiceItems(arrayRes,
												switches, onClickListener);
							}

							// The dialog is shown after an asynchronous fetch, so the window may
							// already be gone.
							try {
								removeDesktopDialog.show();
							} catch (WindowManager.BadTokenException e) {
								// The user may have left this activity before
								// the dialog could be shown.
								Log.i("CardListSettingsActivity",
										"User navigated away from this activity before I had the opportunity to show the media types dialog");
							}
						}
					} else {
						Log.e("CardListSettingsActivity",
								"ERROR: list of devices is 0");
					}
				} else if (listDevices.size() >= 0) {
					handleGetDevices(listDevices);
				}
			} else {
				// The ERROR entry carries the error. Its code picks the offline dialog for outage
				// and connection codes and a short toast for any other code.
				final EyeFiApiError apiError = mapDevices
						.get("ERROR").getError();
				String errorString = null;
				if (apiError != null) {
					switch (apiError.getErrorCode()) {
					case EyeFiApiConstants.EYEFI_API_DOWN:
					case EyeFiApiConstants.EYEFI_API_NO_CONNECTION:
					case EyeFiApiConstants.EYEFI_API_UNKNOWN:
					case EyeFiApiConstants.EYEFI_API_LINK_ERROR:
						showOfflineDialog();
						break;
					default:
						errorString = "Unknown error: " + apiError.getErrorCode();
						Toast.makeText(CardListSettingsActivity.this, errorString,
								Toast.LENGTH_SHORT).show();
					}
				}else{
					//Generic NULL error
					showOfflineDialog();
				}
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return this.listOfUserDevices;
	}

	/**
	 * Empty here; DeviceAdapter calls it once it draws the last row.
	 */
	protected void checkForReassignableDevices() {
	}

	public Device getCurrentDevice() {
		return this.currentDevice;
	}

	public void setCurrentDevice(final Device currentDevice) {
		this.currentDevice = currentDevice;
	}

	/**
	 * With a nonzero mask, sends setDesktop for the current device with this phone's Build.MODEL
	 * as desktop name; with zero, the switch is done and the success message is shown. onGetKeys
	 * resets the mask before calling this again, so the second call ends the chain instead of
	 * repeating setDesktop.
	 */
	protected void assignNewDesktopToDevice() {
		if (this.switchingMediaType != 0) {
			final EyeFiAndroid app = (EyeFiAndroid) getApplication();

			this.setDesktopTask = new SetDesktopTask();
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				this.setDesktopTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						app.getApiService().getDeviceService(),
						getCurrentDevice().getMac(), android.os.Build.MODEL,
						this.switchingMediaType);
			} else {
				this.setDesktopTask.execute(app.getApiService()
						.getDeviceService(), getCurrentDevice().getMac(),
						android.os.Build.MODEL, this.switchingMediaType);
			}

		} else {
			final String successString = String.format(
					getString(R.string.successfulPair), getCurrentDevice().getName(),
					android.os.Build.MODEL);
			isValidMac(successString);
		}
	}

	/**
	 * Sets bits 1 and 2, then bit 4 only when the device's raw feature is enabled: raw on gives 7,
	 * raw off gives 3. Passing a null dialog skips the button update.
	 */
	protected void assignAllMediaTypes(final Device device) {
		this.switchingMediaType = 3;
		this.alterSwitchingMediaType(4, ((Feature) device.getFeatures()
				.get("raw")).isEnabled(), null);
	}

	/**
	 * Sets or clears one bit by writing the mask as a three-digit binary string, replacing one
	 * digit and parsing it back. For example, mask 3 is "011"; checking bit 4 writes "111" (7),
	 * and then unchecking bit 2 writes "101" (5).
	 */
	protected void alterSwitchingMediaType(final int drawingIndex,
			final boolean isChecked, final DialogInterface dialog) {
		// media type bits 4, 2 and 1 as a three character binary string
		String switchString = ((this.switchingMediaType & 4) != 0 ? "1" : "0")
				+ ((this.switchingMediaType & 2) != 0 ? "1" : "0")
				+ ((this.switchingMediaType & 1) != 0 ? "1" : "0");
		int index;
		// Bit 4 is digit 0 and bit 2 is digit 1; any other value, in practice 1, is the last
		// digit.
		switch (drawingIndex) {
		case 2:
			index = 1;
			break;
		case 4:
			index = 0;
			break;
		default:
			index = 2;
		}
		switchString = switchString.substring(0, index) + (isChecked ? "1" : "0")
				+ switchString.substring(index + 1, switchString.length());
		this.switchingMediaType = Integer.parseInt(switchString, 2);

		// With a dialog, the positive button is enabled only while at least one type is chosen, so
		// an empty selection cannot be confirmed.
		if (dialog != null) {
			final boolean allowUpload = (this.switchingMediaType != 0);
			((AlertDialog) dialog).getButton(AlertDialog.BUTTON1).setEnabled(
					allowUpload);
		}
	}

	/**
	 * Shows nothing during registration. Otherwise it shows a non-cancellable dialog: retry
	 * finishes this activity and starts it again with the same intent, and cancel only closes the
	 * dialog.
	 */
	private void showOfflineDialog(){
        if(!inRegistration()){
            final AlertDialog.Builder unregDialog = new AlertDialog.Builder(CardListSettingsActivity.this);
            unregDialog.setCancelable(false);
            
            unregDialog.setTitle(getString(R.string.notifyNetworkUnavailable));
            unregDialog.setMessage(getString(R.string.offline));
            unregDialog.setPositiveButton(getString(R.string.offlineButton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Try again by restarting this activity
                    finish();
                    startActivity(getIntent());
                    dialog.dismiss();
                }
            });

            unregDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }).setIcon(android.R.drawable.ic_dialog_info);
            
            unregDialog.show();                
        }
	}


	/**
	 * Empty here; isValidMac calls it instead of showing a toast while iteratingReassignable is
	 * set.
	 */
	protected void iterateThroughReassignableDevices() {
	}

	/**
	 * Uses its own DAO rather than the field, so it works even after onStop nulled the field; it
	 * returns the DAO's result.
	 */
	protected boolean deleteDevice(final String mac) {
		final IDeviceDao deleteDeviceDao = new SqlDeviceDao();
		deleteDeviceDao.initialize(getApplicationContext());
		final boolean success = deleteDeviceDao.deleteDevice(mac);
		deleteDeviceDao.close();
		return success;
	}

	/**
	 * Removes the stored Wi-Fi network whose BSSID is the device MAC, through a DAO of its own.
	 */
	protected boolean deleteNetwork(final String mac) {
		final IWifiDao deleteWifiDao = new SqlWifiDao();
		deleteWifiDao.initialize(getApplicationContext());
		final boolean success = deleteWifiDao.delNetworkByBSSID(mac);
		deleteWifiDao.close();
		return success;
	}

	/**
	 * Runs after the server delete, or is called directly for mobi cards. On success it removes
	 * the device row and its Wi-Fi network locally and refetches the list, which shows the wait
	 * dialog again. On an error, or with no current device or MAC, nothing happens.
	 */
	protected void onDeleteDevice(final IEyeFiApiResponse deviceResponse) {
		final Device localDevice = getCurrentDevice();

		if (!deviceResponse.hasError() && (localDevice != null)
				&& (localDevice.getMac() != null)) {
			Log.i("CardListSettingsActivity", "Successfully removed " + localDevice.getMac());

			deleteDevice(localDevice.getMac());
			deleteNetwork(localDevice.getMac());

			retrieveListOfUserDevices();
		}
	}

	/**
	 * On error it only enables clicks again. On success, unpairing decides the path: false
	 * continues to assignNewDesktopToDevice; true deletes the local device and network, broadcasts
	 * the unpaired MAC and ends with the unpair message.
	 */
	protected void onRemoveDesktop(final IEyeFiApiResponse deviceResponse) {
		if (!deviceResponse.hasError()) {
			if (!this.unpairing) {
				assignNewDesktopToDevice();
			} else {
				final String mac = getCurrentDevice().getMac();
				deleteDevice(mac);
				deleteNetwork(mac);
				Log.i("CardListSettingsActivity", "Unpaired device: " + mac);

				final Intent intent = new Intent("fi.bralanor.android.EYEFI_UNPAIRED_DEVICE");
				// The extra key is the same one the paired broadcast in onGetKeys uses, so
				// receivers read the MAC the same way for both events.
				intent.putExtra("fi.bralanor.android.EYEFI_PAIRED_DEVICE_MAC", mac);
				sendBroadcast(intent);

				final String successString = String.format(
						getString(R.string.successfulUnpair), getCurrentDevice()
								.getName(), android.os.Build.MODEL);
				isValidMac(successString);
			}
		} else {
			Log.i("CardListSettingsActivity", "Error Removing the existing desktop");
			toggleClickable(true);
		}
	}

	/**
	 * Gets the keys returned by setDesktop. If both are present, it adds a Wi-Fi network for the
	 * card's soft access point, broadcasts the pairing, stores the keys and this phone's model on
	 * the device, saves it, and calls assignNewDesktopToDevice. If either key is null, it shows a
	 * failure toast and enables clicks again.
	 */
	protected void onGetKeys(final String uploadKey, final String downloadKey) {

		// Reset first, so the later assignNewDesktopToDevice call reports success instead of
		// sending setDesktop again.
		this.switchingMediaType = 0;

		if ((uploadKey != null) && (downloadKey != null)) {
			final Device d = getCurrentDevice();
			final String mac = d.getMac();
			// The network name uses the last six hex digits of the MAC. For example,
			// "00-11-22-33-44-55" becomes "001122334455", and characters 6 to 11 give "334455";
			// the MAC needs twelve characters once the dashes are gone.
			final String networkName = String.format("Eye-Fi Card %s",
					mac.replaceAll("-", "").substring(6, 12));
			
			APConnect.addNetwork(networkName, mac,
					d.getSoftAPPassphrase(), true);
			final Device localDevice = getCurrentDevice();
			final Intent intent = new Intent("fi.bralanor.android.EYEFI_PAIRED_DEVICE");
			intent.putExtra("fi.bralanor.android.EYEFI_PAIRED_DEVICE_MAC",
					localDevice.getMac());
			sendBroadcast(intent);

			getCurrentDevice().setUploadKey(uploadKey);
			getCurrentDevice().setDownsyncKey(downloadKey);
			getCurrentDevice().setDesktopId(android.os.Build.MODEL);
			final String keysInfo = "mac = " + getCurrentDevice().getMac()
					+ ", upload key =" + getCurrentDevice().getUploadKey()
					+ ", downsync key = " + getCurrentDevice().getDownsyncKey();
			// A separate DAO on the application context saves the updated device, independent of
			// the field that onStop closes.
			final IDeviceDao getKeysDeviceDao = new SqlDeviceDao();
			getKeysDeviceDao.initialize(EyeFiAndroid.mContext);
			getKeysDeviceDao.insertOrUpdate(getCurrentDevice());
			getKeysDeviceDao.close();
			assignNewDesktopToDevice();
		} else {
			final String uploadKeyFailure = String.format(
					getString(R.string.uploadKeyFailure), getCurrentDevice()
							.getName());
			Toast.makeText(CardListSettingsActivity.this, uploadKeyFailure,
					Toast.LENGTH_SHORT).show();
			toggleClickable(true);
		}

	}

	/**
	 * Arguments are the device service, the MAC, the desktop name and the media-type mask, which
	 * is parsed from its string form. After a successful setDesktop it reads the device settings
	 * to copy the transfer mode and timestamp. Errors are logged, and the device is returned
	 * either way.
	 */
	private final class SetDesktopTask extends AsyncTask<Object, Void, Device> {
		@Override
		protected Device doInBackground(final Object... args) {
			final IDeviceService service = (IDeviceService) args[0];
			String macAddress = args[1].toString();
			Device device = service.setDesktop(macAddress, args[2].toString(),
					Integer.parseInt(args[3].toString()));
			if (!device.hasError()) {
				final DeviceSettings settings = service.getSettings(macAddress);
				if (!settings.hasError()) {
					device.setMode(settings.transferMode);
					device.setTimestamp(settings.transferModeTimestamp);
					Log.i("CardListSettingsActivity", "Transfermode: "
							+ Integer.toHexString(settings.transferMode)
							+ " timestamp: "
							+ settings.transferModeTimestamp);
				} else {
					Log.e("CardListSettingsActivity",
							"Error retrieve device settings: " + settings.getError().getErrorCode());
				}
			} else {
				Log.e("CardListSettingsActivity", 
						"Set desktop error: " + device.getError().getErrorCode());
			}
			return device;
		}

		@Override
		protected void onPostExecute(final Device result) {
			final Device d = result;
			// The returned keys decide whether onGetKeys takes its success branch or its failure
			// branch.
			onGetKeys(d.getUploadKey(), d.getDownsyncKey());
		}
	}

	/**
	 * Arguments are the device service and the MAC; the server response goes to onRemoveDesktop
	 * unchanged.
	 */
	private final class RemoveDesktopTask extends
			AsyncTask<Object, Void, IEyeFiApiResponse> {

		@Override
		protected IEyeFiApiResponse doInBackground(final Object... args) {
			final IDeviceService service = (IDeviceService) args[0];
			String macAddress = args[1].toString();
			return service.removeDesktop(macAddress);
		}

		@Override
		protected void onPostExecute(final IEyeFiApiResponse result) {
			final IEyeFiApiResponse response = result;
			onRemoveDesktop(response);
		}

	}

	/**
	 * Arguments are the device service and a MAC string; it is not held in a field, so onStop does
	 * not cancel it.
	 */
	private final class DeleteDeviceTask extends
			AsyncTask<Object, Void, IEyeFiApiResponse> {

		@Override
		protected IEyeFiApiResponse doInBackground(final Object... args) {
			final IDeviceService service = (IDeviceService) args[0];
			return service.deleteDevice((String) args[1]);
		}

		@Override
		protected void onPostExecute(final IEyeFiApiResponse result) {
			final IEyeFiApiResponse response = result;
			onDeleteDevice(response);
		}

	}

	protected void toggleClickable(final boolean clickable) {
		this.clickable = clickable;

		// During registration the continue button follows the same flag, so it cannot be pressed
		// while a chain runs.
		if (inRegistration()) {
			((Button) findViewById(R.id.continueButton)).setEnabled(clickable);
		}
	}

	protected void refreshDeviceList(final Device remoteDevice) {
		// Nothing to refresh once the activity is stopped or has no adapter
		if (this.activityStopped || (this.adapter == null)) {
			return;
		}

		// Replaces the entry with the same MAC at its own index, so order is kept; with no match
		// the list is unchanged. For example, list [A, B] and a remote B' with B's MAC gives [A,
		// B']. The list must be non-null.
		for (int i = 0; i < getListOfUserDevices().size(); i++) {
			final Device localDevice = (Device) getListOfUserDevices().get(i);

			if (localDevice.getMac().equals(remoteDevice.getMac())) {
				getListOfUserDevices().remove(i);
				getListOfUserDevices().add(i, remoteDevice);
				break;
			}
		}
		// The adapter already shares this list object; the call plus notifyDataSetChanged makes
		// the rows redraw.
		this.adapter.setDevices(getListOfUserDevices());
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Starts GetDevicesTask in single-device mode by passing the profiles service and the MAC,
	 * then sets switchPending so the result enters the switch flow.
	 */
	protected void requestSwitch(final String macAddress) {
		final EyeFiAndroid application = (EyeFiAndroid) getApplication();
		this.getDevicesTask = new GetDevicesTask();

		if (android.os.Build.VERSION.SDK_INT >= 11) {
			this.getDevicesTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, application
							.getApiService().getDeviceService(), application
							.getApiService().getProfilesService(), macAddress);
		} else {
			this.getDevicesTask.execute(application.getApiService()
					.getDeviceService(), application.getApiService()
					.getProfilesService(), macAddress);
		}

		this.switchPending = true;
	}

	protected void commonOnHandleGetDevices(ArrayList<Device> listDevices) {
		final ListView listView = (ListView) findViewById(R.id.itemListView);
		// A null list becomes an empty one, so the adapter always has a backing list.
		if (listDevices == null) {
			listDevices = new ArrayList<Device>();
		}
		this.adapter = new DeviceAdapter(this, R.layout.item_row, listDevices);
		if (listView != null) {
			listView.setAdapter(this.adapter);
			// This activity is registered again as click and long-click listener every time a list
			// is bound.
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
			listView.setTextFilterEnabled(true);
		}
	}

	/**
	 * The shared end of the switch and unpair chains: enables clicks, puts the current device's
	 * updated copy into its row, then shows the message or moves on to the next reassignable
	 * device.
	 */
	private void isValidMac(final String successString) {
		toggleClickable(true);
		refreshDeviceList(getCurrentDevice());
		if (!this.iteratingReassignable) {
			Toast.makeText(CardListSettingsActivity.this, successString,
					Toast.LENGTH_SHORT).show();
		} else {
			iterateThroughReassignableDevices();
		}
	}

	/**
	 * Works in two modes, chosen by the second argument. When it is null, devices are loaded from
	 * the local database, only mobi cards are kept, firmware versions are added, and, when x2_user
	 * is set, server data or the cache is merged in. Otherwise, one device is fetched by MAC
	 * together with its first profile of each of types 1, 2 and 3.
	 */
	protected class GetDevicesTask extends
			AsyncTask<Object, Void, Map<String, Device>> {
		@Override
		protected Map<String, Device> doInBackground(final Object... args) {
			final IDeviceService service = (IDeviceService) args[0];
			final IProfilesService profilesService = (IProfilesService) args[1];
			Map<String, Device> mapDevices = null;

			if (args[1] == null) {
				// load all devices from local db
				final IDeviceDao selectDeviceDao = new SqlDeviceDao();
				selectDeviceDao.initialize(EyeFiAndroid.mContext);
			    mapDevices = selectDeviceDao.getDevices();
				selectDeviceDao.close();
				final IFirmwareDao firmwareDao = new SqlFirmwareDao();
				firmwareDao.initialize(EyeFiAndroid.mContext);

				// Iterator.remove lets entries other than mobi cards be dropped during the loop;
				// the removed device is still looked up for firmware, which changes only that
				// object.
				final Iterator<Map.Entry<String, Device>> iterator = mapDevices
						.entrySet().iterator();
				while (iterator.hasNext()) {
					final Device d = iterator.next().getValue();
					if (d.getType() != 5) {
						// Only add mobis to list in local mode
						iterator.remove();
					}
					Log.i("CardListSettingsActivity", "d.getMac():" + d.getMac());
						final Firmware f = firmwareDao.getFirmware(d.getMac());

						if (f != null) {
							final String firmwareVersion = f.getVersion();
							Log.i("CardListSettingsActivity", "firmware version :" + firmwareVersion);
							// An empty version string leaves the device's firmware version as it
							// was.
							if (firmwareVersion.length() > 0) {
								d.setFirmwareVersion(f.getVersion());
							}
						}
					
				}
				firmwareDao.close();

				// Only when x2_user is set are server or cached devices merged in; otherwise only
				// the local mobi cards are returned.
				if(EyeFiAndroid.x2_user){
				    connected = hasInternetConnection();
					// I'm connected && registered && no Card connected to Android
					if(!EyeFiAndroid.unregistered && connected){
						final Map<String, Device> devicesList = service.getDevices();

						// Retrieves the devices (cards and mobi's) from localdb and merge them with what's stored in the cloud
						for (Map.Entry<String, Device> entry : mapDevices.entrySet()) {
							// A local entry replaces a server entry with the same key, so local
							// data wins.
							devicesList.put(entry.getKey() , entry.getValue());
						}

						//If no errors we have successfuly retrieved device list online
						if(!devicesList.containsKey("ERROR")){
							// Cache the device list as JSON in the shared preferences
							final JSONObject mainObject = new JSONObject();
							final JSONArray jArray = new JSONArray();
							String deviceList;
							String deviceName;
							String deviceMac;
							int deviceType;

							for (Map.Entry<String, Device> entry : devicesList.entrySet()) {

								// deviceName
								deviceName = entry.getValue().getName();
								deviceMac = entry.getValue().getMac();
								deviceType = entry.getValue().getType();	
								// Names containing "My Activity" are left out of the cache, and
								// each cached entry keeps only name, MAC and type; every name must
								// be non-null.
								if (!deviceName.contains("My Activity")){
									jArray.put(deviceToJson(deviceName,deviceMac,deviceType));
								}
							}

							try {
								mainObject.put("deviceList", jArray);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							deviceList = mainObject.toString();
							SharedPreferences sp = CardListSettingsActivity.this.getSharedPreferences("eyefi", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("devListCache", deviceList);
							// commit writes synchronously, which here happens on the task's
							// background thread.
							editor.commit();//serialize to disk
							String deviceListContents = "deviceList : "+mainObject.toString();
						}

						// The merged map, which may hold the ERROR entry, is what onGetDevices
						// receives.
						mapDevices = devicesList;
					}else{
						// Offline: merge in the cached device list
							try {
								SharedPreferences sp = CardListSettingsActivity.this.getSharedPreferences("eyefi", Context.MODE_PRIVATE);
								// The default string marks a missing cache; when it is returned,
								// no cached entries are added.
								String devListCache = sp.getString("devListCache", "Sorry no devices");
								String devList = "devList"+devListCache.toString();
								ConcurrentHashMap<String, Device> hMacDev = new ConcurrentHashMap<String, Device>();

								if(!devListCache.contains("Sorry no devices")){

									JSONObject readJSON = new JSONObject(devListCache);
									JSONArray jArray = readJSON.getJSONArray("deviceList");

									String deviceName;
									String deviceMac;
									int deviceType;
									for (int i=0; i < jArray.length(); i++) {
										JSONObject jsonObject1 = jArray.getJSONObject(i);
										deviceName = jsonObject1.getString("deviceName");
										deviceMac = jsonObject1.getString("deviceMac");
										deviceType = jsonObject1.getInt("deviceType");
										// Cached devices are rebuilt with only MAC, name and type;
										// every other field keeps the Device default.
										Device device =new Device();
										device.setMac(deviceMac);
										device.setName(deviceName);
										device.setType(deviceType);
										hMacDev.put(deviceMac, device);
									}
								}
								//Merge the two maps
								for (Map.Entry<String, Device> entry : hMacDev.entrySet()) {
									// Cached entries, keyed by MAC, overwrite local ones with the
									// same key.
									mapDevices.put(entry.getKey(),entry.getValue());
								}


							}catch (JSONException e) {
								e.printStackTrace();
							}
					}
				}

			} else {
				// Single-device mode: the map holds just this MAC.
				mapDevices = new HashMap<String, Device>();
				final String macAddress = args[2].toString();
				final Device device = service.getDevice(macAddress);
				mapDevices.put(macAddress, device);

				final List<Profile> profilesImage = profilesService
						.getProfiles(macAddress, 1);
				final List<Profile> profilesRaw = profilesService.getProfiles(
						macAddress, 2);
				final List<Profile> profilesVideo = profilesService
						.getProfiles(macAddress, 3);

				// The database is written only when at least one profile exists; otherwise the
				// device is returned without being saved.
				if ((profilesImage.size() > 0) || (profilesRaw.size() > 0)
						|| (profilesVideo.size() > 0)) {
					final IDeviceDao deviceDao = new SqlDeviceDao();
					deviceDao.initialize(EyeFiAndroid.mContext);

					Profile profile;
					if (profilesImage.size() > 0) {
						profile = profilesImage.get(0);
						final String stringJPG = "Found image profile "
								+ profile.getId() + " for mac " + macAddress;
						device.setDefaultJpegOnlineServiceProfile(profile
								.getId());
					}
					if (profilesRaw.size() > 0) {
						profile = profilesRaw.get(0);
						final String stringRAW = "Found raw profile "
								+ profile.getId() + " for mac " + macAddress;
						device.setDefaultRawOnlineServiceProfile(profile
								.getId());
					}
					if (profilesVideo.size() > 0) {
						profile = profilesVideo.get(0);
						final String stringVideo = "Found video profile "
								+ profile.getId() + " for mac " + macAddress;
						device.setDefaultVideoOnlineServiceProfile(profile
								.getId());
					}
					deviceDao.insertOrUpdate(device);
					deviceDao.close();
				}
			}
			return mapDevices;
		}

		@Override
		protected void onPostExecute(final Map<String, Device> result) {
			// When x2_user is set, the list is handled first and the offline dialog follows
			// whenever hasInternetConnection is false.
			if(EyeFiAndroid.x2_user){
	            onGetDevices(result);

	            if(!hasInternetConnection()) {
	                showOfflineDialog();
	            }
	        }else{
	            onGetDevices(result);
	        }
			
		}

	}

	/**
	 * Adapter that shows the user's devices.
	 * 
	 * @see ArrayAdapter
	 */
	protected class DeviceAdapter extends ArrayAdapter<Device> {

		private ArrayList<Device> devices;
		/**
		 * Each adapter starts with no disabled positions; a new one is built on every list load.
		 * While offline, getView adds the position of each device other than a mobi card, which
		 * gives that row the disabled layout and makes isEnabled false.
		 */
		private ArrayList<Integer> disabledPositions = new ArrayList<Integer>();

		public DeviceAdapter(final Context context, final int textViewResourceId,
				final ArrayList<Device> devices) {
			super(context, textViewResourceId, devices);
			this.devices = devices;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			// convertView is never reused: each call inflates a row, so the layout always matches
			// the view type of the position.
			View v = convertView;

			final Device possDiffStateDevice = this.devices.get(position);
			// The offline check runs before the view type is read, so a row is drawn disabled from
			// its first display.
			if ((possDiffStateDevice != null)
					&& (CardListSettingsActivity.connected == false)) {
				Log.i("CardListSettingsActivity", "no connectivity ");
				if (possDiffStateDevice.getType() != 5) {
					this.disabledPositions.add(Integer.valueOf(position));
				}
			}
			final LayoutInflater settingsInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (getItemViewType(position) == 0) {
				// regular mode
				v = settingsInflater.inflate(R.layout.item_row, parent, false);
			} else if (getItemViewType(position) == 1) {
				// disabled mode
				v = settingsInflater.inflate(R.layout.item_row_disable, parent,
						false);
			}

			final Device device = this.devices.get(position);
			if (device != null) {
				final TextView topText = (TextView) v
						.findViewById(R.id.item_row_name);
				final TextView bottomText = (TextView) v
						.findViewById(R.id.item_row_tagline);
				final CheckBox cBox = (CheckBox) v
						.findViewById(R.id.item_row_checkbox);
				final TextView firmVer = (TextView) v
						.findViewById(R.id.item_row_firm_ver);

				// The checkbox starts hidden for every row.
				cBox.setVisibility(View.GONE);

				bottomText.setText(device.getMac());
				bottomText.setVisibility(View.VISIBLE);
				
                final String deviceCurrentVersion = device.getFirmwareVersion();
                
                if ((deviceCurrentVersion != null) && (deviceCurrentVersion.length() > 0)) {
                    firmVer.setVisibility(View.VISIBLE);
                    firmVer.setText("v"+deviceCurrentVersion);
                }else{
                	firmVer.setVisibility(View.GONE);
                }
				if (device.getType() == 5) { // i.e. mobi card
					topText.setText(getString(R.string.mobiCard));

				} else {
					final String desktopId = device.getDesktopId();
					cBox.setChecked(false);
		
					if (device.getMac().equalsIgnoreCase(
							CardListSettingsActivity.this.androidMacAddress)) {
						cBox.setVisibility(View.GONE);
					}
		
					
					topText.setText(device.getName());
					if (desktopId != null) {
		
						// the desktopId names this Android device
						if (desktopId.indexOf(Build.MODEL) != -1) {
							// After onStop nulled the DAO, the row is returned with only its name
							// and MAC filled in.
							if (CardListSettingsActivity.this.deviceDao == null) {
								return v;
							}
		
							final Device localDevice = CardListSettingsActivity.this.deviceDao
									.getDevice(device.getMac());
							if (localDevice != null) {
								// This device goes to this desktop
								cBox.setChecked(true);
							} else if (inRegistration()) {
								// prepending a little 'none' text here just for
								// first display
								bottomText.setText(String.format(
										getString(R.string.deviceCom),
										getString(R.string.none)));
							}
						} else if (!device.hasAnyValidLocalDestination()
								|| desktopId.equals("")) {
							getString(R.string.none);
						}
						// Drawing the last row clears started and calls
						// checkForReassignableDevices.
						if (CardListSettingsActivity.this.listOfUserDevices != null) {
							if (position + 1 == CardListSettingsActivity.this.listOfUserDevices
									.size()) {
								CardListSettingsActivity.this.started = false;
								checkForReassignableDevices();
							}
						}
					}
					
				}
			}
			return v;
		}
		protected void setDevices(final ArrayList<Device> newDevices) {
			// getView reads from this field, so rows use the new list after notifyDataSetChanged.
			this.devices = newDevices;
		}

		@Override
		public boolean isEnabled(final int position) {
			// Disabled rows ignore taps and long presses at the ListView level.
			return !this.disabledPositions.contains(position);
		}

		@Override
		public int getItemViewType(final int position) {
			// There are two view types: 1 for disabled positions and 0 for all the others.
			if (this.disabledPositions.contains(Integer.valueOf(position))) {
				return 1;
			}
			return 0;
		}
	}

	public ArrayList<Device> getListOfUserDevices() {
		return this.listOfUserDevices;
	}

	public void setListOfUserDevices(final ArrayList<Device> listOfUserDevices) {
		this.listOfUserDevices = listOfUserDevices;
	}

	public Map<String, Device> getReassignableDevices() {
		return this.reassignableDevices;
	}

	public void setReassignableDevices(
			final Map<String, Device> reassignableDevices) {
		this.reassignableDevices = reassignableDevices;
	}

	public boolean isIteratingThroughReassignableDevices() {
		return this.iteratingReassignable;
	}

	public void setIteratingThroughReassignableDevices(
			final boolean iteratingReassignable) {
		this.iteratingReassignable = iteratingReassignable;
	}

	public void setSwitchingMediaType(final int switchingMediaType) {
		this.switchingMediaType = switchingMediaType;
	}

	/**
	 * The keys must match the ones read back in GetDevicesTask's offline branch; a JSONException
	 * leaves a partly filled object.
	 */
	private static JSONObject deviceToJson(String deviceName,String deviceMac,int deviceType){
		String deviceNameVal = deviceName;
		String deviceMacVal = deviceMac;
		int deviceTypeVal = deviceType;//used mainly for identifying a mobi

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("deviceName", deviceNameVal);
			jsonObject.put("deviceMac", deviceMacVal);
			jsonObject.put("deviceType", deviceTypeVal);
		} catch (JSONException e) {                    	    	
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * True only when the active network is connected and ConnectivityTask reports no card
	 * connection; with no active network the result is false.
	 */
	private boolean hasInternetConnection() {
		ConnectivityManager manager = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo active =  manager.getActiveNetworkInfo();
		boolean connectedWithInternet = false;

		if(active != null) 
			connectedWithInternet = active.isConnected(); 
		return connectedWithInternet && !ConnectivityTask.isEyefiCardConnected(EyeFiAndroid.mContext);
	}
	
    /**
     * After the base handling, replaces the whole content with the offline layout.
     */
    @Override
    protected void onFailedAuthDueToNetworkConnectivity(){
        super.onFailedAuthDueToNetworkConnectivity();
        
        setContentView(R.layout.offline);
    }

}
