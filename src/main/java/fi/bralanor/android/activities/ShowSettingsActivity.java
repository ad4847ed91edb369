/*
 * Shows one settings pane for a single device and lets the user change it. The pane is chosen by
 * the integer "settings" extra, and the Device comes from the "cardName" extra. onStart hides
 * every pane, shows the chosen one and starts GetFeaturesTask, which loads profiles, subscribers
 * or device flags in the background and then fills the pane and wires its controls. User actions
 * start small AsyncTasks (MediaProfileTask, DeviceGeoTask, DeviceEyeFiViewTask, SubscriberTask,
 * SubscriberVerifyTask, ProfileUpdateTask) that call the service interfaces. The handler that
 * starts each of these shows updateDialog, and the task's onPostExecute dismisses it. Tasks and
 * listeners share state only through the activity's fields, so a background step often reads a
 * flag that a UI handler set just before.
 */
package fi.bralanor.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.domain.Feature;
import fi.bralanor.api.domain.Profile;
import fi.bralanor.api.domain.Subscriber;
import fi.bralanor.api.responses.EyeFiSubscriberResponse;
import fi.bralanor.api.services.IDeviceService;
import fi.bralanor.api.services.IProfilesService;
import fi.bralanor.api.services.ISubscriberService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State lives in package-private, protected and private fields so the inner tasks and anonymous
 * listeners can read and overwrite it. None of it is synchronized. Background steps assign lists
 * that onPostExecute and later UI handlers read.
 */
public class ShowSettingsActivity extends BaseActivity {

	/**
	 * Each field holds the most recently started task of its kind, and every start replaces it
	 * with a new instance. Only getFeaturesTask is ever cancelled, through stopAsyncOnNull.
	 */
	protected GetFeaturesTask getFeaturesTask;
	protected SubscriberTask controlNotificationTask;
	protected SubscriberVerifyTask verifyNotificationTask;
	protected DeviceGeoTask controlFeatureTask;
	protected DeviceEyeFiViewTask controlFeatureTaskEyeFi;
	protected MediaProfileTask controlMediaTask;
	protected ProfileUpdateTask controlAdditionalTask;
	/**
	 * Device as last returned by the device service. GetFeaturesTask sets it in the background,
	 * and the geo and view tasks replace it when updateDevice returns non-null. Every task started
	 * after loading sends currentDevice's MAC, not the MAC of the intent's device.
	 */
	Device currentDevice;

	/**
	 * Boxed flag, assigned only for settings types 7 and 8 and only when the device was found.
	 * Pane 8 unboxes it while drawing.
	 */
	Boolean hotspotsEnabled;
	// selective transfer
	int desktopUploadAssist, endlessMemory, uploadPolicy;
	/**
	 * Toggle read by uploadSettingsClickHandler. True means the extra settings are hidden and the
	 * next click shows them; false means the reverse. The cancel button, and MediaProfileTask
	 * after an attach, set it back to true when they hide that block.
	 */
	Boolean uploadSettingsExpanded = true;

	/**
	 * Flags handed from UI handlers to background tasks. removeProfile is set by the media
	 * spinners, then read and cleared by MediaProfileTask. removeNotifier is set by the subscriber
	 * checkboxes and read by SubscriberTask to choose detaching over attaching.
	 */
	Boolean removeProfile, removeNotifier;
	TextView geoLabel, eyeViewLabel;
	EditText description, tags, setName;
	CheckBox tagsCheckBox, descriptionCheckBox;
	/**
	 * Text from the selected profile. It is written back into the tags and description fields
	 * whenever their checkboxes change.
	 */
	private String shareDesc, shareTags;
	/**
	 * Privacy choices of the selected profile, mapping label to numeric value.
	 * uploadSettingsClickHandler lists the keys in the spinner in iteration order. saveSettings
	 * walks the same map again to turn the spinner position back into a value, so the map must not
	 * change between the two.
	 */
	private Map<String, Integer> sharePrivacy;

	/**
	 * Category label to value. It is used like sharePrivacy, except that saveSettings sends the
	 * string value.
	 */
	private Map<String, String> shareCategory;

	/**
	 * Set by MediaProfileTask on the worker thread after an attach (true) or a removal (false).
	 * Its onPostExecute reads it to show or hide the upload settings block.
	 */
	Boolean profileAttached = true;

	// layouts for the settings panes
	LinearLayout mediaLayout, uploadSettingsLayout, extraSettingsLayout,
			eyeLayout, geoLayout, networkLayout, transferModeLayout,
			subscriberLayout, notificationAddLayout;
	RelativeLayout notificationLayout, notificationEmailLayout,
			notificationSmsLayout;
	LinearLayout notificationVerifyLayout;

	Spinner photoProfileSpinner, videoProfileSpinner, rawProfileSpinner,
			photoSizeSpinner;
	/**
	 * Active media kind. onStart sets it to 1 and the video pane raises it to 2.
	 * uploadSettingsClickHandler shows the photo size group only while it is not above 1.
	 */
	int mediaType;
	/**
	 * Suffix for SMS subscribers, appended after "@" to the typed number. It is taken from
	 * notifySmsTypeArrayValues at the position picked in the SMS dialog's gateway spinner, and
	 * stays null until such a pick happens.
	 */
	String smsGateway = null;
	/**
	 * Last code typed into the verify field, sent as the third parameter of SubscriberVerifyTask.
	 */
	String verifyCode;
	ImageView uploadSettingsMaximize, uploadSettingsMinimize, photosizeDotted,
			privacyDotted, setgroupDotted, categoryDotted, tagsDotted;

	/**
	 * Every profile returned by getProfiles(null, 7). It is used only while sorting profiles into
	 * the option lists below.
	 */
	List<Profile> allProfiles;
	/**
	 * Points at whichever of photoProfiles, videoProfiles or rawProfiles the active pane uses.
	 * uploadSettingsClickHandler and the save button read only element 0, so the list must be
	 * non-empty when they run.
	 */
	List<Profile> selectedProfiles = null; // to display on upload settings
	/**
	 * Profiles attached to the device, fetched with getProfiles(mac, type) for types 1, 2 and 4.
	 * Element 0, if present, is shown as the selected profile. MediaProfileTask replaces these
	 * lists after every attach or removal.
	 */
	List<Profile> photoProfiles;
	List<Profile> videoProfiles;
	List<Profile> rawProfiles;

	/**
	 * Candidates offered in each spinner after "None". GetFeaturesTask fills photoProfileOptions
	 * for type 1, rawProfileOptions for type 2 and videoProfileOptions for type 3. Each pane reads
	 * the list filled for its own type.
	 */
	List<Profile> photoProfileOptions;
	List<Profile> videoProfileOptions;
	List<Profile> rawProfileOptions;
	/**
	 * subscribers is the list from getSubscribers(null), and deviceSubscribers the list from
	 * getSubscribers(mac). The verified and unverified lists are rebuilt from subscribers each
	 * time the notification pane is drawn. allSubscribers carries a fresh list from a task's
	 * background step to its onPostExecute.
	 */
	List<Subscriber> subscribers = null;
	List<Subscriber> deviceSubscribers = null;
	List<Subscriber> verifiedSubscribers = null;
	List<Subscriber> allSubscribers = null;
	List<Subscriber> unverifiedSubscribers = null;

	/**
	 * The activity itself, captured as final so dialog builders inside nested listeners can use
	 * it.
	 */
	final Context context = this;
	/**
	 * Progress dialog shared by all update actions. A handler overwrites it when it starts a task.
	 * The task's onPostExecute dismisses whichever dialog the field holds at that moment.
	 */
	ProgressDialog updateDialog;

	/**
	 * Pane selector from the "settings" extra. From the titles set in onStart: 1 Photos, 2 Videos,
	 * 3 rawPhotos, 4 EyefiView, 5 Notifications, 6 Geotagging, 7 Networks, 8 TransferMode.
	 */
	int settingsType;

	/**
	 * Device taken from the intent. Only its name and MAC are read, and later calls use
	 * currentDevice instead.
	 */
	Device device;
	private ActionBar actionBar;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		setContentView(R.layout.show_settings_layout);

		// Without extras there is no device to show, so the activity finishes.
		Bundle extras = getIntent().getExtras();

		if (extras == null) {
			finish();
		} else {
			// The "cardName" value is cast to Device, so the caller must have stored a Device
			// there. getInt returns 0 when "settings" is absent, and 0 matches no case of
			// onStart's switch, so no task is started.
			device = (Device) extras.get("cardName");
			settingsType = extras.getInt("settings");

			actionBar = getSupportActionBar();
			// The name-based title is temporary: onStart replaces it with the pane title.
			actionBar.setTitle(String.format(getString(R.string.addSetName),
					device.getName()));

		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The application object supplies the API service. Every task receives its device,
		// profiles or subscriber service from here.
		EyeFiAndroid appState = ((EyeFiAndroid) getApplication());

		// Each start clears removeProfile and shows the wait dialog, which
		// GetFeaturesTask.onPostExecute dismisses. Back can cancel the dialog but a touch outside
		// cannot. The cancel listener is empty, so cancelling only hides the dialog and leaves the
		// task running.
		removeProfile = false;
		waitDialogTitle = getString(R.string.addSet);
		waitDialog = ProgressDialog.show(ShowSettingsActivity.this,
				waitDialogTitle, "");
		waitDialog.setCancelable(true);
		waitDialog.setCanceledOnTouchOutside(false);

		waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		waitDialogMessage = "";
		waitDialog.show();

		// Look up every pane, separator and toggle icon, then hide them all, so only the pane
		// chosen below is visible. Views shown during an earlier start are hidden again here.
		mediaLayout = (LinearLayout) findViewById(R.id.media_layout1);
		uploadSettingsLayout = (LinearLayout) findViewById(R.id.upload_settings_layout);
		extraSettingsLayout = (LinearLayout) findViewById(R.id.extra_settings_layout);
		eyeLayout = (LinearLayout) findViewById(R.id.layout_eye);
		geoLayout = (LinearLayout) findViewById(R.id.layout_geo);
		networkLayout = (LinearLayout) findViewById(R.id.layout2);
		transferModeLayout = (LinearLayout) findViewById(R.id.transfer_mode_layout);

		notificationLayout = (RelativeLayout) findViewById(R.id.notification);
		notificationEmailLayout = (RelativeLayout) findViewById(R.id.notification_email);
		notificationSmsLayout = (RelativeLayout) findViewById(R.id.notification_sms);
		subscriberLayout = (LinearLayout) findViewById(R.id.subscriberLayout);
		notificationAddLayout = (LinearLayout) findViewById(R.id.notification_add);
		notificationVerifyLayout = (LinearLayout) findViewById(R.id.notification_verify);
		photosizeDotted = (ImageView) findViewById(R.id.photosize_dotted);
		privacyDotted = (ImageView) findViewById(R.id.privacy_dotted);
		setgroupDotted = (ImageView) findViewById(R.id.setgroup_dotted);
		tagsDotted = (ImageView) findViewById(R.id.tags_dotted);
		categoryDotted = (ImageView) findViewById(R.id.category_dotted);

		uploadSettingsMaximize = (ImageView) findViewById(R.id.upload_settings_maximize);
		uploadSettingsMinimize = (ImageView) findViewById(R.id.upload_settings_minimize);

		mediaLayout.setVisibility(View.GONE);
		uploadSettingsLayout.setVisibility(View.GONE);
		extraSettingsLayout.setVisibility(View.GONE);
		eyeLayout.setVisibility(View.GONE);
		geoLayout.setVisibility(View.GONE);
		networkLayout.setVisibility(View.GONE);
		transferModeLayout.setVisibility(View.GONE);
		subscriberLayout.setVisibility(View.GONE);
		notificationLayout.setVisibility(View.GONE);
		notificationAddLayout.setVisibility(View.GONE);
		notificationSmsLayout.setVisibility(View.GONE);
		notificationEmailLayout.setVisibility(View.GONE);
		notificationVerifyLayout.setVisibility(View.GONE);
		photosizeDotted.setVisibility(View.GONE);
		privacyDotted.setVisibility(View.GONE);
		setgroupDotted.setVisibility(View.GONE);
		tagsDotted.setVisibility(View.GONE);
		categoryDotted.setVisibility(View.GONE);

		uploadSettingsMaximize.setVisibility(View.GONE);
		uploadSettingsMinimize.setVisibility(View.GONE);

		// mediaType starts at 1 on every start; only the video pane raises it.
		mediaType = 1;

		// Each case sets the title and shows its pane, then starts GetFeaturesTask. settingsType
		// goes last so the task knows which data to load and which pane to fill. No case follows
		// the last one, so its missing break has no effect.
		switch (settingsType) {
		case 1:

			actionBar.setTitle(String.format(
					getString(R.string.edit_additional_feature),
					getString(R.string.Photos)));
			mediaLayout.setVisibility(View.VISIBLE);
			getFeaturesTask = new GetFeaturesTask();

			// device service, profiles service, mac, subscriber service, settings type
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				// From HONEYCOMB on, the photo pane's task runs on the thread-pool executor, so it
				// does not wait behind other tasks on the default serial executor. Every other
				// pane, and older platforms, use plain execute().
				getFeaturesTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, appState.getApiService()
								.getDeviceService(), appState.getApiService()
								.getProfilesService(), device.getMac(), appState
								.getApiService().getSubscriberService(),
						settingsType);

			} else {
				getFeaturesTask.execute(appState.getApiService()
						.getDeviceService(), appState.getApiService()
						.getProfilesService(), device.getMac(), appState
						.getApiService().getSubscriberService(), settingsType);

			}
			break;
		case 2: // videos
			actionBar.setTitle(String.format(
					getString(R.string.edit_additional_feature),
					getString(R.string.Videos)));
			mediaLayout.setVisibility(View.VISIBLE);
			getFeaturesTask = new GetFeaturesTask();
			getFeaturesTask.execute(appState.getApiService().getDeviceService(),
					appState.getApiService().getProfilesService(),
					device.getMac(),appState.getApiService().getSubscriberService(), settingsType);
			break;

