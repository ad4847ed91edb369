/*
 * Builds the application-wide state when the process starts and keeps it in static fields that
 * screens, services and threads read directly. onCreate records device facts (camera, location,
 * display density, heap limit), prepares storage, and creates AppState, the three notification
 * managers and the MediaManager. It then loads the preferences, routes upload-event callbacks to
 * the notification managers, and starts battery monitoring. The media service starts only when an
 * account or a mobi card is registered. The order matters: updatePreferences calls into the
 * notification managers, so they must exist first. The API client is created lazily, and signing
 * out replaces it.
 */
package fi.bralanor.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import fi.bralanor.android.dao.IGPSDao;
import fi.bralanor.android.dao.sql.SqlGPSDao;
import fi.bralanor.android.domain.AppState;
import fi.bralanor.android.domain.CardNotificationMgr;
import fi.bralanor.android.domain.DownsyncNotificationMgr;
import fi.bralanor.android.domain.EyeFiStorage;
import fi.bralanor.android.domain.GpsLogger;
import fi.bralanor.android.domain.ServerNotificationMgr;
import fi.bralanor.android.media.MediaManager;
import fi.bralanor.android.services.CardService;
import fi.bralanor.android.services.ConnectivityTask;
import fi.bralanor.android.services.EyeFiMediaService;
import fi.bralanor.android.utils.BatteryMonitor;
import fi.bralanor.android.utils.EyeFiAndroidConstants;
import fi.bralanor.android.utils.GpsInfo;
import fi.bralanor.android.utils.IBatteryAlerts;
import fi.bralanor.android.utils.Theme;
import fi.bralanor.api.EyeFiUserCredential;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.domain.User;
import fi.bralanor.api.json.JsonEyeFiService;
import fi.bralanor.api.services.json.JsonAuthService;
import fi.bralanor.api.services.json.JsonDeviceService;
import fi.bralanor.api.services.json.JsonEchoService;
import fi.bralanor.api.services.json.JsonGeoService;
import fi.bralanor.api.services.json.JsonPhotoService;
import fi.bralanor.api.services.json.JsonProfilesService;
import fi.bralanor.api.services.json.JsonServicesService;
import fi.bralanor.api.services.json.JsonSubscriberService;
import fi.bralanor.api.services.json.JsonUploadService;
import fi.bralanor.api.services.json.JsonUserService;
import fi.bralanor.api.util.EyeFiApiConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: holds the state shared by the screens, tasks and threads,
 * the preference flags, the API client, and routes the transfer status
 * broadcasts to the tray notifications.
 */
public class EyeFiAndroid extends Application {
	public static final String TAG = "EyeFiAndroid";

	/**
	 * Set first in onCreate. Static helpers such as enableActiveListening, allocateApiService,
	 * startMediaService and getAppTheme use it, so they can only run after the Application has
	 * been created.
	 */
	public static Context mContext;

	// shared state
	public static TransferStatus xferStatus = new TransferStatus();
	public static AppState appState;
	public static CardNotificationMgr cardNotifyMgr;
	public static ServerNotificationMgr serverNotifyMgr;
	public static DownsyncNotificationMgr downsyncNotifyMgr;
	public static MasterServerThread masterThread;
	public static MediaManager mediaMgr;
	public static CardReceiveInfo cardRcvInfo = CardReceiveInfo.getInstance();
	public static StatusMsg cardStatusMsg;
	public static StatusMsg dlStatusMsg;
	public static StatusMsg uploadStatusMsg;
	/**
	 * These three values are written by the uploader callbacks below. Finishing or interrupting an
	 * upload clears only the file name, so progress and profile id keep their last values.
	 */
	public static String currentPhoneUploadFileName;
	public static int currentPhoneUploadProgress;
	public static long currentPhoneUploadProfileId;
	public static int mRxThreadCount = 0;
	public static long savedMediaStoreDate = -1;