		case 3: // raw mode
			actionBar.setTitle(String.format(
					getString(R.string.edit_additional_feature),
					getString(R.string.rawPhotos)));
			mediaLayout.setVisibility(View.VISIBLE);
			getFeaturesTask = new GetFeaturesTask();
			getFeaturesTask.execute(appState.getApiService().getDeviceService(),
					appState.getApiService().getProfilesService(),
					device.getMac(),appState.getApiService().getSubscriberService(), settingsType);
			break;
		case 4:
			actionBar.setTitle(String.format(
					getString(R.string.edit_additional_feature),
					getString(R.string.EyefiView)));
			eyeLayout.setVisibility(View.VISIBLE);
			getFeaturesTask = new GetFeaturesTask();
			getFeaturesTask.execute(appState.getApiService().getDeviceService(),
					appState.getApiService().getProfilesService(),
					device.getMac(),appState.getApiService().getSubscriberService(), settingsType);
			break;
		case 5:
			actionBar.setTitle(String.format(
					getString(R.string.edit_additional_feature),
					getString(R.string.Notifications)));
			subscriberLayout.setVisibility(View.VISIBLE);
			notificationLayout.setVisibility(View.VISIBLE);
			getFeaturesTask = new GetFeaturesTask();
			getFeaturesTask.execute(appState.getApiService().getDeviceService(),
					appState.getApiService().getProfilesService(),
					device.getMac(),appState.getApiService().getSubscriberService(), settingsType);
			break;
		case 6:
			actionBar.setTitle(String.format(
					getString(R.string.edit_additional_feature),
					getString(R.string.Geotagging)));
			geoLayout.setVisibility(View.VISIBLE);
			getFeaturesTask = new GetFeaturesTask();
			getFeaturesTask.execute(appState.getApiService().getDeviceService(),
					appState.getApiService().getProfilesService(),
					device.getMac(),appState.getApiService().getSubscriberService(), settingsType);
			break;
		case 7:
			actionBar.setTitle(String.format(
					getString(R.string.edit_additional_feature),
					getString(R.string.Networks)));
			networkLayout.setVisibility(View.VISIBLE);
			getFeaturesTask = new GetFeaturesTask();
			getFeaturesTask.execute(appState.getApiService().getDeviceService(),
					appState.getApiService().getProfilesService(),
					device.getMac(),appState.getApiService().getSubscriberService(), settingsType);
			break;
		case 8:
			actionBar.setTitle(String.format(
					getString(R.string.edit_additional_feature),
					getString(R.string.TransferMode)));
			transferModeLayout.setVisibility(View.VISIBLE);
			// The transfer mode pane shows the network pane as well as its own.
			networkLayout.setVisibility(View.VISIBLE);