	/**
	 * Only logs the thread name, the message and the stack trace; it neither rethrows nor stops
	 * the process.
	 */
	public static Thread.UncaughtExceptionHandler genExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public final void uncaughtException(Thread t, Throwable e) {
			Log.e(TAG, "Uncaught exception in " + t.getName() + ": " + e.getMessage(), e);
		}
	};

	// device facts
	public static boolean hasCamera;
	public static boolean allowGpsTagging;
	/**
	 * Maximum heap size in bytes, as reported by Runtime.maxMemory() at startup.
	 */
	public static long vmSize;
	/**
	 * Display density, set in onCreate. Until then it stays 1.0, so convertDipsToPixels maps dips
	 * one to one.
	 */
	public static float SCALE = 1.0f;
	public static int galleryThumbSize = EyeFiAndroidConstants.GALLERY_IMAGE_SIZE_DEFAULT;
	public static int lruHardMapSize = EyeFiAndroidConstants.LRU_HARD_MAP_SIZE;

	// account state and preferences, loaded by updatePreferences()
	public static boolean unregistered = true;
	public static boolean x2_user;
	public static boolean mobiCardRegistered;
	public static boolean forceAllowMFA;
	public static boolean auoneAppValid;
	public static boolean auoneCheckComplete;
	public static boolean autoConnect;
	public static boolean useScreenLock;
	public static boolean fullScreenMode;
	public static boolean wimaxIsMobile;
	public static boolean gpsTagEnable;
	public static boolean geoBatterySave;
	public static int geoTimeRange;
	public static int minGpsDistance;
	/**
	 * Starts at the MediaManager constant and is then replaced by updatePreferences from the
	 * default shared preferences, not from the "eyefi" file.
	 */
	public static int filterMedia = MediaManager.FILTER_MEDIA_EYEFI_DCIM;
	private static int geoDataRetention;
	private static boolean pauseAllUploads;
	private static boolean enableWifiOnly;
	private static boolean autoCameraUploads;
	private static boolean relayedUploads;
	/**
	 * Raw transfer mode value read by getRelayedUploadFlags. It defaults to 0 when the preference
	 * is absent.
	 */
	private static int cachedTransferMode;

	// card listening
	public static boolean listenerEnabled = true;
	public static boolean activeListenerEnabled;
	public static boolean activeListening;
	public static boolean passiveListening;
	/**
	 * Cleared by resetSoftAPActiveCheck; it is not set anywhere in this class.
	 */
	public static boolean softapActiveCheck;

	private static GpsLogger gpsLogger;
	private static Theme appTheme;
	/**
	 * Changed only through the synchronized static increment methods, so updates are serialized on
	 * the class lock.
	 */
	private static int cardUploads, cardUploadFailures, downsyncs, downsyncFailures, cachedImages;

	/**
	 * Created on first use by getApiService and replaced by setCurrentUser(null). Both methods
	 * synchronize on this instance.
	 */
	private JsonEyeFiService apiService;
	private User currentUser;
	private int loginState = 1;
	private BatteryMonitor batteryMonitor;
	private EyeFiUploadEventProcessor eventProcessor;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before anything that reaches the static helpers, because they use mContext.
		mContext = this;

		PackageManager pm = getPackageManager();
		hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		allowGpsTagging = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
		SCALE = getResources().getDisplayMetrics().density;
		vmSize = Runtime.getRuntime().maxMemory();

		// Storage is prepared before AppState and the managers are built.
		new EyeFiStorage(this).initAppStorage();
		appState = new AppState(this);
		cardNotifyMgr = new CardNotificationMgr(this);
		serverNotifyMgr = new ServerNotificationMgr(this);
		downsyncNotifyMgr = new DownsyncNotificationMgr(this);
		mediaMgr = new MediaManager(this);
		// Runs only after the three notification managers exist, because it calls enableUpdates on
		// each of them. Because mediaMgr already exists, the sort order and filter are applied to
		// it before initialize() runs.
		updatePreferences(this);
		mediaMgr.initialize();

		// notificationCallbacks is an instance field initializer, so it is already set by the time
		// onCreate runs.
		eventProcessor = new EyeFiUploadEventProcessor(notificationCallbacks);
		eventProcessor.initialize(this);

		batteryMonitor = new BatteryMonitor(this, batteryAlerts);
		batteryMonitor.monitorBattery(true);

		// A signed-in account (login and device MAC both stored) or a registered mobi card is
		// enough to start the media service.
		if (!unregistered || mobiCardRegistered) {
			startMediaService();
		}
	}

	/**
	 * Battery state changes start or stop the media services and post the
	 * low battery notice through AppState.
	 */
	private final IBatteryAlerts batteryAlerts = new IBatteryAlerts() {
		@Override
		public void batteryStatusNormal(int level, boolean charging) {
			// Normal battery reports true; low and hot both report false. terminating does
			// nothing.
			appState.setBattery(true, true);
		}

		@Override
		public void batteryStatusLow(int level, boolean charging) {
			appState.setBattery(false, true);
		}

		@Override
		public void batteryStatusHot(int level, boolean charging) {
			appState.setBattery(false, true);
		}

		@Override
		public void terminating() {
		}
	};

	/**
	 * Card receive, upload and downsync status broadcasts drive the tray
	 * notifications of the three notification managers.
	 */
	private final IUploadEventCallbacks notificationCallbacks = new IUploadEventCallbacks() {
		// Receiver events go to cardNotifyMgr, uploader events to serverNotifyMgr, and downsync
		// events to downsyncNotifyMgr, one call each.
		public void onReceiverServiceStart() {
			cardNotifyMgr.startService();
		}

		public void onReceiverServiceStop() {
			cardNotifyMgr.stopService();
		}

		public void onReceiverServiceStartUpload(RxUploadInfo uploadInfo) {
			cardNotifyMgr.notifyTransactionStart(uploadInfo);
		}

		public void onReceiverServiceStartBody(RxUploadInfo uploadInfo) {
			cardNotifyMgr.notifyTransactionStartBody(uploadInfo);
		}

		public void onReceiverServiceProgressUpload(RxUploadInfo uploadInfo) {
			cardNotifyMgr.processUpdate(uploadInfo);
		}

		public void onReceiverServiceFinishUpload(RxUploadInfo uploadInfo) {
			cardNotifyMgr.notifyTransactionFinish(uploadInfo);
		}

		public void onReceiverServiceUploadSessionComplete() {
			cardNotifyMgr.notifySessionComplete();
		}

		public void onReceiverServiceError() {
			cardNotifyMgr.notifyServiceError();
		}

		public void onReceiverServiceInterruptedUpload(RxUploadInfo uploadInfo) {
			cardNotifyMgr.notifyServiceInterrupted(uploadInfo);
		}

		public void onUploaderServiceStart() {
			serverNotifyMgr.startService();
		}

		public void onUploaderServiceStop() {
			serverNotifyMgr.stopService();
		}

		public void onUploaderServiceStartUpload(RxUploadInfo uploadInfo) {
			// Besides the notification, uploader start and progress events record the current
			// phone upload so other code can read its name, percent and profile.
			setCurrentPhoneUpload(uploadInfo);
			serverNotifyMgr.notifyTransactionStart(uploadInfo);
		}

		public void onUploaderServiceProgressUpload(RxUploadInfo uploadInfo) {
			setCurrentPhoneUpload(uploadInfo);
			serverNotifyMgr.processUpdate(uploadInfo);
		}

		public void onUploaderServiceFinishUpload(RxUploadInfo uploadInfo) {
			// A null file name marks that no phone upload is in progress.
			currentPhoneUploadFileName = null;
			serverNotifyMgr.notifyTransactionFinish(uploadInfo);
		}

		public void onUploaderServiceUploadSessionComplete() {
			serverNotifyMgr.notifySessionComplete();
		}

		public void onUploaderServiceError() {
			serverNotifyMgr.notifyServiceError();
		}

		public void onUploaderServiceInterruptedUpload(RxUploadInfo uploadInfo) {
			currentPhoneUploadFileName = null;
			serverNotifyMgr.notifyServiceInterrupted(uploadInfo);
		}

		public void onDownsyncServiceStart() {
			downsyncNotifyMgr.startService();
		}

		public void onDownsyncServiceStop() {
			downsyncNotifyMgr.stopService();
		}

		public void onDownsyncServiceStartDownload(RxUploadInfo uploadInfo) {
			downsyncNotifyMgr.notifyTransactionStart(uploadInfo);
		}

		public void onDownsyncServiceProgress(RxUploadInfo uploadInfo) {
			downsyncNotifyMgr.processUpdate(uploadInfo);
		}

		public void onDownsyncServiceFinishDownload(RxUploadInfo uploadInfo) {
			downsyncNotifyMgr.notifyTransactionFinish(uploadInfo);
		}

		public void onDownsyncServiceSessionComplete() {
			downsyncNotifyMgr.notifySessionComplete();
		}

		public void onDownsyncServiceError() {
			downsyncNotifyMgr.notifyServiceError();
		}

		public void onDownsyncServiceInterrupted(RxUploadInfo uploadInfo) {
			downsyncNotifyMgr.notifyServiceInterrupted(uploadInfo);
		}

		// Queued media and card presence changes need no tray update here.
		public void onMediaQueued() {
		}

		public void onCardAvailable(int noOfAP, String apSSID) {
		}

		public void onCardGone() {
		}

		private void setCurrentPhoneUpload(RxUploadInfo uploadInfo) {
			// A null info leaves the previously recorded values untouched.
			if (uploadInfo != null) {
				currentPhoneUploadFileName = uploadInfo.getFileName();
				currentPhoneUploadProgress = uploadInfo.getPercent();
				currentPhoneUploadProfileId = uploadInfo.getProfileId();
			}
		}
	};

	/**
	 * (Re)load the flags from the "eyefi" preferences, which SettingsActivity
	 * and the sign-in screens write, apply them and tell the tasks.
	 */
	public static void updatePreferences(Context context) {
		// Mode 0 is Context.MODE_PRIVATE. This is the same "eyefi" file that allocateApiService
		// and getApiService read.
		SharedPreferences prefs = context.getSharedPreferences("eyefi", 0);

		// Counts as registered only when both the login and the device MAC address are non-empty;
		// either one missing marks the app unregistered.
		unregistered = prefs.getString("login", "").length() == 0
				|| prefs.getString(EyeFiAndroidConstants.MAC_ADDRESS_OF_ANDROID_DEVICE, "").length() == 0;
		x2_user = prefs.getBoolean(EyeFiAndroidConstants.PREF_ACCOUNT_CREATED, false);
		mobiCardRegistered = prefs.getBoolean(EyeFiAndroidConstants.PREF_MOBI_ADDED, false);

		pauseAllUploads = prefs.getBoolean(EyeFiAndroidConstants.ENABLE_PAUSE_ALL,
				EyeFiAndroidConstants.ENABLE_PAUSE_ALL_DEFAULT);
		enableWifiOnly = prefs.getBoolean(EyeFiAndroidConstants.ENABLE_WIFI_ONLY,
				EyeFiAndroidConstants.ENABLE_WIFI_ONLY_DEFAULT);
		autoCameraUploads = prefs.getBoolean(EyeFiAndroidConstants.ENABLE_AUTOMATIC_CAMERA_UPLOADS,
				EyeFiAndroidConstants.ENABLE_AUTOMATIC_CAMERA_UPLOADS_DEFAULT);
		relayedUploads = prefs.getBoolean(EyeFiAndroidConstants.ENABLE_RELAYED_DESKTOP_UPLOADS,
				EyeFiAndroidConstants.ENABLE_RELAYED_DESKTOP_UPLOADS_DEFAULT);
		cachedTransferMode = prefs.getInt(EyeFiAndroidConstants.CACHED_TRANSFER_MODE, 0);
		autoConnect = prefs.getBoolean(EyeFiAndroidConstants.AUTO_CONNECT, EyeFiAndroidConstants.AUTO_CONNECT_DEFAULT);
		useScreenLock = prefs.getBoolean(EyeFiAndroidConstants.KEEP_SCREEN_ON,
				EyeFiAndroidConstants.KEEP_SCREEN_ON_DEFAULT);
		fullScreenMode = prefs.getBoolean(EyeFiAndroidConstants.ENABLE_TRADE_SHOW_MODE,
				EyeFiAndroidConstants.ENABLE_TRADE_SHOW_MODE_DEFAULT);

		gpsTagEnable = prefs.getBoolean(EyeFiAndroidConstants.GPS_TAGGING_ENABLE,
				EyeFiAndroidConstants.GPS_TAGGING_ENABLE_DEFAULT);
		geoBatterySave = prefs.getBoolean(EyeFiAndroidConstants.GEO_BATTERY_SAVE,
				EyeFiAndroidConstants.GEO_BATTERY_SAVE_DEFAULT);
		geoTimeRange = prefs.getInt(EyeFiAndroidConstants.GEO_TIME_RANGE, EyeFiAndroidConstants.GEO_TIME_RANGE_DEFAULT);
		geoDataRetention = prefs.getInt(EyeFiAndroidConstants.GEO_DATA_RETENTION,
				EyeFiAndroidConstants.GEO_DATA_RETENTION_DEFAULT);
		minGpsDistance = prefs.getInt(EyeFiAndroidConstants.MIN_DISTANCE_CHANGE,
				EyeFiAndroidConstants.MIN_DISTANCE_CHANGE_DEFAULT);

		// One switch turns tray updates on or off for all three managers at once.
		boolean notify = prefs.getBoolean(EyeFiAndroidConstants.ENABLE_NOTIFICATIONS,
				EyeFiAndroidConstants.ENABLE_NOTIFICATIONS_DEFAULT);
		cardNotifyMgr.enableUpdates(notify);
		serverNotifyMgr.enableUpdates(notify);
		downsyncNotifyMgr.enableUpdates(notify);
		cardNotifyMgr.setConsolidate(prefs.getBoolean("consolidate_card_upload_notifications",
				EyeFiAndroidConstants.CONSOLIDATE_CARD_UPLOAD_NOTIFICATIONS_DEFAULT));

		// The media filter list preference and the sign-in screen both write the
		// default preferences.
		filterMedia = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString(
				EyeFiAndroidConstants.MEDIA_FILTERING, String.valueOf(EyeFiAndroidConstants.MEDIA_FILTERING_DEFAULT)));
		int sortOrder = Integer.parseInt(prefs.getString(EyeFiAndroidConstants.SORT_ORDER,
				String.valueOf(EyeFiAndroidConstants.SORT_ORDER_DEFAULT)));
		// Skipped only when the manager has not been built yet. During onCreate it already exists.
		if (mediaMgr != null) {
			mediaMgr.setSortOrder(sortOrder);
			mediaMgr.setFilter(filterMedia);
		}

		// Lets registered receivers pick up the values that were just reloaded.
		context.sendBroadcast(new Intent(EyeFiAndroidConstants.EYEFI_PREFERENCE_UPDATE));
	}

	public static boolean getPauseAllUploads() {
		return pauseAllUploads;
	}

	public static boolean getEnableWifiOnly() {
		return enableWifiOnly;
	}

	public static boolean getAutoCameraUploads() {
		return autoCameraUploads;
	}

	public static boolean getRelayedUploads() {
		return relayedUploads;
	}

	/**
	 * Destination flags for relaying a downsynced file of this media type (1
	 * photo, 2 video, 4 RAW): the desktop (4) when the phone's cached transfer
	 * mode delivers that type locally, else none.
	 */
	public static int getRelayedUploadFlags(int encodedMimeType) {
		// A throwaway Device is used only to evaluate the cached mode. Worked example: if
		// determineTransferMode returns 3, then 3 & 2 is 2 and the result is 4; if it returns 1,
		// then 1 & 2 is 0 and the result is 0.
		Device phone = new Device();
		phone.setMode(cachedTransferMode);
		return (phone.determineTransferMode(encodedMimeType) & 2) != 0 ? 4 : 0;
	}

	public static boolean getGpsEnable() {
		// Requires both the location hardware feature found in onCreate and the user's tagging
		// preference.
		return allowGpsTagging && gpsTagEnable;
	}

	public static GpsLogger getGpsLogger() {
		return gpsLogger;
	}

	public static void setGpsLogger(GpsLogger logger) {
		gpsLogger = logger;
	}

	/**
	 * The phone's logged position closest to the given time, or null when GPS
	 * logging is off or no fix lies within the time range.
	 */
	public GpsInfo getGpsTagging(long timeMillis) {
		// Reads the static into a local once, so a concurrent setGpsLogger(null) between the null
		// check and the call cannot cause a NullPointerException. geoTimeRange is passed as both
		// range arguments.
		GpsLogger logger = gpsLogger;
		return logger == null ? null : logger.getClosestLocation(timeMillis, geoTimeRange, geoTimeRange);
	}

	public static MasterServerThread getMasterThread() {
		return masterThread;
	}

	public static void setMasterThread(MasterServerThread thread) {
		masterThread = thread;
	}

	public static MediaManager getMediaManager() {
		return mediaMgr;
	}

	/**
	 * The viewer pages through the same gallery list as the main screen.
	 */
	public static MediaManager getViewMediaManager() {
		return mediaMgr;
	}

	/**
	 * Tells CardService to start or stop connecting to a card in range.
	 */
	public static void enableActiveListening(boolean enable) {
		mContext.sendBroadcast(new Intent(enable ? EyeFiAndroidConstants.EYEFI_START_ACTIVE_LISTENING
				: EyeFiAndroidConstants.EYEFI_STOP_ACTIVE_LISTENING));
	}

	public static void resetSoftAPActiveCheck() {
		softapActiveCheck = false;
	}

	/**
	 * Switch receiving from cards on or off.
	 */
	public void toggleListener() {
		// When no master thread is set, only the flag changes. A thread set later through
		// setMasterThread is not told about it here.
		listenerEnabled = !listenerEnabled;
		if (masterThread != null) {
			masterThread.setListening(listenerEnabled);
		}
		Log.i(TAG, "Listener " + (listenerEnabled ? "enabled" : "disabled"));
	}

	/**
	 * A new API client. The server is the "api_url" setting: the "eyefi"
	 * preference of that name, else the JVM system property of that name, else
	 * the client's default.
	 */
	public static JsonEyeFiService allocateApiService() {
		// Each call builds a new client with its own set of ten JSON service implementations;
		// nothing is shared with earlier clients.
		JsonEyeFiService service = new JsonEyeFiService(new JsonAuthService(), new JsonDeviceService(),
				new JsonProfilesService(), new JsonUploadService(), new JsonPhotoService(),
				new JsonServicesService(), new JsonGeoService(), new JsonEchoService(), new JsonUserService(),
				new JsonSubscriberService());
		Map<String, String> options = new HashMap<String, String>();
		String apiUrl = mContext.getSharedPreferences("eyefi", 0).getString(EyeFiApiConstants.EYEFI_API_URL,
				System.getProperty(EyeFiApiConstants.EYEFI_API_URL));
		if (apiUrl != null) {
			options.put(EyeFiApiConstants.EYEFI_API_URL, apiUrl);
		}
		// When no URL was found, the options map is empty.
		service.initialize(options);
		return service;
	}

	/**
	 * The application's API client, signed in with the stored account when
	 * there is one.
	 */
	public synchronized JsonEyeFiService getApiService() {
		// Synchronized, so concurrent first callers share one client instead of each building its
		// own.
		if (apiService == null) {
			apiService = allocateApiService();
			SharedPreferences prefs = getSharedPreferences("eyefi", 0);
			String login = prefs.getString("login", "");
			String password = prefs.getString("password", "");
			// The stored account is added only when both login and password are non-empty.
			if (login.length() > 0 && password.length() > 0) {
				apiService.addCredential(new EyeFiUserCredential(login, password), true);
			}
		}
		return apiService;
	}

	public User getCurrentUser() {
		return currentUser;
	}

	/**
	 * A signed-in user becomes the client's credential; null signs the client
	 * out.
	 */
	public synchronized void setCurrentUser(User user, String password) {
		currentUser = user;
		if (user == null) {
			// Signing out swaps in a fresh client built directly by allocateApiService, so the
			// stored login is not re-added the way getApiService would add it.
			apiService = allocateApiService();
		} else {
			// The credential carries the server's auth token from the signed-in user, not just the
			// password.
			EyeFiUserCredential credential = new EyeFiUserCredential(user.getLogin(), password);
			credential.setAuthToken(user.getAuthToken());
			// If no client exists yet, getApiService first builds one with the stored credential,
			// and this credential is then added to it as well.
			getApiService().addCredential(credential, true);
		}
	}

	public int getLoginState() {
		return loginState;
	}

	public void setLoginState(int state) {
		loginState = state;
	}

	/**
	 * True when the server answered the last connectivity check; otherwise a
	 * new check is requested.
	 */
	public static boolean isApiCallViable() {
		boolean viable = ConnectivityTask.isServerAccessible();
		if (!viable) {
			ConnectivityTask.requestConnectivityCheck(mContext);
		}
		return viable;
	}

	public static String determineUserAgentHeader() {
		PackageInfo pi = getPackageInfo(mContext);
		// The version code is 0 when package info can't be read. Example: version code 42 on SDK
		// 19 gives "Eye-Fi Android/42/19/" followed by the device model.
		return "Eye-Fi Android/" + (pi != null ? pi.versionCode : 0) + "/" + Build.VERSION.SDK_INT + "/" + Build.MODEL;
	}

	public static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Returns null when the package manager cannot find this app's own package name.
			return null;
		}
	}

	/** A running service is left as it is: a second start would initialize its tasks again. */
	public static void startMediaService() {
		if (!EyeFiMediaService.isMediaServiceStarted()) {
			mContext.startService(new Intent(mContext, EyeFiMediaService.class));
		}
	}

	public static boolean isServiceRunning(String className) {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Checks every running service reported by the system (the limit is Integer.MAX_VALUE)
		// against a fully qualified class name.
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSdcardMounted() {
		return CardService.isSdCardMounted();
	}

	/**
	 * Share of the free space that is kept free.
	 */
	public static long minSpacePercentage() {
		return EyeFiAndroidConstants.MIN_SPACE_PERCENTAGE_DEFAULT;
	}

	public static void deleteFile(File file) {
		// A null or missing file is silently ignored. A failed delete is only logged, never
		// thrown.
		if (file != null && file.exists() && !file.delete()) {
			Log.e(TAG, "Could not delete " + file.getAbsolutePath());
		}
	}

	/**
	 * Periodic cleanup: drops logged GPS fixes older than the retention time.
	 */
	public void doHousekeeping() {
		IGPSDao dao = new SqlGPSDao();
		dao.initialize(this);
		// The retention value is subtracted directly from the current time in milliseconds. For
		// example, a retention of 3,600,000 drops fixes older than one hour. A DAO is opened and
		// closed on every call.
		dao.truncateDate(System.currentTimeMillis() - geoDataRetention);
		dao.close();
	}

	public static synchronized void incrementCardUploadCount(boolean success) {
		if (success) {
			cardUploads++;
		} else {
			cardUploadFailures++;
		}
	}

	public static synchronized void incrementDownsyncCount(boolean success) {
		if (success) {
			downsyncs++;
		} else {
			downsyncFailures++;
		}
	}

	public static synchronized void incrementCachedImageCount() {
		cachedImages++;
	}

	public static int convertDipsToPixels(int dips) {
		// Adding 0.5 before truncating rounds positive results to the nearest pixel. For example,
		// 3 dips at SCALE 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
		return (int) (dips * SCALE + 0.5f);
	}

	public static synchronized Theme getAppTheme() {
		// Built once, under the class lock, from mContext, and then shared.
		if (appTheme == null) {
			appTheme = new Theme();
			appTheme.initialize(mContext);
		}
		return appTheme;
	}
}