			getFeaturesTask = new GetFeaturesTask();
			getFeaturesTask.execute(appState.getApiService().getDeviceService(),
					appState.getApiService().getProfilesService(),
					device.getMac(),appState.getApiService().getSubscriberService(), settingsType);
		}

	}

	/**
	 * Loads what one pane needs and then fills that pane on the UI thread. The five params are:
	 * device service, profiles service, MAC, subscriber service and settings type. The background
	 * step writes activity fields (option lists, attached profiles, subscribers, device flags)
	 * that onPostExecute and the listeners it installs read later.
	 */
	protected class GetFeaturesTask extends
			AsyncTask<Object, Void, Integer> {

		String mac = null;
		/**
		 * Cleared by onCancelled. doInBackground checks it once, before any service call.
		 */
		private boolean active = true;

		@Override
		protected Integer doInBackground(Object... params) {
			// params[4] is unboxed to the settings type and params[2] turned into the MAC string;
			// the three services sit at indexes 0, 1 and 3.
			int currentType = (Integer) params[4];
			mac = params[2].toString();

			if (active == true) {
				IDeviceService deviceService = (IDeviceService) params[0];
				IProfilesService profileService = (IProfilesService) params[1];
				ISubscriberService subscriberService = (ISubscriberService) params[3];

				// New option lists are created on every run, so a pane never shows candidates left
				// from an earlier load.
				photoProfileOptions = new ArrayList<Profile>();
				rawProfileOptions = new ArrayList<Profile>();
				videoProfileOptions = new ArrayList<Profile>();

				// Candidates are filtered by getSupportedMediaType(): type 1 keeps values 3 and 7,
				// type 2 keeps 2, 3 and 7, type 3 keeps only 7. For example, profiles with
				// supported types [1, 3, 7, 2] give the second and third as photo options, and the
				// last three as options for the video pane.
				switch (currentType) {
				case 1: // photo

					allProfiles = profileService.getProfiles(null, 7);
					for (int j = 0; j < allProfiles.size(); j++) {
						Log.i("allprofiles", allProfiles.get(j).getTitle()
								+ "---MediaType--"
								+ allProfiles.get(j).getSupportedMediaType());
						if (allProfiles.get(j).getSupportedMediaType() == 3
								|| allProfiles.get(j).getSupportedMediaType() == 7) {
							Log.i("profileListPhotoRemove", allProfiles.get(j)
									.getTitle());
							photoProfileOptions.add(allProfiles.get(j));
						}
					}
					break;
				case 2: // video
					allProfiles = profileService.getProfiles(null, 7);
					for (int j = 0; j < allProfiles.size(); j++) {
						if (allProfiles.get(j).getSupportedMediaType() == 2
								|| allProfiles.get(j).getSupportedMediaType() == 3
								|| allProfiles.get(j).getSupportedMediaType() == 7) {
							Log.i("profileListVideo", allProfiles.get(j)
									.getTitle());
							rawProfileOptions.add(allProfiles.get(j));
						}
					}
					break;
				case 3: // raw
					allProfiles = profileService.getProfiles(null, 7);
					for (int j = 0; j < allProfiles.size(); j++) {
						if (allProfiles.get(j).getSupportedMediaType() == 7) {
							Log.i("profileListVideo", allProfiles.get(j)
									.getTitle());
							videoProfileOptions.add(allProfiles.get(j));
						}
					}
					break;

				}

				// The device is fetched after the options. If it is null, the per-type fields are
				// not loaded and onPostExecute closes the activity.
				currentDevice = deviceService.getDevice(mac);
				if (currentDevice != null) {
					Log.i("devicePresent", "on");
					// Per-type data for the pane. Panes 1 to 3 fetch attached profiles with media
					// type 1, 2 or 4. Pane 5 loads the account's and the device's subscribers.
					// Panes 7 and 8 copy flags from the device. Panes 4 and 6 read currentDevice
					// directly later, so they load nothing more.
					switch (currentType) {
					case 1: // photo
						photoProfiles = profileService.getProfiles(mac, 1);
						break;
					case 2: // video
						videoProfiles = profileService.getProfiles(mac, 2);
						break;
					case 3: // raw
						rawProfiles = profileService.getProfiles(mac, 4);
						break;
					case 5:
						subscribers = subscriberService.getSubscribers(null);
						deviceSubscribers = subscriberService.getSubscribers(mac);
						break;

					case 7:
						hotspotsEnabled = currentDevice.hasFeatureEnabled("hotspots");
						break;
					case 8:
						hotspotsEnabled = currentDevice
								.hasFeatureEnabled("hotspots");
						uploadPolicy = currentDevice.getUploadPolicy();
						desktopUploadAssist = currentDevice
								.getDesktopUploadAssist();
						endlessMemory = currentDevice.getEndlessMemory();
						break;
					default:
						break;
					}
				}
			}

			// Returning the type lets onPostExecute choose the pane when it runs later on the UI
			// thread.
			return currentType;
		}

		@Override
		protected void onPostExecute(final Integer result) {

			// A missing device ends the activity through stopAsyncOnNull. Its cancel call has no
			// effect here, because this task has already finished.
			if (currentDevice == null) {
				stopAsyncOnNull();
			} else {
				Log.i("device ID", currentDevice.getDesktopId() + "mac: " + mac);

				// These views belong to the media pane. They are looked up for every type, though
				// only panes 1 to 3 use them.
				TextView mediaDeviceTag = (TextView) findViewById(R.id.media_device_tag);
				TextView mediaDeviceName = (TextView) findViewById(R.id.media_device_name);
				TextView mediaProfileName = (TextView) findViewById(R.id.media_profile_name);
				TextView mediaProfileTag = (TextView) findViewById(R.id.media_profile_tag);
				LinearLayout mediaProfileSpinnerLayout = (LinearLayout) findViewById(R.id.media_profile_spinner);

				switch (result) {
				case 1: // photo

					mediaType = 1;

					// find selected profile
					if (photoProfiles.size() == 0) {
						// With no attached photo profile, the upload settings block and its expand
						// icon stay hidden. Otherwise the block and the expand icon appear, and
						// the first attached profile's title is shown.
						uploadSettingsLayout.setVisibility(View.GONE);
						mediaProfileName.setText("No Profile selected");

					} else {
						uploadSettingsLayout.setVisibility(View.VISIBLE);
						uploadSettingsMaximize.setVisibility(View.VISIBLE);
						mediaProfileName.setText(photoProfiles.get(0)
								.getTitle());
					}

					// set spinner and label values

					photoProfileSpinner = (Spinner) findViewById(R.id.online_profile_values1);
					mediaDeviceTag.setText("Photos will be uploaded");

					// An empty desktop id falls back to the media_device_value string.
					// getDesktopId() must not be null here, because its length is read.
					if (currentDevice.getDesktopId().length() == 0) {

						mediaDeviceName.setText(getResources().getString(
								R.string.media_device_value));
					} else {
						mediaDeviceName.setText(currentDevice.getDesktopId());
					}

					mediaProfileTag.setText("Profile selected");

					// Entries are "None" followed by each option title, so option j sits at
					// position j + 1. The attached profile's id chooses the start position.
					// Example: options with ids [5, 9], titled A and B, and attached id 9 give
					// entries None, A, B with selection 2. With nothing attached the selection
					// stays 0.
					List<String> photoProfileList = new ArrayList<String>();
					int selectedProfileIndex = 0;
					photoProfileList.add("None");
					for (int j = 0; j < photoProfileOptions.size(); j++) {
						photoProfileList
								.add(photoProfileOptions.get(j).getTitle());
						if (photoProfiles.size() > 0) {
							if (photoProfileOptions.get(j).getId() == photoProfiles
									.get(0).getId()) {
								selectedProfileIndex = j + 1;
							}
						}
					}

					photoProfiles.size();

					ArrayAdapter<String> photoProfileAdapter = new ArrayAdapter<String>(
							ShowSettingsActivity.this,
							R.layout.spinner_item, photoProfileList);
					photoProfileAdapter
							.setDropDownViewResource(R.layout.spinner_item);
					photoProfileSpinner.setAdapter(photoProfileAdapter);
					photoProfileSpinner.setSelection(selectedProfileIndex,
							true);
					// selectedProfiles now refers to the same list object as photoProfiles.
					// MediaProfileTask later swaps in a new list and re-points selectedProfiles
					// when that list is non-empty.
					selectedProfiles = null;
					selectedProfiles = photoProfiles; // to populate upload
														// settings

					photoProfileSpinner
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								public void onItemSelected(
										AdapterView<?> parent, View view,
										int pos, long id) {
									try {

										// Every selection first shows updateDialog. If the window
										// token is no longer valid, showing the dialog throws
										// BadTokenException; the catch then skips the rest of the
										// update.
										updateDialog = ProgressDialog.show(
												ShowSettingsActivity.this,
												"", "Updating...");

										// Position 0 ("None") removes the currently attached
										// profile. removeProfile is set first because
										// MediaProfileTask reads it in the background. If nothing
										// is attached, the dialog is just dismissed. Any other
										// position attaches photoProfileOptions[pos - 1] with
										// media type 1.
										if (pos == 0) {

											removeProfile = true;
											uploadSettingsLayout
													.setVisibility(View.GONE);
											if (photoProfiles.size() == 0) {

												updateDialog.dismiss();
											} else {
												controlFeatureToDevice(
														selectedProfiles.get(0)
																.getId(), 0, 1);
											}

										} else {
											removeProfile = false;
											uploadSettingsLayout
													.setVisibility(View.GONE);
											controlFeatureToDevice(
													photoProfileOptions
															.get(pos - 1)
															.getId(), 0, 1);

										}
									} catch (WindowManager.BadTokenException e) {

									}

								}

								public void onNothingSelected(
										AdapterView<?> arg0) {
								}
							});

					// Tapping the row makes the spinner visible and opens its drop-down with
					// performClick().
					mediaProfileSpinnerLayout
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									photoProfileSpinner.setVisibility(View.VISIBLE);
									photoProfileSpinner.performClick();
								}
							});

					break;
				case 2: // videos

					// The video pane follows the photo flow, but sends media type 2 and takes its
					// candidates from rawProfileOptions, which GetFeaturesTask filled for type 2.
					mediaType = 2;

					// find selected profile
					if (videoProfiles.size() == 0) {
						uploadSettingsLayout.setVisibility(View.GONE);
						mediaProfileName.setText("No Profile selected");
					} else {
						uploadSettingsLayout.setVisibility(View.VISIBLE);
						uploadSettingsMaximize.setVisibility(View.VISIBLE);
						mediaProfileName.setText(videoProfiles.get(0)
								.getTitle());
					}

					// set spinner and label values

					videoProfileSpinner = (Spinner) findViewById(R.id.online_profile_videos1);
					mediaDeviceTag.setText("Videos will be updated");

					if (currentDevice.getDesktopId().length() == 0) {

						mediaDeviceName.setText(getResources().getString(
								R.string.media_device_value));
					} else {
						mediaDeviceName.setText(currentDevice.getDesktopId());
					}

					mediaProfileTag.setText("Profile selected");

					List<String> videoProfileList = new ArrayList<String>();
					int selectedVideoProfileIndex = 0;

					videoProfileList.add("None");

					// Example: rawProfileOptions with ids [3, 8, 11] and attached id 3 give
					// selection 1.
					for (int j = 0; j < rawProfileOptions.size(); j++) {
						videoProfileList
								.add(rawProfileOptions.get(j).getTitle());
						if (videoProfiles.size() > 0) {
							if (rawProfileOptions.get(j).getId() == videoProfiles
									.get(0).getId()) {
								selectedVideoProfileIndex = j + 1;

							}

						}
					}

					ArrayAdapter<String> videoProfileAdapter = new ArrayAdapter<String>(
							ShowSettingsActivity.this,
							R.layout.spinner_item, videoProfileList);
					videoProfileAdapter
							.setDropDownViewResource(R.layout.spinner_item);
					videoProfileSpinner.setAdapter(videoProfileAdapter);
					videoProfileSpinner.setSelection(
							selectedVideoProfileIndex, true);
					selectedProfiles = null;
					selectedProfiles = videoProfiles; // to populate upload
														// settings
					videoProfileSpinner
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								public void onItemSelected(
										AdapterView<?> parent, View view,
										int pos, long id) {
									updateDialog = ProgressDialog.show(
											ShowSettingsActivity.this, "",
											"Updating...");

									// Same None-removes, other-attaches logic as the photo
									// spinner, sending media type 2 to MediaProfileTask.
									if (pos == 0) {
										removeProfile = true;
										uploadSettingsLayout
												.setVisibility(View.GONE);
										if (videoProfiles.size() == 0) {
											updateDialog.dismiss();
										} else {
											controlFeatureToDevice(
													selectedProfiles.get(0)
															.getId(), 0, 2);
										}

									} else {
										removeProfile = false;
										uploadSettingsLayout
												.setVisibility(View.GONE);
										controlFeatureToDevice(
												rawProfileOptions.get(pos - 1)
														.getId(), 0, 2);
									}

								}

								public void onNothingSelected(
										AdapterView<?> arg0) {
								}
							});

					mediaProfileSpinnerLayout
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									videoProfileSpinner
											.setVisibility(View.VISIBLE);
									videoProfileSpinner.performClick();
								}
							});
					break;
				// The raw pane sends media type 4 and lists videoProfileOptions, which holds only
				// profiles whose supported type is 7. It does not assign mediaType, so the value
				// from onStart remains.
				case 3: // raw mode
					if (rawProfiles.size() == 0) {
						uploadSettingsLayout.setVisibility(View.GONE);
						mediaProfileName.setText("No Profile selected");
					} else {
						uploadSettingsLayout.setVisibility(View.VISIBLE);
						uploadSettingsMaximize.setVisibility(View.VISIBLE);
						mediaProfileName.setText(rawProfiles.get(0).getTitle());
					}

					// set spinner and label values

					rawProfileSpinner = (Spinner) findViewById(R.id.online_profile_raw1);
					mediaDeviceTag.setText("Raw photos will be updated");

					if (currentDevice.getDesktopId().length() == 0) {

						mediaDeviceName.setText(getResources().getString(
								R.string.media_device_value));
					} else {
						mediaDeviceName.setText(currentDevice.getDesktopId());
					}

					mediaProfileTag.setText("Profile selected");

					List<String> rawProfileList = new ArrayList<String>();
					int selectedRawProfileIndex = 0;
					rawProfileList.add("None");
					for (int j = 0; j < videoProfileOptions.size(); j++) {
						rawProfileList.add(videoProfileOptions.get(j)
								.getTitle());

						if (rawProfiles.size() > 0) {
							if (videoProfileOptions.get(j).getId() == rawProfiles
									.get(0).getId()) {
								selectedRawProfileIndex = j + 1;

							}

						}

					}

					ArrayAdapter<String> rawProfileAdapter = new ArrayAdapter<String>(
							ShowSettingsActivity.this,
							R.layout.spinner_item, rawProfileList);
					rawProfileAdapter
							.setDropDownViewResource(R.layout.spinner_item);
					rawProfileSpinner.setAdapter(rawProfileAdapter);
					rawProfileSpinner.setSelection(selectedRawProfileIndex,
							true);
					selectedProfiles = null;
					selectedProfiles = rawProfiles; // to populate upload
													// settings
					rawProfileSpinner
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								public void onItemSelected(
										AdapterView<?> parent, View view,
										int pos, long id) {
									updateDialog = ProgressDialog.show(
											ShowSettingsActivity.this, "",
											"Updating...");

									if (pos == 0) {

										removeProfile = true;
										uploadSettingsLayout
												.setVisibility(View.GONE);
										if (rawProfiles.size() == 0) {
											updateDialog.dismiss();
										} else {
											controlFeatureToDevice(
													selectedProfiles.get(0)
															.getId(), 0, 4);
										}

									} else {
										removeProfile = false;
										uploadSettingsLayout
												.setVisibility(View.GONE);
										Log.i("TAGcontrol",
												Integer.toString(videoProfileOptions
														.get(pos - 1).getId()));
										controlFeatureToDevice(
												videoProfileOptions
														.get(pos - 1).getId(),
												0, 4);
									}

								}

								public void onNothingSelected(
										AdapterView<?> arg0) {
								}
							});

					mediaProfileSpinnerLayout
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									rawProfileSpinner
											.setVisibility(View.VISIBLE);
									rawProfileSpinner.performClick();
								}
							});

					break;

				// Pane 4: the checkbox is checked only when getEyefiView() returns 1. The listener
				// is attached after setChecked, so the initial state sends no request. Each later
				// toggle calls the Boolean overload of controlFeatureToDevice with result 4, which
				// starts DeviceEyeFiViewTask.
				case 4: // additional features
					eyeViewLabel = (TextView) findViewById(R.id.additional_text_eye);
					Boolean eyeIsChecked = false;
					if (currentDevice.getEyefiView() == 1) {
						eyeIsChecked = true;
					} 
					CheckBox cbViewEye = (CheckBox) findViewById(R.id.checkbox_eye);
					cbViewEye.setChecked(eyeIsChecked);

					cbViewEye
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									updateDialog = ProgressDialog.show(
											ShowSettingsActivity.this, "",
											"Updating...");

									controlFeatureToDevice(isChecked, result);

								}
							});

					break;
				case 5:

					// Pane 5, notifications. These views are final so the listeners below can
					// capture them.
					final EditText verifyValue = (EditText) findViewById(R.id.notify_verify_value);
					final Spinner notifyTypeSpinner = (Spinner) findViewById(R.id.notify_type);
					final EditText emailValue = (EditText) findViewById(R.id.notify_email_value);

					// Account subscribers are split by getIsVerified(). Verified ones fill the
					// list view. The first unverified one, if any, is the target of the verify and
					// cancel buttons.
					verifiedSubscribers = new ArrayList<Subscriber>();
					unverifiedSubscribers = new ArrayList<Subscriber>();
					verifiedSubscribers.clear();
					unverifiedSubscribers.clear();

					for (int i = 0; i < subscribers.size(); i++) {

						if (subscribers.get(i).getIsVerified() == true) {
							verifiedSubscribers.add(subscribers.get(i));
							Log.i("isVerifiedSubscribers", "present");
						} else {
							unverifiedSubscribers.add(subscribers.get(i));
							Log.i("isVerifiedSubscribers11", "none");
						}

					}
					// deviceSubscribers is only logged here. SubscriberAdapter uses it to decide
					// which boxes to check.
					for (int i = 0; i < deviceSubscribers.size(); i++) {

						Log.i("ShowSettingsActivity", Integer
								.toString(deviceSubscribers.get(i)
										.getSubscriberId()));

					}

					// The verify layout replaces the add layout only when an unverified subscriber
					// exists and its getId() is non-zero. An id of 0, or no unverified subscriber,
					// shows the add layout instead.
					if (unverifiedSubscribers.size() > 0) {
						if (unverifiedSubscribers.get(0).getId() == 0) {
							notificationVerifyLayout.setVisibility(View.GONE);
							notificationAddLayout.setVisibility(View.VISIBLE);
							Log.i("verifyValue", "none");
						} else {
							notificationVerifyLayout.setVisibility(View.VISIBLE);
							notificationAddLayout.setVisibility(View.GONE);

							notificationEmailLayout.setVisibility(View.GONE);
							notificationSmsLayout.setVisibility(View.GONE);
						}
					} else {
						notificationVerifyLayout.setVisibility(View.GONE);
						notificationAddLayout.setVisibility(View.VISIBLE);
					}

					// Type spinner built from notifyTypeArray. Position 0 hides the inline email
					// and SMS layouts, 1 opens the email dialog and 2 opens the SMS dialog.
					ArrayAdapter<CharSequence> notifyTypeAdapter = ArrayAdapter
							.createFromResource(ShowSettingsActivity.this,
									R.array.notifyTypeArray,
									android.R.layout.simple_spinner_item);
					notifyTypeAdapter
							.setDropDownViewResource(R.layout.spinner_item);
					notifyTypeSpinner.setAdapter(notifyTypeAdapter);

					notifyTypeSpinner
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(
										AdapterView<?> parent, View view,
										final int pos, long id) {
									if (pos == 0) {
										notificationEmailLayout
												.setVisibility(View.GONE);
										notificationSmsLayout
												.setVisibility(View.GONE);
									}
									if (pos == 1) {

										// Resetting the spinner to 0 before opening the dialog
										// lets the same type be picked again later. A spinner
										// reports a selection only when the position changes.
										notifyTypeSpinner.setSelection(0, true);

										LayoutInflater li = LayoutInflater
												.from(context);
										View promptsView = li.inflate(
												R.layout.email_dialog, null);
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
												context);

										alertDialogBuilder.setView(promptsView);

										final EditText userInput = (EditText) promptsView
												.findViewById(R.id.notify_email_value);

										// Back cannot dismiss the dialog. ADD checks the address
										// with isEmailValid; if it passes, SubscriberTask starts
										// with add flag 1, so its background step calls
										// addSubscriber(address, "EMAIL"). An invalid address only
										// shows a toast. Cancel resets the type spinner to 0.
										alertDialogBuilder
												.setCancelable(false)
												.setPositiveButton(
														"ADD",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int id) {
																final EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
																String test = userInput
																		.getText()
																		.toString();
																Log.i("pre edit add notifier",
																		"EMAIL"
																				+ test);
																if (isEmailValid(test) == true) {
																	updateDialog = ProgressDialog
																			.show(ShowSettingsActivity.this,
																					"",
																					"Updating...");
																	controlNotificationTask = new SubscriberTask();
																	controlNotificationTask
																			.execute(
																					appState.getApiService()
																							.getSubscriberService(),
																					currentDevice
																							.getMac(),
																					1,
																					0,
																					1,
																					test,
																					"EMAIL");
																} else {
																	Toast.makeText(
																			ShowSettingsActivity.this,
																			"not a valid email",
																			Toast.LENGTH_LONG)
																			.show();
																}

															}
														})
												.setNegativeButton(
														"Cancel",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int id) {
																dialog.cancel();
																notifyTypeSpinner
																		.setSelection(
																				0,
																				true);
															}
														});
										AlertDialog alertDialog = alertDialogBuilder
												.create();

										alertDialog.show();

									}
									if (pos == 2) {

										notifyTypeSpinner.setSelection(0, true);

										LayoutInflater li = LayoutInflater
												.from(context);
										View promptsView = li.inflate(
												R.layout.sms_dialog, null);
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
												context);

										alertDialogBuilder.setView(promptsView);

										// notifySmsTypeArray holds the gateway labels shown in the
										// spinner, and notifySmsTypeArrayValues the matching
										// suffixes. The values array must be at least as long as
										// the labels and in the same order, because both the loop
										// and the spinner index it by position.
										String[] notifyTypeArray = ShowSettingsActivity.this
												.getResources()
												.getStringArray(
														R.array.notifySmsTypeArray);
										final String[] notifyTypeValues = ShowSettingsActivity.this
												.getResources()
												.getStringArray(
														R.array.notifySmsTypeArrayValues);
										HashMap<String, String> notifyHash = new HashMap<String, String>();

										for (int i = 0; i < notifyTypeArray.length; i++) {
											notifyHash.put(notifyTypeArray[i],
													notifyTypeValues[i]);
										}
										Spinner notify_sms_type = (Spinner) promptsView
												.findViewById(R.id.notify_sms_type);
										ArrayAdapter<CharSequence> notify_sms_typeAdapter = ArrayAdapter
												.createFromResource(
														context,
														R.array.notifySmsTypeArray,
														android.R.layout.simple_spinner_item);
										notify_sms_typeAdapter
												.setDropDownViewResource(R.layout.spinner_item);
										notify_sms_type
												.setAdapter(notify_sms_typeAdapter);

										notify_sms_type
												.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
													@Override
													public void onItemSelected(
															AdapterView<?> parent,
															View view,
															int pos, long id) {

														// The gateway is stored only when this spinner
														// reports a selection.
														smsGateway = notifyTypeValues[pos];

													}

													@Override
													public void onNothingSelected(
															AdapterView<?> arg0) {

													}
												});

										final EditText NotifySmsValue = (EditText) promptsView
												.findViewById(R.id.notify_sms_value);

										// OK checks the number with isSmsValid (more than 9
										// characters), then sends number + "@" + smsGateway as an
										// EMAIL2SMS subscriber. For example, "0123456789" with
										// gateway suffix g becomes "0123456789@g". A short number
										// only shows a toast.
										alertDialogBuilder
												.setCancelable(false)
												.setPositiveButton(
														"OK",
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {

																final EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
																String value = NotifySmsValue
																		.getText()
																		.toString();
																if (isSmsValid(value) == true) {
																	updateDialog = ProgressDialog
																			.show(ShowSettingsActivity.this,
																					"",
																					"Updating...");
																	value = NotifySmsValue
																			.getText()
																			.toString()
																			+ "@"
																			+ smsGateway;
																	Log.i("pre edit add notifier",
																			"EMAIL2SMS"
																					+ value);
																	controlNotificationTask = new SubscriberTask();
																	controlNotificationTask
																			.execute(
																					appState.getApiService()
																							.getSubscriberService(),
																					currentDevice
																							.getMac(),
																					1,
																					0,
																					1,
																					value,
																					"EMAIL2SMS");

																} else {

																	Toast.makeText(
																			ShowSettingsActivity.this,
																			"number is too short",
																			Toast.LENGTH_LONG)
																			.show();
																}

															}
														})
												.setNegativeButton(
														"Cancel",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int id) {
																dialog.cancel();
																notifyTypeSpinner
																		.setSelection(
																				0,
																				true);
															}
														});
										AlertDialog alertDialog = alertDialogBuilder
												.create();

										alertDialog.show();

									}

								}

								@Override
								public void onNothingSelected(
										AdapterView<?> arg0) {

								}

							});
					// The inline add-email button does the same as the dialog's ADD, but reads the
					// address from notify_email_value in the activity layout.
					Button notify = (Button) findViewById(R.id.button_add_email);
					notify.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
							String test = emailValue.getText().toString();
							Log.i("pre edit add notifier", "EMAIL" + test);
							if (isEmailValid(test) == true) {
								updateDialog = ProgressDialog.show(
										ShowSettingsActivity.this, "",
										"Updating...");
								controlNotificationTask = new SubscriberTask();
								controlNotificationTask.execute(
										appState.getApiService()
												.getSubscriberService(),
										currentDevice.getMac(), 1, 0, 1, test,
										"EMAIL");
							} else {
								Toast.makeText(ShowSettingsActivity.this,
										"not a valid email", Toast.LENGTH_LONG)
										.show();
							}

						}
					});

					final EditText NotifySmsValue = (EditText) findViewById(R.id.notify_sms_value);

					// The inline SMS button builds the address the same way, with smsGateway as it
					// stands at click time.
					Button notifySms = (Button) findViewById(R.id.button_add_sms);
					notifySms.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
							String value = NotifySmsValue.getText().toString();
							if (isSmsValid(value) == true) {
								updateDialog = ProgressDialog.show(
										ShowSettingsActivity.this, "",
										"Updating...");
								value = NotifySmsValue.getText().toString()
										+ "@" + smsGateway;
								Log.i("pre edit add notifier", "EMAIL2SMS"
										+ value);
								controlNotificationTask = new SubscriberTask();
								controlNotificationTask.execute(
										appState.getApiService()
												.getSubscriberService(),
										currentDevice.getMac(), 1, 0, 1, value,
										"EMAIL2SMS");

							} else {

								Toast.makeText(ShowSettingsActivity.this,
										"number is too short",
										Toast.LENGTH_LONG).show();
							}

						}
					});

					Button verify = (Button) findViewById(R.id.button_verify);
					Button cancelverify = (Button) findViewById(R.id.button_cancel);

					List<String> adaptervalues = new ArrayList<String>();
					List<String> tagline = new ArrayList<String>();

					// Verify sends the typed code for the first unverified subscriber.
					// SubscriberVerifyTask then reloads the subscribers and redraws this pane. The
					// list is read at click time, so it must still hold an entry then.
					verify.setOnClickListener(new View.OnClickListener() {

						// The application object is captured when the listener is created, not
						// when it is clicked.
						private final EyeFiAndroid appState2 = ((EyeFiAndroid) getApplication());

						@Override
						public void onClick(View v) {

							updateDialog = ProgressDialog.show(
									ShowSettingsActivity.this, "",
									"Updating...");
							verifyCode = verifyValue.getText().toString();
							verifyNotificationTask = new SubscriberVerifyTask();
							// The subscriber id goes in as the Integer that SubscriberVerifyTask
							// casts from params[1]. The code is passed as typed.
							verifyNotificationTask.execute(appState2
									.getApiService().getSubscriberService(),
									unverifiedSubscribers.get(0)
											.getSubscriberId(), verifyCode);

						}
					});

					// Cancel deletes the pending subscriber. The params (service, MAC, id, 1, 0)
					// reach SubscriberTask's delete branch, because the add flag at index 4 is 0
					// and the delete flag at index 3 is 1.
					cancelverify.setOnClickListener(new View.OnClickListener() {

						private final EyeFiAndroid appState2 = ((EyeFiAndroid) getApplication());

						@Override
						public void onClick(View v) {

							updateDialog = ProgressDialog.show(
									ShowSettingsActivity.this, "",
									"Updating...");
							controlNotificationTask = new SubscriberTask();
							controlNotificationTask.execute(appState2
									.getApiService().getSubscriberService(),
									currentDevice.getMac(),
									unverifiedSubscribers.get(0)
											.getSubscriberId(), 1, 0);

						}
					});

					// Titles and types of verified subscribers become row labels and taglines, in
					// the same order as verifiedSubscribers. SubscriberAdapter indexes that list
					// by row position.
					for (int i = 0; i < verifiedSubscribers.size(); i++) {
						adaptervalues.add(verifiedSubscribers.get(i).getTitle());
						tagline.add(verifiedSubscribers.get(i).getType());
						Log.i("Subscriber", "verified count"
								+ verifiedSubscribers.get(i).getTitle());
					}

					// The subscriber list block is shown only when at least one verified
					// subscriber exists.
					if (adaptervalues.size() > 0) {
						notificationLayout.setVisibility(View.VISIBLE);
					} else {
						notificationLayout.setVisibility(View.GONE);
					}
					ListView listview = (ListView) findViewById(R.id.ListView1);
					SubscriberAdapter adapter = new SubscriberAdapter(
							ShowSettingsActivity.this, adaptervalues, tagline);
					adapter.setNotifyOnChange(true);
					listview.setAdapter(adapter);

					break;
				case 6: // geotagging

					// Pane 6: the checkbox reflects the "geo" entry of the device's feature map
					// and is unchecked when that entry is absent. getFeatures() must not return
					// null.
					geoLabel = (TextView) findViewById(R.id.additional_text_geo);
					Boolean isChecked = false;
					Feature geoFeature = (Feature) currentDevice.getFeatures()
							.get("geo");
					if (geoFeature != null) {
						isChecked = geoFeature.isOn();
					}

					CheckBox cb = (CheckBox) findViewById(R.id.checkbox_geo);
					cb.setChecked(isChecked);

					// Toggling sends the new state through controlFeatureToDevice with result 6,
					// which starts DeviceGeoTask.
					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							updateDialog = ProgressDialog.show(
									ShowSettingsActivity.this, "",
									"Updating...");

							controlFeatureToDevice(isChecked, result);

						}
					});

					break;
				// Pane 7 fills nothing in this step.
				case 7: // networks

					break;
				case 8: // transfer mode
					TextView selectiveTransferValue = (TextView) findViewById(R.id.selective_transfer_value);
					TextView relayedTransferValue = (TextView) findViewById(R.id.relayed_transfer_value);
					TextView endlessMemoryValue = (TextView) findViewById(R.id.endless_memory_value);
					TextView selectiveTransferValueTag = (TextView) findViewById(R.id.selective_transfer_tag);

					// uploadPolicy 0, 1 and 2 choose the automatic, selective share and selective
					// transfer texts and tags. Any other value leaves both views as the layout had
					// them.
					if (uploadPolicy == 0) {
						selectiveTransferValue
								.setText("Automatic Share and Transfer");
						selectiveTransferValueTag
								.setText(getResources()
										.getString(
												R.string.selective_transfer_tag_auto));
					} else if (uploadPolicy == 1) {
						selectiveTransferValue.setText("Selective Share");
						selectiveTransferValueTag
								.setText(getResources()
										.getString(
												R.string.selective_transfer_tag_share));
					} else if (uploadPolicy == 2) {
						selectiveTransferValue.setText("Selective Transfer");
						selectiveTransferValueTag
								.setText(getResources()
										.getString(
												R.string.selective_transfer_tag_transfer));
					}

					// Relayed transfer and endless memory each count as enabled only when their
					// value is exactly 1.
					if (desktopUploadAssist == 1) {
						relayedTransferValue.setText("Relayed Transfer Enabled");
					} else {
						relayedTransferValue.setText("Relayed Transfer Disabled");
					}

					if (endlessMemory == 1) {
						endlessMemoryValue.setText("Endless Memory Enabled");
					} else {
						endlessMemoryValue.setText("Endless Memory Disabled");
					}

					TextView publicNetworkValue = (TextView) findViewById(R.id.public_network_value);
					// hotspotsEnabled is unboxed here. doInBackground set it for type 8 once the
					// device was found, and reaching this branch already needed a non-null device.
					if (hotspotsEnabled) {
						publicNetworkValue.setText("Enabled");
					} else {
						publicNetworkValue.setText("Disabled");
					}

				}

				// The wait dialog is dismissed only after the pane is filled. The field is nulled,
				// so this guard skips the call if it is reached again.
				if (waitDialog != null) {
					waitDialog.dismiss();
					waitDialog = null;
				}

			}
		}

		@Override
		protected void onCancelled() {
			// AsyncTask calls this on the UI thread instead of onPostExecute after a cancel.
			// Clearing active only changes anything if doInBackground has not yet reached its
			// check.
			active = false;
			Log.i("cancel", "oncancelled");
		}
	}

	/**
	 * Params: subscriber service, subscriber id (Integer) and code. The background step verifies,
	 * then reloads the account and device subscribers. onPostExecute redraws the notification pane
	 * and reports the outcome from the response code.
	 */
	final class SubscriberVerifyTask extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... params) {

			ISubscriberService subService = (ISubscriberService) params[0];
			EyeFiSubscriberResponse resObj = subService.verifySubscriber(
					(Integer) params[1], params[2].toString());
			allSubscribers = subService.getSubscribers(null);
			// currentDevice is read on the worker thread. GetFeaturesTask set it before the verify
			// button was wired.
			deviceSubscribers = subService.getSubscribers(currentDevice.getMac());

			return resObj;
		}

		@Override
		protected void onPostExecute(final Object result) {

			EyeFiSubscriberResponse response = ((EyeFiSubscriberResponse) result);
			// updateDialog is dismissed before the redraw. The pane is rebuilt the way
			// GetFeaturesTask draws pane 5, with new listeners on the same views.
			updateDialog.dismiss();
			// subscribers is replaced with the list loaded in the background, so the split below
			// reflects the verification just sent.
			subscribers = allSubscribers;

			final EditText verifyValue = (EditText) findViewById(R.id.notify_verify_value);
			final Spinner notifyTypeSpinner = (Spinner) findViewById(R.id.notify_type);
			// These lookups return the views the earlier draw used, so each listener set below
			// replaces the previous one.
			final EditText emailValue = (EditText) findViewById(R.id.notify_email_value);

			verifiedSubscribers = new ArrayList<Subscriber>();
			unverifiedSubscribers = new ArrayList<Subscriber>();

			verifiedSubscribers.clear();
			unverifiedSubscribers.clear();

			for (int i = 0; i < subscribers.size(); i++) {

				if (subscribers.get(i).getIsVerified() == true) {
					verifiedSubscribers.add(subscribers.get(i));
					Log.i("isVerifiedSubscribers", "present");
				} else {
					unverifiedSubscribers.add(subscribers.get(i));
					Log.i("isVerifiedSubscribers11", "none");
				}

			}

			for (int i = 0; i < deviceSubscribers.size(); i++) {

				Log.i("ShowSettingsActivity", Integer.toString(deviceSubscribers
						.get(i).getSubscriberId()));

			}

			// Same rule as the first draw: the verify layout shows only for a pending subscriber
			// whose id is non-zero.
			if (unverifiedSubscribers.size() > 0) {
				if (unverifiedSubscribers.get(0).getId() == 0) {
					notificationVerifyLayout.setVisibility(View.GONE);
					notificationAddLayout.setVisibility(View.VISIBLE);
					Log.i("verifyValue", "none");
				} else {
					notificationVerifyLayout.setVisibility(View.VISIBLE);
					notificationAddLayout.setVisibility(View.GONE);

					notificationEmailLayout.setVisibility(View.GONE);
					notificationSmsLayout.setVisibility(View.GONE);
				}
			} else {
				notificationVerifyLayout.setVisibility(View.GONE);
				notificationAddLayout.setVisibility(View.VISIBLE);
			}

			ArrayAdapter<CharSequence> notifyTypeAdapter = ArrayAdapter
					.createFromResource(ShowSettingsActivity.this,
							R.array.notifyTypeArray,
							android.R.layout.simple_spinner_item);
			notifyTypeAdapter.setDropDownViewResource(R.layout.spinner_item);
			notifyTypeSpinner.setAdapter(notifyTypeAdapter);

			notifyTypeSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, final int pos, long id) {
							if (pos == 0) {
								notificationEmailLayout.setVisibility(View.GONE);
								notificationSmsLayout.setVisibility(View.GONE);
							}
							if (pos == 1) {

								notifyTypeSpinner.setSelection(0, true);

								LayoutInflater li = LayoutInflater
										.from(context);
								View promptsView = li.inflate(
										R.layout.email_dialog, null);
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
										context);

								alertDialogBuilder.setView(promptsView);

								final EditText userInput = (EditText) promptsView
										.findViewById(R.id.notify_email_value);

								alertDialogBuilder
										.setCancelable(false)
										.setPositiveButton(
												"ADD",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														final EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
														String test = userInput
																.getText()
																.toString();
														Log.i("pre edit add notifier",
																"EMAIL" + test);
														if (isEmailValid(test) == true) {
															updateDialog = ProgressDialog
																	.show(ShowSettingsActivity.this,
																			"",
																			"Updating...");
															controlNotificationTask = new SubscriberTask();
															controlNotificationTask
																	.execute(
																			appState.getApiService()
																					.getSubscriberService(),
																			currentDevice
																					.getMac(),
																			1,
																			0,
																			1,
																			test,
																			"EMAIL");
														} else {
															Toast.makeText(
																	ShowSettingsActivity.this,
																	"not a valid email",
																	Toast.LENGTH_LONG)
																	.show();
														}

													}
												})
										.setNegativeButton(
												"Cancel",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
														notifyTypeSpinner
																.setSelection(
																		0, true);
													}
												});
								AlertDialog alertDialog = alertDialogBuilder
										.create();

								alertDialog.show();

							}
							if (pos == 2) {

								notifyTypeSpinner.setSelection(0, true);

								LayoutInflater li = LayoutInflater
										.from(context);
								View promptsView = li.inflate(
										R.layout.sms_dialog, null);
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
										context);

								alertDialogBuilder.setView(promptsView);

								String[] notifyTypeArray = ShowSettingsActivity.this
										.getResources().getStringArray(
												R.array.notifySmsTypeArray);
								final String[] notifyTypeValues = ShowSettingsActivity.this
										.getResources().getStringArray(
												R.array.notifySmsTypeArrayValues);
								HashMap<String, String> notifyHash = new HashMap<String, String>();

								for (int i = 0; i < notifyTypeArray.length; i++) {
									notifyHash.put(notifyTypeArray[i],
											notifyTypeValues[i]);
								}
								Spinner notify_sms_type = (Spinner) promptsView
										.findViewById(R.id.notify_sms_type);
								ArrayAdapter<CharSequence> notify_sms_typeAdapter = ArrayAdapter
										.createFromResource(context,
												R.array.notifySmsTypeArray,
												android.R.layout.simple_spinner_item);
								notify_sms_typeAdapter
										.setDropDownViewResource(R.layout.spinner_item);
								notify_sms_type
										.setAdapter(notify_sms_typeAdapter);

								notify_sms_type
										.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

											@Override
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int pos, long id) {

												smsGateway = notifyTypeValues[pos];

											}

											@Override
											public void onNothingSelected(
													AdapterView<?> arg0) {

											}
										});

								final EditText NotifySmsValue = (EditText) promptsView
										.findViewById(R.id.notify_sms_value);

								alertDialogBuilder
										.setCancelable(false)
										.setPositiveButton(
												"OK",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

														final EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
														String value = NotifySmsValue
																.getText()
																.toString();
														if (isSmsValid(value) == true) {
															updateDialog = ProgressDialog
																	.show(ShowSettingsActivity.this,
																			"",
																			"Updating...");
															value = NotifySmsValue
																	.getText()
																	.toString()
																	+ "@"
																	+ smsGateway;
															Log.i("pre edit add notifier",
																	"EMAIL2SMS"
																			+ value);
															controlNotificationTask = new SubscriberTask();
															controlNotificationTask
																	.execute(
																			appState.getApiService()
																					.getSubscriberService(),
																			currentDevice
																					.getMac(),
																			1,
																			0,
																			1,
																			value,
																			"EMAIL2SMS");

														} else {

															Toast.makeText(
																	ShowSettingsActivity.this,
																	"number is too short",
																	Toast.LENGTH_LONG)
																	.show();
														}

													}
												})
										.setNegativeButton(
												"Cancel",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
														notifyTypeSpinner
																.setSelection(
																		0, true);
													}
												});
								AlertDialog alertDialog = alertDialogBuilder
										.create();

								alertDialog.show();

							}

						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {

						}

					});
			// The buttons are rewired to start tasks whose own onPostExecute redraws the pane
			// again, so each round trip ends with the same set of listeners.
			Button notify = (Button) findViewById(R.id.button_add_email);
			notify.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
					String test = emailValue.getText().toString();
					Log.i("pre edit add notifier", "EMAIL" + test);
					if (isEmailValid(test) == true) {
						updateDialog = ProgressDialog.show(
								ShowSettingsActivity.this, "",
								"Updating...");
						controlNotificationTask = new SubscriberTask();
						controlNotificationTask.execute(
								appState.getApiService()
										.getSubscriberService(),
								currentDevice.getMac(), 1, 0, 1, test,
								"EMAIL");
					} else {
						Toast.makeText(ShowSettingsActivity.this,
								"not a valid email", Toast.LENGTH_LONG)
								.show();
					}

				}
			});

			final EditText NotifySmsValue = (EditText) findViewById(R.id.notify_sms_value);

			Button notifySms = (Button) findViewById(R.id.button_add_sms);
			notifySms.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
					String value = NotifySmsValue.getText().toString();
					if (isSmsValid(value) == true) {
						updateDialog = ProgressDialog.show(
								ShowSettingsActivity.this, "", "Updating...");
						value = NotifySmsValue.getText().toString() + "@"
								+ smsGateway;
						Log.i("pre edit add notifier", "EMAIL2SMS" + value);
						controlNotificationTask = new SubscriberTask();
						controlNotificationTask.execute(appState
								.getApiService().getSubscriberService(),
								currentDevice.getMac(), 1, 0, 1, value,
								"EMAIL2SMS");

					} else {

						Toast.makeText(ShowSettingsActivity.this,
								"number is too short", Toast.LENGTH_LONG)
								.show();
					}

				}
			});

			Button verify = (Button) findViewById(R.id.button_verify);
			Button cancelverify = (Button) findViewById(R.id.button_cancel);

			List<String> adaptervalues = new ArrayList<String>();
			List<String> tagline = new ArrayList<String>();

			verify.setOnClickListener(new View.OnClickListener() {

				private final EyeFiAndroid appState2 = ((EyeFiAndroid) getApplication());

				@Override
				public void onClick(View v) {

					updateDialog = ProgressDialog.show(
							ShowSettingsActivity.this, "", "Updating...");
					verifyCode = verifyValue.getText().toString();
					verifyNotificationTask = new SubscriberVerifyTask();
					verifyNotificationTask.execute(appState2.getApiService()
							.getSubscriberService(), unverifiedSubscribers.get(
							0).getSubscriberId(), verifyCode);

				}
			});

			cancelverify.setOnClickListener(new View.OnClickListener() {

				private final EyeFiAndroid appState2 = ((EyeFiAndroid) getApplication());

				@Override
				public void onClick(View v) {

					updateDialog = ProgressDialog.show(
							ShowSettingsActivity.this, "", "Updating...");
					controlNotificationTask = new SubscriberTask();
					controlNotificationTask.execute(appState2.getApiService()
							.getSubscriberService(), currentDevice.getMac(),
							unverifiedSubscribers.get(0).getSubscriberId(), 1,
							0);

				}
			});

			for (int i = 0; i < verifiedSubscribers.size(); i++) {
				adaptervalues.add(verifiedSubscribers.get(i).getTitle());
				tagline.add(verifiedSubscribers.get(i).getType());
				Log.i("Subscriber", "verified count"
						+ verifiedSubscribers.get(i).getTitle());
			}

			if (adaptervalues.size() > 0) {
				notificationLayout.setVisibility(View.VISIBLE);
			} else {
				notificationLayout.setVisibility(View.GONE);
			}
			// A new SubscriberAdapter replaces the old one and reads the verifiedSubscribers list
			// rebuilt above.
			ListView listview = (ListView) findViewById(R.id.ListView1);
			SubscriberAdapter adapter = new SubscriberAdapter(
					ShowSettingsActivity.this, adaptervalues, tagline);
			adapter.setNotifyOnChange(true);
			listview.setAdapter(adapter);
			// Response codes 1 and 2 show the service's message. Any other code shows a fixed text
			// asking the user to press cancel, which deletes the pending subscriber.
			if (response.getCode() == 1 || response.getCode() == 2) {

				Toast.makeText(ShowSettingsActivity.this,
						response.getCodeMessage(), Toast.LENGTH_LONG).show();
			} else {

				Toast.makeText(ShowSettingsActivity.this,
						"Too many failed attempts to verify please PRESS cancel",
						Toast.LENGTH_LONG).show();
			}

		}

	}

	/**
	 * Row adapter for verified subscribers. labels and types are parallel lists built from
	 * verifiedSubscribers in order, and getView also indexes that activity field by position. All
	 * three must stay aligned until the adapter is replaced.
	 */
	private final class SubscriberAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final List<String> labels;
		private final List<String> types;

		public SubscriberAdapter(Context context, List<String> labels,
				List<String> tagline) {
			super(context, R.layout.adaptor_content, labels);
			this.context = context;
			this.labels = labels;
			this.types = tagline;

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is not reused. Each row
			// therefore gets its own checkbox with no listener left from another row.
			View rowView = inflater.inflate(R.layout.adaptor_content, parent,
					false);
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			TextView label_row_tag = (TextView) rowView
					.findViewById(R.id.label_row_tagline);
			final CheckBox cb = (CheckBox) rowView
					.findViewById(R.id.checkbox_notify);
			textView.setText(labels.get(position));
			label_row_tag.setText(types.get(position));
			labels.get(position);

			// The box is checked only if the subscriber reports attached devices and its
			// subscriberId also appears in deviceSubscribers for this MAC. If getattachedDevices()
			// is false, the box is forced unchecked. If it is true but no id matches, the box
			// keeps the layout's initial state.
			if (verifiedSubscribers.get(position).getattachedDevices() == true) {

				for (int i = 0; i < deviceSubscribers.size(); i++) {

					if (deviceSubscribers.get(i).getSubscriberId() == verifiedSubscribers
							.get(position).getSubscriberId()) {

						Log.i("ShowSettingsActivity", "device present");
						cb.setChecked(true);

					}

				}

			} else {

				cb.setChecked(false);
				Log.i("notify", "device not present");
			}

			// Attached after the initial state is set, so only user toggles send requests. Both
			// branches send the same params (MAC, id, 0, 0). removeNotifier, set just before,
			// makes SubscriberTask call removeFromDevice or addToDevice.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					updateDialog = ProgressDialog.show(
							ShowSettingsActivity.this, "", "Updating...");

					if (isChecked == true) {
						Log.i("notify", "checked");
						removeNotifier = false;

						final EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
						controlNotificationTask = new SubscriberTask();

						controlNotificationTask.execute(appState
								.getApiService().getSubscriberService(),
								currentDevice.getMac(),
								verifiedSubscribers.get(position)
										.getSubscriberId(), 0, 0);

					} else {
						Log.i("notify", "Not checked");
						removeNotifier = true;

						final EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
						controlNotificationTask = new SubscriberTask();

						controlNotificationTask.execute(appState
								.getApiService().getSubscriberService(),
								currentDevice.getMac(),
								verifiedSubscribers.get(position)
										.getSubscriberId(), 0, 0);

					}

				}
			});

			return rowView;
		}
	}

	/**
	 * One task for four subscriber actions, chosen by its params: [0] service, [1] MAC, [2]
	 * subscriber id, [3] delete flag, [4] add flag, [5] address, [6] type. Add is checked first,
	 * then delete, then removeNotifier picks detach or attach. Whatever the action, it reloads
	 * both subscriber lists and returns the account list.
	 */
	final class SubscriberTask extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... params) {

			ISubscriberService subService = (ISubscriberService) params[0];

			// Example: the add buttons pass (service, MAC, 1, 0, 1, address, "EMAIL"). Index 4 is
			// 1, so addSubscriber runs, and index 2 is not read on this path.
			if ((Integer) params[4] == 1) {
				subService.addSubscriber(params[5].toString(),
						params[6].toString());
			} else {
				// With add flag 0, delete flag 1 deletes the subscriber by id. Otherwise the
				// Boolean removeNotifier is unboxed, so a checkbox must have set it before this
				// path is reached.
				if ((Integer) params[3] == 1) {
					subService.deleteSubscriber((Integer) params[2]);
				} else if (removeNotifier == true) {

					Log.i("notify", "remove");
					subService.removeFromDevice(params[1].toString(),
							(Integer) params[2]);
				} else {
					Log.i("notify", "add");
					subService.addToDevice(params[1].toString(),
							(Integer) params[2]);
				}
			}
			// The reload runs after every action. The action's own return value is not read, so
			// the redraw shows whatever the service now reports.
			allSubscribers = subService.getSubscribers(null);
			deviceSubscribers = subService.getSubscribers(currentDevice
					.getMac());
			return allSubscribers;
		}

		@Override
		protected void onPostExecute(final Object result) {

			// The unchecked cast relies on doInBackground returning the getSubscribers(null) list.
			List<Subscriber> resObj = ((List<Subscriber>) result);
			updateDialog.dismiss();
			// The returned list replaces subscribers, and the whole notification pane below is
			// rebuilt from it, as after a verify.
			subscribers = resObj;

			final EditText verifyValue = (EditText) findViewById(R.id.notify_verify_value);
			final Spinner notifyTypeSpinner = (Spinner) findViewById(R.id.notify_type);
			final EditText emailValue = (EditText) findViewById(R.id.notify_email_value);

			verifiedSubscribers = new ArrayList<Subscriber>();
			unverifiedSubscribers = new ArrayList<Subscriber>();

			verifiedSubscribers.clear();
			unverifiedSubscribers.clear();

			for (int i = 0; i < subscribers.size(); i++) {

				if (subscribers.get(i).getIsVerified() == true) {
					verifiedSubscribers.add(subscribers.get(i));
					Log.i("isVerifiedSubscribers", "present");
				} else {
					unverifiedSubscribers.add(subscribers.get(i));
					Log.i("isVerifiedSubscribers11", "none");
				}

			}

			for (int i = 0; i < deviceSubscribers.size(); i++) {

				Log.i("ShowSettingsActivity", Integer.toString(deviceSubscribers
						.get(i).getSubscriberId()));

			}

			// The same visibility rule picks between the verify layout and the add layout after
			// each subscriber change.
			if (unverifiedSubscribers.size() > 0) {
				if (unverifiedSubscribers.get(0).getId() == 0) {
					notificationVerifyLayout.setVisibility(View.GONE);
					notificationAddLayout.setVisibility(View.VISIBLE);
					Log.i("verifyValue", "none");
				} else {
					notificationVerifyLayout.setVisibility(View.VISIBLE);
					notificationAddLayout.setVisibility(View.GONE);

					notificationEmailLayout.setVisibility(View.GONE);
					notificationSmsLayout.setVisibility(View.GONE);
				}
			} else {
				notificationVerifyLayout.setVisibility(View.GONE);
				notificationAddLayout.setVisibility(View.VISIBLE);
			}

			ArrayAdapter<CharSequence> notifyTypeAdapter = ArrayAdapter
					.createFromResource(ShowSettingsActivity.this,
							R.array.notifyTypeArray,
							android.R.layout.simple_spinner_item);
			notifyTypeAdapter.setDropDownViewResource(R.layout.spinner_item);
			notifyTypeSpinner.setAdapter(notifyTypeAdapter);

			notifyTypeSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, final int pos, long id) {
							if (pos == 0) {
								notificationEmailLayout.setVisibility(View.GONE);
								notificationSmsLayout.setVisibility(View.GONE);
							}
							if (pos == 1) {

								notifyTypeSpinner.setSelection(0, true);

								LayoutInflater li = LayoutInflater
										.from(context);
								View promptsView = li.inflate(
										R.layout.email_dialog, null);
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
										context);

								alertDialogBuilder.setView(promptsView);

								final EditText userInput = (EditText) promptsView
										.findViewById(R.id.notify_email_value);

								alertDialogBuilder
										.setCancelable(false)
										.setPositiveButton(
												"ADD",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														final EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
														String test = userInput
																.getText()
																.toString();
														Log.i("pre edit add notifier",
																"EMAIL" + test);
														if (isEmailValid(test) == true) {
															updateDialog = ProgressDialog
																	.show(ShowSettingsActivity.this,
																			"",
																			"Updating...");
															controlNotificationTask = new SubscriberTask();
															controlNotificationTask
																	.execute(
																			appState.getApiService()
																					.getSubscriberService(),
																			currentDevice
																					.getMac(),
																			1,
																			0,
																			1,
																			test,
																			"EMAIL");
														} else {
															Toast.makeText(
																	ShowSettingsActivity.this,
																	"not a valid email",
																	Toast.LENGTH_LONG)
																	.show();
														}

													}
												})
										.setNegativeButton(
												"Cancel",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
														notifyTypeSpinner
																.setSelection(
																		0, true);
													}
												});
								AlertDialog alertDialog = alertDialogBuilder
										.create();

								alertDialog.show();

							}
							if (pos == 2) {

								notifyTypeSpinner.setSelection(0, true);

								LayoutInflater li = LayoutInflater
										.from(context);
								View promptsView = li.inflate(
										R.layout.sms_dialog, null);
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
										context);

								alertDialogBuilder.setView(promptsView);

								String[] notifyTypeArray = ShowSettingsActivity.this
										.getResources().getStringArray(
												R.array.notifySmsTypeArray);
								final String[] notifyTypeValues = ShowSettingsActivity.this
										.getResources().getStringArray(
												R.array.notifySmsTypeArrayValues);
								HashMap<String, String> notifyHash = new HashMap<String, String>();

								for (int i = 0; i < notifyTypeArray.length; i++) {
									notifyHash.put(notifyTypeArray[i],
											notifyTypeValues[i]);
								}
								Spinner notify_sms_type = (Spinner) promptsView
										.findViewById(R.id.notify_sms_type);
								ArrayAdapter<CharSequence> notify_sms_typeAdapter = ArrayAdapter
										.createFromResource(context,
												R.array.notifySmsTypeArray,
												android.R.layout.simple_spinner_item);
								notify_sms_typeAdapter
										.setDropDownViewResource(R.layout.spinner_item);
								notify_sms_type
										.setAdapter(notify_sms_typeAdapter);

								notify_sms_type
										.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

											@Override
											public void onItemSelected(
													AdapterView<?> parent,
													View view, int pos, long id) {

												smsGateway = notifyTypeValues[pos];

											}

											@Override
											public void onNothingSelected(
													AdapterView<?> arg0) {

											}
										});

								final EditText NotifySmsValue = (EditText) promptsView
										.findViewById(R.id.notify_sms_value);

								alertDialogBuilder
										.setCancelable(false)
										.setPositiveButton(
												"OK",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

														final EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
														String value = NotifySmsValue
																.getText()
																.toString();
														if (isSmsValid(value) == true) {
															updateDialog = ProgressDialog
																	.show(ShowSettingsActivity.this,
																			"",
																			"Updating...");
															value = NotifySmsValue
																	.getText()
																	.toString()
																	+ "@"
																	+ smsGateway;
															Log.i("pre edit add notifier",
																	"EMAIL2SMS"
																			+ value);
															controlNotificationTask = new SubscriberTask();
															controlNotificationTask
																	.execute(
																			appState.getApiService()
																					.getSubscriberService(),
																			currentDevice
																					.getMac(),
																			1,
																			0,
																			1,
																			value,
																			"EMAIL2SMS");

														} else {

															Toast.makeText(
																	ShowSettingsActivity.this,
																	"number is too short",
																	Toast.LENGTH_LONG)
																	.show();
														}

													}
												})
										.setNegativeButton(
												"Cancel",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
														notifyTypeSpinner
																.setSelection(
																		0, true);
													}
												});
								AlertDialog alertDialog = alertDialogBuilder
										.create();

								alertDialog.show();

							}

						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {

						}

					});
			// The add-email button is rewired to a fresh SubscriberTask, so adding another address
			// repeats this redraw.
			Button notify = (Button) findViewById(R.id.button_add_email);
			notify.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
					String test = emailValue.getText().toString();
					Log.i("pre edit add notifier", "EMAIL" + test);
					if (isEmailValid(test) == true) {
						updateDialog = ProgressDialog.show(
								ShowSettingsActivity.this, "",
								"Updating...");
						controlNotificationTask = new SubscriberTask();
						controlNotificationTask.execute(
								appState.getApiService()
										.getSubscriberService(),
								currentDevice.getMac(), 1, 0, 1, test,
								"EMAIL");
					} else {
						Toast.makeText(ShowSettingsActivity.this,
								"not a valid email", Toast.LENGTH_LONG)
								.show();
					}

				}
			});

			final EditText NotifySmsValue = (EditText) findViewById(R.id.notify_sms_value);

			Button notifySms = (Button) findViewById(R.id.button_add_sms);
			notifySms.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
					String value = NotifySmsValue.getText().toString();
					if (isSmsValid(value) == true) {
						updateDialog = ProgressDialog.show(
								ShowSettingsActivity.this, "",
								"Updating...");
						value = NotifySmsValue.getText().toString() + "@"
								+ smsGateway;
						Log.i("pre edit add notifier", "EMAIL2SMS" + value);
						controlNotificationTask = new SubscriberTask();
						controlNotificationTask.execute(appState
								.getApiService().getSubscriberService(),
								currentDevice.getMac(), 1, 0, 1, value,
								"EMAIL2SMS");

					} else {

						Toast.makeText(ShowSettingsActivity.this,
								"number is too short", Toast.LENGTH_LONG)
								.show();
					}

				}
			});

			// The verify and cancel listeners capture the rebuilt unverifiedSubscribers list and
			// read its first entry at click time.
			Button verify = (Button) findViewById(R.id.button_verify);
			Button cancelverify = (Button) findViewById(R.id.button_cancel);

			List<String> adaptervalues = new ArrayList<String>();
			List<String> tagline = new ArrayList<String>();

			verify.setOnClickListener(new View.OnClickListener() {

				private final EyeFiAndroid appState2 = ((EyeFiAndroid) getApplication());

				@Override
				public void onClick(View v) {

					updateDialog = ProgressDialog.show(
							ShowSettingsActivity.this, "", "Updating...");
					verifyCode = verifyValue.getText().toString();
					verifyNotificationTask = new SubscriberVerifyTask();
					verifyNotificationTask.execute(appState2.getApiService()
							.getSubscriberService(), unverifiedSubscribers.get(
							0).getSubscriberId(), verifyCode);

				}
			});

			cancelverify.setOnClickListener(new View.OnClickListener() {

				private final EyeFiAndroid appState2 = ((EyeFiAndroid) getApplication());

				@Override
				public void onClick(View v) {

					updateDialog = ProgressDialog.show(
							ShowSettingsActivity.this, "", "Updating...");
					controlNotificationTask = new SubscriberTask();
					controlNotificationTask.execute(appState2.getApiService()
							.getSubscriberService(), currentDevice.getMac(),
							unverifiedSubscribers.get(0).getSubscriberId(), 1,
							0);

				}
			});

			for (int i = 0; i < verifiedSubscribers.size(); i++) {
				adaptervalues.add(verifiedSubscribers.get(i).getTitle());
				tagline.add(verifiedSubscribers.get(i).getType());
				Log.i("Subscriber", "verified count"
						+ verifiedSubscribers.get(i).getTitle());
			}

			if (adaptervalues.size() > 0) {
				notificationLayout.setVisibility(View.VISIBLE);
			} else {
				notificationLayout.setVisibility(View.GONE);
			}
			// The list view gets a new adapter built from the just-split verified subscribers.
			ListView listview = (ListView) findViewById(R.id.ListView1);
			SubscriberAdapter adapter = new SubscriberAdapter(
					ShowSettingsActivity.this, adaptervalues, tagline);
			adapter.setNotifyOnChange(true);
			listview.setAdapter(adapter);

		}

	}

	// API call to change Eye view
	// device service, mac, on/off

	private final class DeviceEyeFiViewTask extends
			AsyncTask<Object, Void, Device> {

		/**
		 * Params: device service, MAC and a Boolean state. The state becomes "1" or "0" in a
		 * single-entry map sent with updateDevice, so true sends the value "1" under the key
		 * below.
		 */
		@Override
		protected Device doInBackground(Object... params) {

			IDeviceService deviceService = (IDeviceService) params[0];
			Map<String, String> cardDetails = new HashMap<String, String>();
			int featureOn = 1;
			if ((Boolean) params[2] == true) {
				featureOn = 1;
			} else {
				featureOn = 0;
			}
			cardDetails.put("EyeFiView", Integer.toString(featureOn));
			return deviceService.updateDevice(params[1].toString(), cardDetails);
		}

		@Override
		protected void onPostExecute(Device result) {
			// A null result keeps the previous currentDevice. The dialog is dismissed either way.
			if (result != null) {
				currentDevice = (Device) result;
			}
			updateDialog.dismiss();
		}
	}

	// API call to change geotagging
	// device service, mac, on/off

	private final class DeviceGeoTask extends
			AsyncTask<Object, Void, Device> {

		/**
		 * Works like DeviceEyeFiViewTask but with the key "Geo"; for example, false sends "Geo" =
		 * "0".
		 */
		@Override
		protected Device doInBackground(Object... params) {

			IDeviceService deviceService = (IDeviceService) params[0];
			Map<String, String> cardDetails = new HashMap<String, String>();
			int featureOn = 1;
			if ((Boolean) params[2] == true) {
				featureOn = 1;
			} else {
				featureOn = 0;
			}
			cardDetails.put("Geo", Integer.toString(featureOn));
			return deviceService.updateDevice(params[1].toString(), cardDetails);
		}

		@Override
		protected void onPostExecute(Device result) {
			// Only a non-null Device from updateDevice replaces currentDevice, and updateDialog is
			// dismissed either way.
			if (result != null) {
				currentDevice = (Device) result;
			}
			updateDialog.dismiss();
		}
	}

	// Profile add/remove on the device
	// device service, profiles service, mac, profile id, media type
	// called when a profile spinner is changed

	private final class MediaProfileTask extends AsyncTask<Object, Void, Object> {

		/**
		 * Params: device service (not read here), profiles service, MAC, profile id and media
		 * type. The id and type are parsed from their toString() form, so either an Integer or a
		 * numeric String works.
		 */
		@Override
		protected Object doInBackground(Object... params) {

			IProfilesService profileService = (IProfilesService) params[1];
			int mediaType = Integer.parseInt(params[4].toString());

			// removeProfile is read on the worker thread and cleared after a removal, so the next
			// spinner change attaches unless the listener sets the flag again. profileAttached
			// records which action ran, for onPostExecute.
			if (removeProfile == true) {
				profileService.removeFromDevice(params[2].toString(),
						Integer.parseInt(params[3].toString()),
						Integer.parseInt(params[4].toString()));
				Log.i("RemoveProfile", "remove Profile from the device");
				removeProfile = false;
				profileAttached = false;
			} else {
				profileService.addToDevice(params[2].toString(),
						Integer.parseInt(params[3].toString()),
						Integer.parseInt(params[4].toString()));
				Log.i("AddProfile", "AddProfileToDevice");
				profileAttached = true;
			}

			// update selected profiles

			switch ((mediaType)) {
			// The attached list for the same media type is fetched again, so onPostExecute shows
			// the service's current first profile. Example: removing the only photo profile gives
			// an empty list, and the label becomes "No Profile selected".
			case 1: // photo
				List<Profile> currentPhotoProfiles = profileService.getProfiles(
						params[2].toString(), 1);
				photoProfiles = currentPhotoProfiles;
				Log.i("Media", "PhotoProfileupdate");
				break;
			case 2: // video
				List<Profile> currentVideoProfiles = profileService.getProfiles(
						params[2].toString(), 2);
				videoProfiles = currentVideoProfiles;
				Log.i("Media", "VideoProfileupdate");
				break;
			case 4: // raw
				List<Profile> currentRawProfiles = profileService.getProfiles(
						params[2].toString(), 4);
				rawProfiles = currentRawProfiles;
				Log.i("Media", "RawProfileupdate");
				break;
			}
			return mediaType;
		}

		@Override
		protected void onPostExecute(Object resObj) {
			// result is the media type 1, 2 or 4. Any other value updates only the visibility at
			// the end.
			Integer result = (Integer) (resObj);

			updateDialog.dismiss();
			TextView mediaProfileName = (TextView) findViewById(R.id.media_profile_name);

			if (result == 1) {

				if (photoProfiles.size() == 0) {
					uploadSettingsLayout.setVisibility(View.GONE);
					mediaProfileName.setText("No Profile selected");
				} else {
					uploadSettingsLayout.setVisibility(View.VISIBLE);
					uploadSettingsMaximize.setVisibility(View.VISIBLE);
					uploadSettingsMinimize.setVisibility(View.GONE);
					selectedProfiles = photoProfiles;
					mediaProfileName.setText(photoProfiles.get(0).getTitle());
				}
			}
			if (result == 2) {
				if (videoProfiles.size() == 0) {
					uploadSettingsLayout.setVisibility(View.GONE);
					mediaProfileName.setText("No Profile selected");
				} else {
					uploadSettingsLayout.setVisibility(View.VISIBLE);
					uploadSettingsMaximize.setVisibility(View.VISIBLE);
					uploadSettingsMinimize.setVisibility(View.GONE);
					selectedProfiles = videoProfiles;
					mediaProfileName.setText(videoProfiles.get(0).getTitle());
				}
			}
			if (result == 4) {
				if (rawProfiles.size() == 0) {
					uploadSettingsLayout.setVisibility(View.GONE);
					mediaProfileName.setText("No Profile selected");
				} else {
					uploadSettingsLayout.setVisibility(View.VISIBLE);
					uploadSettingsMaximize.setVisibility(View.VISIBLE);
					uploadSettingsMinimize.setVisibility(View.GONE);
					selectedProfiles = rawProfiles;
					mediaProfileName.setText(rawProfiles.get(0).getTitle());
				}
			}

			// profileAttached decides the upload block's final visibility. After a removal the
			// block is hidden even if the list still has entries. After an attach it is shown,
			// with the extra settings collapsed and the toggle reset so the next click expands.
			if (profileAttached == true) {
				uploadSettingsLayout.setVisibility(View.VISIBLE);
				extraSettingsLayout.setVisibility(View.GONE);
				uploadSettingsExpanded = true;
			} else {
				uploadSettingsLayout.setVisibility(View.GONE);
				extraSettingsLayout.setVisibility(View.GONE);
			}

		}
	}

	// 4 = Eye-Fi View, 6 = geotagging
	protected void controlFeatureToDevice(Boolean isOn, int feature) {
		// feature is the calling pane's settings type. 4 starts DeviceEyeFiViewTask and 6 starts
		// DeviceGeoTask, each with the device service, currentDevice's MAC and the new state. Any
		// other value does nothing, and updateDialog stays open.
		EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
		switch (feature) {
		case 4:
			controlFeatureTaskEyeFi = new DeviceEyeFiViewTask();
			controlFeatureTaskEyeFi.execute(appState.getApiService()
					.getDeviceService(), currentDevice.getMac(), isOn);
			break;
		case 6:
			controlFeatureTask = new DeviceGeoTask();
			controlFeatureTask.execute(appState.getApiService()
					.getDeviceService(), currentDevice.getMac(), isOn);
			break;
		default:
			break;
		}
	}

	/**
	 * Entry point the media spinners use to attach or remove a profile. option is not read.
	 * Whether the profile is attached or removed comes from removeProfile, which the caller sets
	 * first. mediaType is the service's type (1, 2 or 4), not the pane number.
	 */
	protected void controlFeatureToDevice(int profileId, int option,
			int mediaType) {
		EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
		controlMediaTask = new MediaProfileTask();
		controlMediaTask.execute(appState.getApiService().getDeviceService(),
				appState.getApiService().getProfilesService(),
				currentDevice.getMac(), profileId, mediaType);
	}

	// populate upload settings
	public void uploadSettingsClickHandler(View v) {

		// Each call toggles the extra settings block and swaps the maximize and minimize icons.
		// Then, whether opening or closing, it refills every field from selectedProfiles element 0
		// and rewires all listeners. selectedProfiles must be non-empty. Its public (View)
		// signature matches what a layout click attribute needs.
		extraSettingsLayout = (LinearLayout) findViewById(R.id.extra_settings_layout);
		if (uploadSettingsExpanded == true) {
			extraSettingsLayout.setVisibility(View.VISIBLE);
			uploadSettingsMaximize.setVisibility(View.GONE);
			uploadSettingsMinimize.setVisibility(View.VISIBLE);
			uploadSettingsExpanded = false;
		} else {
			uploadSettingsMaximize.setVisibility(View.VISIBLE);
			uploadSettingsMinimize.setVisibility(View.GONE);
			extraSettingsLayout.setVisibility(View.GONE);
			uploadSettingsExpanded = true;
		}

		final TextView profileName = (TextView) findViewById(R.id.profileName);
		final TextView privacyLabel = (TextView) findViewById(R.id.privacyLabel);
		final TextView photoSizeLabel = (TextView) findViewById(R.id.photoSizeLabel);
		final TextView categoryLabel = (TextView) findViewById(R.id.categoryLabel);

		setName = (EditText) findViewById(R.id.setname);
		LinearLayout setgroup = (LinearLayout) findViewById(R.id.addSetGroup);

		// The set group appears only when the profile has a share set name; null hides it.
		profileName.setText(selectedProfiles.get(0).getUserName());

		if (selectedProfiles.get(0).getShareSetName() == null) {

			setgroup.setVisibility(View.GONE);
			Log.i("setgrp", "gone");
		} else {
			setgroupDotted.setVisibility(View.VISIBLE);
			setgroup.setVisibility(View.VISIBLE);
			setName.setText(selectedProfiles.get(0).getShareSetName());
		}

		// populate photo size spinner
		LinearLayout photoSizeGroup = (LinearLayout) findViewById(R.id.photoSizeGroup);
		photoSizeSpinner = (Spinner) findViewById(R.id.photosize_spinner);

		photoSizeGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				photoSizeSpinner.setVisibility(View.VISIBLE);
				photoSizeSpinner.performClick();

			}
		});

		// The photo size group is hidden while mediaType is above 1. Otherwise the label shows
		// "original px" for resize 0, or the resize followed by " px", for example "1024 px".
		if (mediaType > 1) {
			photoSizeGroup.setVisibility(View.GONE);
		} else {
			photosizeDotted.setVisibility(View.VISIBLE);
			if (selectedProfiles.get(0).getResize() == 0) {
				photoSizeLabel.setText("original px");
			} else {
				photoSizeLabel.setText(Integer.toString(selectedProfiles.get(0)
						.getResize()) + " px");
			}

			photoSizeGroup.setVisibility(View.VISIBLE);

			ArrayAdapter<CharSequence> photoSizeAdapter = ArrayAdapter
					.createFromResource(this, R.array.photoSizeArray,
							android.R.layout.simple_spinner_item);
			photoSizeAdapter
					.setDropDownViewResource(R.layout.eyefi_spinner_dropdown_item);
			photoSizeSpinner.setAdapter(photoSizeAdapter);

			// Resize values map to photoSizeArray positions: 0 (original), 1 (1600), 2 (1024) and
			// 3 (640). Any other value falls back to position 0. saveSettings applies the inverse
			// mapping.
			int photoSizeIndex = 0;
			switch (selectedProfiles.get(0).getResize()) {
			case 0:
				photoSizeIndex = 0;
				break;
			case 1600:
				photoSizeIndex = 1;
				break;
			case 1024:
				photoSizeIndex = 2;
				break;
			case 640:
				photoSizeIndex = 3;
				break;
			}
			photoSizeSpinner.setSelection(photoSizeIndex, true);

		}

		// This listener is set even when the group is hidden. Position 0 sets the label to
		// "original px"; any other position shows the array entry itself.
		photoSizeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int i, long id) {

						String[] sizeValues = getResources()
								.getStringArray(R.array.photoSizeArray);
						if (i == 0) {
							photoSizeLabel.setText("original px");
						} else {
							photoSizeLabel.setText(sizeValues[i]);
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		// populate spinners
		sharePrivacy = selectedProfiles.get(0).getSharePrivacy();
		// Privacy: with no choices, the label and spinner are hidden. Otherwise the keys fill the
		// spinner in the map's iteration order, and the key equal to the profile's current privacy
		// is preselected. Example: keys [Private, Friends, Public] with current "Friends" select
		// index 1.
		LinearLayout privacyGroup = (LinearLayout) findViewById(R.id.privacyGroup);
		final Spinner privacySpinner = (Spinner) findViewById(R.id.privacy_spinner);

		privacyGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				privacySpinner.setVisibility(View.VISIBLE);
				privacySpinner.performClick();

			}
		});

		if (sharePrivacy == null || sharePrivacy.size() == 0) {
			privacyLabel.setText(getString(R.string.defaultPrivacy));
			privacySpinner.setVisibility(View.GONE);
			privacyLabel.setVisibility(View.GONE);

		} else {
			privacyDotted.setVisibility(View.VISIBLE);
			privacyLabel.setText(selectedProfiles.get(0).getPrivacy());
			final String[] privacyArray = new String[sharePrivacy.size()];
			// -1 means the current privacy is not among the keys. No selection call is made, and
			// the spinner stays on its first entry.
			int defaultPrivacyIndex = -1;
			int index = 0;
			for (Map.Entry<String, Integer> entry : sharePrivacy.entrySet()) {

				privacyArray[index] = entry.getKey();
				Log.i("ShowSettingsActivity", "privacy name=" + entry.getKey()
						+ ", val=" + entry.getValue());
				if (entry.getKey().equals(selectedProfiles.get(0).getPrivacy())) {
					defaultPrivacyIndex = index;
				}
				index = index + 1;
			}

			ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this,
					android.R.layout.simple_spinner_item, privacyArray);
			spinnerArrayAdapter
					.setDropDownViewResource(R.layout.eyefi_spinner_dropdown_item);

			privacySpinner.setAdapter(spinnerArrayAdapter);
			privacySpinner.setVisibility(View.VISIBLE);

			if (defaultPrivacyIndex >= 0) {
				Log.i("ShowSettingsActivity", "Set selected privacy level: "
						+ defaultPrivacyIndex);
				privacySpinner.setSelection(defaultPrivacyIndex);
			}

			privacySpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {

							privacyLabel.setText(privacyArray[position]);

						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}

					});
			privacyLabel.setVisibility(View.VISIBLE);
		}

		// populate spinners
		shareCategory = selectedProfiles.get(0).getShareCategory();
		// Category follows the privacy pattern, but also hides the whole group when there are no
		// choices. The spinner shows the keys; saveSettings later sends the matching value.
		LinearLayout categoryGroup = (LinearLayout) findViewById(R.id.categoryGroup);
		final Spinner categorySpinner = (Spinner) findViewById(R.id.category_spinner);

		categoryGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				categorySpinner.setVisibility(View.VISIBLE);
				categorySpinner.performClick();

			}
		});

		if (shareCategory == null || shareCategory.size() == 0) {

			categoryLabel.setText("none");
			categoryGroup.setVisibility(View.GONE);
			categorySpinner.setVisibility(View.GONE);
			categoryLabel.setVisibility(View.GONE);
			Log.i("Category", "null");
		} else {
			categoryDotted.setVisibility(View.VISIBLE);
			categoryGroup.setVisibility(View.VISIBLE);
			categoryLabel.setText(selectedProfiles.get(0).getCategory());
			final String[] categoryArray = new String[shareCategory.size()];
			int defaultCategoryIndex = -1;
			int index = 0;
			for (Map.Entry<String, String> entry : shareCategory.entrySet()) {
				categoryArray[index] = entry.getKey();
				Log.i("ShowSettingsActivity", "Category name=" + entry.getKey()
						+ ", val=" + entry.getValue());
				if (entry.getKey().equals(
						selectedProfiles.get(0).getCategory())) {
					defaultCategoryIndex = index;
				}
				index = index + 1;
			}

			ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this,
					android.R.layout.simple_spinner_item, categoryArray);
			spinnerArrayAdapter
					.setDropDownViewResource(R.layout.eyefi_spinner_dropdown_item);

			categorySpinner.setAdapter(spinnerArrayAdapter);
			categorySpinner.setVisibility(View.VISIBLE);

			if (defaultCategoryIndex >= 0) {
				Log.i("ShowSettingsActivity", "Set selected category level: "
						+ defaultCategoryIndex);
				categorySpinner.setSelection(defaultCategoryIndex);
			}

			categorySpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {

							categoryLabel.setText(categoryArray[position]);

						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}

					});
			categoryLabel.setVisibility(View.VISIBLE);
		}

		// populate tagging
		shareTags = selectedProfiles.get(0).getShareTags();
		Boolean tagflag;
		// Tags: a null shareTags hides the group; otherwise getAddTags() == 1 enables editing.
		// Toggling the box enables or disables the field and restores shareTags either way, which
		// replaces any unsaved edit.
		RelativeLayout tagGroup = (RelativeLayout) findViewById(R.id.addTagsGroup);
		tags = (EditText) findViewById(R.id.tags);
		tagsCheckBox = (CheckBox) findViewById(R.id.checkbox_tags);

		if (shareTags == null) {
			tagGroup.setVisibility(View.GONE);
		} else {
			tagsDotted.setVisibility(View.VISIBLE);

			if (selectedProfiles.get(0).getAddTags() == 1) {
				tagflag = true;
				tags.setEnabled(true);
				tags.setText(shareTags);
			} else {
				tagflag = false;
				tags.setEnabled(false);
				tags.setText(shareTags);
			}
			tagsCheckBox.setChecked(tagflag);

			tagGroup.setVisibility(View.VISIBLE);

			tagsCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								tags.setEnabled(true);
								tags.setText(shareTags);
							} else {
								tags.setEnabled(false);
								tags.setText(shareTags);
							}
						}
					});

		}

		// populate description
		shareDesc = selectedProfiles.get(0).getShareDesc();
		Boolean descflag;
		RelativeLayout descGroup = (RelativeLayout) findViewById(R.id.addDescGroup);
		// The description follows the same rules as the tags, using getAddDescription() and
		// shareDesc.
		description = (EditText) findViewById(R.id.description);
		descriptionCheckBox = (CheckBox) findViewById(R.id.checkbox_desc);

		if (shareDesc == null) {
			descGroup.setVisibility(View.GONE);
			Log.i("descgrp", "gone");
		} else {

			if (selectedProfiles.get(0).getAddDescription() == 1) {
				descflag = true;
				description.setEnabled(true);
				description.setText(shareDesc);
			} else {
				descflag = false;
				description.setEnabled(false);
				description.setText(shareDesc);

			}
			descriptionCheckBox.setChecked(descflag);

			descGroup.setVisibility(View.VISIBLE);
			descriptionCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								description.setEnabled(true);
								description.setText(shareDesc);
							} else {
								description.setEnabled(false);
								description.setText(shareDesc);
							}
						}
					});

		}

		// Save reads the profile id at click time from selectedProfiles, which MediaProfileTask
		// may have re-pointed since this handler ran.
		View save = findViewById(R.id.save);

		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int profileId = selectedProfiles.get(0).getId();

				saveSettings(profileId);
			}
		});

		View cancel = findViewById(R.id.cancel);

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel only collapses the extra settings and resets the toggle so the next click
				// expands; nothing is sent.
				extraSettingsLayout.setVisibility(View.GONE);
				uploadSettingsExpanded = true;

			}
		});

	}

	/**
	 * Collects the edited values and starts ProfileUpdateTask for profileId. It reads setName,
	 * description, tags and both checkboxes, which uploadSettingsClickHandler assigns, so that
	 * handler must have run first. Checkbox flags are sent as 1 or 0. Privacy and category are
	 * looked up from the spinner positions, and photo size is converted back to pixels.
	 */
	public void saveSettings(int profileId) {

		Log.i("save", "clicked");
		updateDialog = ProgressDialog.show(this, "",
				"Updating...");

		String name = setName.getText().toString();
		Log.i("save1", name);
		String profileDescription = description.getText().toString();
		Log.i("save2", profileDescription);
		String profileTags = tags.getText().toString();
		Log.i("save3", profileTags);
		int tagflag = 0;
		int descflag = 0;

		if (tagsCheckBox.isChecked()) {
			tagflag = 1;
		}
		if (descriptionCheckBox.isChecked()) {
			descflag = 1;
		}

		Spinner spinner1 = (Spinner) findViewById(R.id.privacy_spinner);
		int pos = spinner1.getSelectedItemPosition();

		int privacy = 0;

		// The spinner position is mapped back to a value by walking sharePrivacy in iteration
		// order, the same order used to fill the spinner. Example: entries [A=0, B=2, C=3] with
		// position 2 send 3. A position of -1 or one past the end leaves privacy at 0.
		if (pos >= 0 && sharePrivacy != null && pos < sharePrivacy.size()) {
			int i = 0;
			for (Map.Entry<String, Integer> entry : sharePrivacy.entrySet()) {
				if (pos == i++) {
					privacy = entry.getValue();
					Log.i("ShowSettingsActivity", "retrieving privacy value: "
							+ privacy);
					break;
				}
			}
		}

		Spinner category = (Spinner) findViewById(R.id.category_spinner);
		int catePos = category.getSelectedItemPosition();

		String categoryValue = "";

		// Same walk for the category, sending the entry's string value. With no valid position,
		// the empty string is sent.
		if (catePos >= 0 && shareCategory != null
				&& catePos < shareCategory.size()) {
			int catePosition = 0;
			for (Map.Entry<String, String> entry : shareCategory.entrySet()) {
				if (catePos == catePosition++) {
					categoryValue = entry.getValue();
					Log.i("ShowSettingsActivity", "retrieving Category value: "
							+ categoryValue);
					break;
				}
			}
		}

		// Position to pixels: 1 gives 1600, 2 gives 1024 and 3 gives 640. Position 0 keeps the int
		// 0, the original size. INVALID_POSITION (-1, nothing selected) reuses the profile's
		// current resize.
		int photosize = photoSizeSpinner.getSelectedItemPosition();
		switch ((int) photosize) {
		case AdapterView.INVALID_POSITION:
			photosize = selectedProfiles.get(0).getResize();
			break;
		case 1:
			photosize = 1600;
			break;
		case 2:
			photosize = 1024;
			break;
		case 3:
			photosize = 640;
			break;

		}

		final EyeFiAndroid appState = ((EyeFiAndroid) getApplication());
		controlAdditionalTask = new ProfileUpdateTask();
		// The argument order must match ProfileUpdateTask's indexes: service, profile id, privacy,
		// name, description, size, tags, tag flag, description flag, category.
		controlAdditionalTask.execute(appState.getApiService()
				.getProfilesService(), profileId, privacy, name,
				profileDescription, photosize, profileTags, tagflag, descflag,
				categoryValue);

	}

	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Only the length is checked, and it must be more than 9 characters: "0123456789" (10) passes
	 * and "012345678" (9) fails. Non-digit characters are not rejected.
	 */
	public static boolean isSmsValid(String number) {
		boolean isValid = false;

		if (number.length() > 9) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Back cancels the loading task and finishes the activity through stopAsyncOnNull. It returns
	 * true, so the default back handling does not also run. Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopAsyncOnNull();
			handled = true;

		}
		if (!handled) {
			return super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	/**
	 * Used both when the device cannot be loaded and on back. cancel(true) may interrupt a running
	 * load, and it has no effect on a task that has already finished.
	 */
	public void stopAsyncOnNull(){
		getFeaturesTask.cancel(true);
		finish();
	}

	
	/**
	 * Params follow saveSettings' order. Every value except the service and profile id is sent as
	 * a string under its own key, so flags become "1" or "0" and a size becomes, for example,
	 * "1600". The list returned by updateProfile goes to onPostExecute.
	 */
	private final class ProfileUpdateTask extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {

			IProfilesService profileService = (IProfilesService) params[0];
			List<Profile> profileReturn = null;
			Map<String, String> cardDetails = new HashMap<String, String>();
			cardDetails.put("Privacy", params[2].toString());
			cardDetails.put("AlbumName", params[3].toString());
			cardDetails.put("Description", params[4].toString());
			cardDetails.put("Resize", params[5].toString());
			cardDetails.put("Tags", params[6].toString());
			cardDetails.put("AddTags", params[7].toString());
			cardDetails.put("AddDescription", params[8].toString());
			cardDetails.put("Category", params[9].toString());

			profileReturn = profileService.updateProfile((Integer) params[1],
					cardDetails);

			return profileReturn;

		}

		/**
		 * Logs the size of the returned list, dismisses updateDialog and confirms with a toast. No
		 * field or view is refreshed from the result.
		 */
		@Override
		protected void onPostExecute(Object result) {
			List<Profile> res = (List<Profile>) result;
			Log.i("profilereturnSIZE", Integer.toString(res.size()));
			updateDialog.dismiss();
			Toast.makeText(ShowSettingsActivity.this, "Changes saved",
					Toast.LENGTH_LONG).show();

		}
	}

}
