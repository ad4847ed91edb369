/*
 * Collects the app's shared constants in one class: error and status codes, intent action and
 * extra names, preference keys with their defaults, timing values in milliseconds, storage path
 * fragments, notification ID blocks and analytics labels. There is no behavior here, and other
 * code reads these fields directly. Every field except the two CONFLICT_APP_CHECKED flags is a
 * static final constant expression. Java therefore copies those values into each class that uses
 * them, and a changed value takes effect only after those classes are recompiled. The two flags
 * are the only mutable fields and act as process-wide state.
 */
package fi.bralanor.android.utils;

/**
 * Has no methods; every member is a static field, so callers refer to them through the class name.
 */
public class EyeFiAndroidConstants {

    /**
     * All error codes here are negative, which keeps them apart from the positive service error
     * codes 901–906 below; they run from -101 to -110, with no name for -105, plus -199 for
     * unknown.
     */
    public static final int EYEFI_ERROR_OUTOFMEM = -101;
    public static final int EYEFI_ERROR_PARAMETER = -102;
    public static final int EYEFI_ERROR_INSUFFICIENT_STORAGE = -103;
    public static final int EYEFI_ERROR_INTERRUPTED = -104;
    public static final int EYEFI_ERROR_DOWNSYNC_MARK = -106;
    public static final int EYEFI_ERROR_VALIDATION = -107;
    public static final int EYEFI_ERROR_FILE_NOT_FOUND = -108;
    public static final int EYEFI_ERROR_IO_ERROR = -109;
    public static final int EYEFI_ERROR_APP = -110;
    public static final int EYEFI_ERROR_UNKNOWN = -199;

    /**
     * EYEFI_USER_STOP sits at -198, next to EYEFI_ERROR_UNKNOWN (-199) in the same negative range,
     * so a check that treats every negative value as an error also catches a user stop.
     */
    public static final int EYEFI_USER_STOP = -198;

    /**
     * Service error codes are listed in descending order from 906 to 901, and each named service
     * has its own value.
     */
    public static final int APP_SERVICE_ERROR = 906;
    public static final int MEDIA_SERVICE_ERROR = 905;
    public static final int UPLOAD_SERVICE_ERROR = 904;
    public static final int CARD_SERVICE_ERROR = 903;
    public static final int DOWNSYNC_SERVICE_ERROR = 902;
    public static final int BASIC_SERVICE_ERROR = 901;

	/**
	 * Intervals are built by multiplying seconds by 1000: 8 * 1000 gives 8,000 ms, NORMAL gives
	 * 14,000 and SLOW gives 60,000.
	 */
	public final static int FAST_SCAN_INTERVAL = 8 * 1000;
	public final static int NORMAL_SCAN_INTERVAL = 14 * 1000;
	public final static int SLOW_SCAN_INTERVAL = 60 * 1000;
	/**
	 * With NOOF_FAST_SCANS at 10, ten scans spaced FAST_SCAN_INTERVAL apart cover 80,000 ms.
	 */
	public static final int NOOF_FAST_SCANS = 10;
	/**
	 * Action, extra and preference names of this form carry the app's package prefix, which keeps
	 * them distinct from keys without it.
	 */
	public static final String NOOF_APS = "fi.bralanor.android.noofAPs";
	public static final String EYEFI_CONNECTED = "fi.bralanor.android.EYEFI_CONNECTED";
	/**
	 * EYEFI_MEDIA_SERVICE, EYEFI_UPLOADER_SERVICE and EYEFI_CARD_SERVICE hold fully qualified
	 * class names as plain strings, so renaming or moving those service classes means updating
	 * these strings by hand; the compiler does not check them.
	 */
	public static final String EYEFI_MEDIA_SERVICE = "fi.bralanor.android.services.EyeFiMediaService";
	public static final String EYEFI_INITIATE_UPLOAD_SESSION = "fi.bralanor.android.EYEFI_INITIATE_UPLOAD_SESSION";
    public static final String EYEFI_PAIRED_DEVICE = "fi.bralanor.android.EYEFI_PAIRED_DEVICE";
	public static final String EYEFI_PAIRED_DEVICE_MAC = "fi.bralanor.android.EYEFI_PAIRED_DEVICE_MAC";
    /**
     * Profile IDs are negative, from -2 to -5; EYEFI_DESKTOP_PROFILE_ID shares -2 with
     * EYEFI_FILE_STATUS_NOT_FOUND, so the two cannot be told apart if compared against the same
     * value.
     */
    public static final int EYEFI_DESKTOP_PROFILE_ID = -2;
    public static final String EYEFI_DESKTOP_PROFILE_DEFAULT_CHECKED = "fi.bralanor.android.EYEFI_DESKTOP_PROFILE_DEFAULT_CHECKED";
    public static final int EYEFI_VIEW_PROFILE_ID = -3;
    public static final int EYEFI_DEVICE_INITIATED_PROFILE_ID = -4;
    public static final int EYEFI_DEVICE_INITIATED_REV_GEO = -5;
    public static final String EYEFI_VIEW_PROFILE_DEFAULT_CHECKED = "fi.bralanor.android.EYEFI_VIEW_PROFILE_DEFAULT_CHECKED";
    public static final int EYEFI_FILE_STATUS_NOT_FOUND = -2;
	public static final String EYEFI_UNPAIRED_DEVICE = "fi.bralanor.android.EYEFI_UNPAIRED_DEVICE";
	public static final String CACHED_UPLOAD_KEY = "fi.bralanor.android.cached_upload_key";
	public static final String CACHED_DESKTOP_ID = "fi.bralanor.android.cached_desktop_id";
	public static final String CACHED_TRANSFER_MODE = "fi.bralanor.android.cached_transfer_mode";
	public static final String AP_SSID = "fi.bralanor.android.ap_ssid";
    public static final String EYEFI_CONNECT_TYPE = "fi.bralanor.android.EYEFI_CONNECT_TYPE";
    public static final String DEVICE_IDENTIFIER = "fi.bralanor.android.DEVICE";
	public static final String EYEFI_UPLOADER_SERVICE = "fi.bralanor.android.services.UploaderService";
    public static final String EYEFI_CARD_SERVICE = "fi.bralanor.android.services.CardService";
    public static final String EYEFI_DIRECT_MODE = "fi.bralanor.android.eyefiDirectMode";
    public static final String EYEFI_CARD_AVAILABLE = "fi.bralanor.android.services.eyefiCardAvailable";
    public static final String EYEFI_CARD_GONE = "fi.bralanor.android.services.eyefiCardGone";
    public static final String EYEFI_CARD_CONNECTED = "fi.bralanor.android.services.eyefiCardConnected";
    public static final String EYEFI_CARD_DISCONNECTED = "fi.bralanor.android.services.eyefiCardDisconnected";
    public static final String ENABLE_FIRMWARE_DOWNLOAD = "fi.bralanor.android.events.ENABLE_FIRMWARE_DOWNLOAD";
	/**
	 * Preference keys here are paired by name with a _DEFAULT constant of the matching type,
	 * boolean for these switches.
	 */
	public static final boolean ENABLE_FIRMWARE_DOWNLOAD_DEFAULT = true;
	public static final String ENABLE_WIFI_ONLY = "fi.bralanor.android.ENABLE_WIFI_ONLY";
	public static final boolean ENABLE_WIFI_ONLY_DEFAULT = false;
	public static final String AUTO_CONNECT = "fi.bralanor.android.AUTO_CONNECT";
	public static final boolean AUTO_CONNECT_DEFAULT = true;
	public static final String ENABLE_TRACKING = "fi.bralanor.android.ENABLE_TRACKING";
	public static final boolean ENABLE_TRACKING_DEFAULT = true;
	public static final String KEEP_SCREEN_ON = "fi.bralanor.android.KEEP_SCREEN_ON";
	public static final boolean KEEP_SCREEN_ON_DEFAULT = false;
    public static final String ENABLE_MEDIA_FILTERING = "fi.bralanor.android.ENABLE_MEDIA_FILTERING";
    public static final boolean ENABLE_MEDIA_FILTERING_DEFAULT = true;
    public static final String ENABLE_NOTIFICATIONS = "fi.bralanor.android.events.ENABLE_NOTIFICATIONS";
    public static final boolean ENABLE_NOTIFICATIONS_DEFAULT = true;
    public static final String ENABLE_PAUSE_ALL = "fi.bralanor.android.ENABLE_PAUSE_ALL";
    public static final boolean ENABLE_PAUSE_ALL_DEFAULT = false;
    public static final String DOWNSYNC_SERVICE_STATUS = "fi.bralanor.android.DOWNSYNC_SERVICE_STATUS";
    public static final String RECEIVER_SERVICE_STATUS = "fi.bralanor.android.RECEIVER_SERVICE_STATUS";
    public static final String UPLOADER_SERVICE_STATUS = "fi.bralanor.android.UPLOADER_SERVICE_STATUS";
    public static final String FORCE_API_CALL = "fi.bralanor.android.FORCE_API_CALL";
	/**
	 * START_UPLOAD and START_TRANSACTION are both 2, and later message codes collide the same way
	 * (3, 4, 5, 6 and 8 each appear twice), so a single switch cannot distinguish such pairs by
	 * value alone.
	 */
	public static final int START_UPLOAD = 2;
	public static final int START_TRANSACTION = 2;
	public static final int SESSION_COMPLETE = 5;
	public static final int UPLOADS_COMPLETE = 6;
	public static final int UPLOAD_RETRIES = 2;
	public static final int PING_RETRY_ATTEMPTS = 5;
	/**
	 * 262144 is 256 × 1024 and WIFI_CHUNK_SIZE 524288 is 512 × 1024, so the Wi-Fi chunk is exactly
	 * twice this one.
	 */
	public static final int THREEG_CHUNK_SIZE = 262144;
	public static final int WIFI_CHUNK_SIZE = 524288;
	public static final String EYEFI_ECHO_URL = "http://api.vendor.example/api/rest/manager/1.2/?method=test.echo";
    public static final String EYEFI_MEDIA_PERIODIC_EVENT = "fi.bralanor.android.events.EyeFiMediaPeriodicEvent";
    public static final String EYEFI_MEDIA_START_SERVICES = "fi.bralanor.android.events.EyeFiMediaStartServices";
    public static final String EYEFI_MEDIA_STOP_SERVICES = "fi.bralanor.android.events.EyeFiMediaStopServices";
    public static final String EYEFI_SERVER_STATUS = "fi.bralanor.android.events.EyeFiServerStatus";
    public static final String EYEFI_CONNECTIVITY_CHECK = "fi.bralanor.android.events.EyeFiMediaConnectivityCheck";
    public static final String EYEFI_MEDIA_SERVICE_STARTED = "fi.bralanor.android.events.EyeFiMediaServiceStarted";
    public static final String EYEFI_MEDIA_SERVICE_STOPPED = "fi.bralanor.android.events.EyeFiMediaServiceStopped";
    public static final String EYEFI_START_ACTIVE_LISTENING = "fi.bralanor.android.events.EyeFiStartActiveListening";
    public static final String EYEFI_STOP_ACTIVE_LISTENING = "fi.bralanor.android.events.EyeFiStopActiveListening";
    public static final String EYEFI_NOTIFY_ACTIVE_STOPPED = "fi.bralanor.android.events.EyeFiNotifyActiveStopped";
    public static final String EYEFI_CHECK_FOR_SOFTAP = "fi.bralanor.android.events.EyeFiCheckForSoftAP";
    public static final String EYEFI_CONNECT_SOFTAP = "fi.bralanor.android.events.EyeFiConnectSoftAP";
    public static final String EYEFI_DETECT_AUTOMATIC_UPLOADS = "fi.bralanor.android.events.EyeFiDetectAutomaticUploads";
    public static final String EYEFI_STOP_UPLOADER  = "fi.bralanor.android.events.EyeFiStopUploading";
    public static final String EYEFI_STOP_DOWNSYNC  = "fi.bralanor.android.events.EyeFiStopDownsync";
    public static final String EYEFI_PREFERENCE_UPDATE = "fi.bralanor.android.events.EyeFiPreferenceUpdate";
    public static final String EYEFI_MEDIA_DESCRIPTION = "Effortlessly uploaded by Eye-Fi";
	/**
	 * Declared as char, so this holds code unit 5, not the digit character '5'; in arithmetic it
	 * widens to the int 5.
	 */
	public static final char MIN_SPACE_PERCENTAGE_DEFAULT = 5;
	/**
	 * 3 * 24 * 60 * 60 * 1000 is computed in int arithmetic and gives 259,200,000, well under
	 * Integer.MAX_VALUE; DATA_RETENTION_MAX, GEO_MODE_3_DATA_RETENTION and GEO_MODE_3_TIME_RANGE
	 * have the same value.
	 */
	public static final int TIME_RANGE_MAX = 3 * 24 * 60 * 60 * 1000;
	public static final int DATA_RETENTION_MAX = 3 * 24 * 60 * 60 * 1000;
	public static final String SHARE_INFO_SET_NAME_DEFAULT = "%Y-%m-%d";
	public static final String SHARE_INFO_TAGS_DEFAULT = "Eye-Fi";
    /**
     * Sync statuses are not declared in numeric order: pending is 1, upsynced 2, downsynced 3.
     */
    public static final int SYNC_STATUS_UPSYNCED = 2;
    public static final int SYNC_STATUS_DOWNSYNCED = 3;
    public static final int SYNC_STATUS_UPSYNC_PENDING = 1;

	public static final String NAVIGATE_TO_THIS_MAC_IN_MOBILE_CENTER = "fi.bralanor.android.NAVIGATE_TO_THIS_MAC_IN_MOBILE_CENTER";
	public static final int LISTENER_THREAD_PRIORITY = 1;
	public static final int DOWNSYNC_THREAD_PRIORITY = 1;
	public static final int UPLOADER_THREAD_PRIORITY = 1;
	public static final int IMAGELOADER_THREAD_PRIORITY = 2;
	public static final int VIEWSYNC_THREAD_PRIORITY = 1;
    public static final int AUTODETECT_THREAD_PRIORITY = 1;
    public static final int LRU_HARD_MAP_SIZE = 100;
    public static final boolean CONSOLIDATE_CARD_UPLOAD_NOTIFICATIONS_DEFAULT = true;

    public static final int MIN_PASSWORD_LENGTH = 6;
    
    /**
     * These two flags are the only non-final fields, so any code in the process can set them; they
     * start as false each time the class is loaded and hold nothing across a new process.
     */
    public static boolean CONFLICT_APP_CHECKED = false;
    public static boolean CONFLICT_APP_CHECKED_IF_UNISTALLED = false;

    public static final String SORT_ORDER = "SortOrder";
	public static final int SORT_ORDER_DATE_ADDED = 1;
	public static final int SORT_ORDER_DATE_TAKEN = 2;
	/**
	 * SORT_ORDER_DEFAULT refers to SORT_ORDER_DATE_ADDED, so it is 1 and follows that constant if
	 * it changes.
	 */
	public static final int SORT_ORDER_DEFAULT = SORT_ORDER_DATE_ADDED;

    // ALERT IDs
    public static final int BATTERY_LOW_ALERT_ID = 800;

    // EVENTLOG_ IDs
    public static final int MEDIA_CARD_STATUS = 801;

	// Status Bar Notification ID start
	public static final int STATUS_NOTIFICATION_SOFTAP_INRANGE_ID = 103;
	/**
	 * Notification IDs are grouped in blocks: card upload IDs start at 200 with a count of 99, and
	 * even 200 + 99 = 299 stays below STATUS_NOTIFICATION_SERVER_UPLOAD_ID (500) and
	 * STATUS_NOTIFICATION_DOWNSYNC_ID (600).
	 */
	public static final int STATUS_NOTIFICATION_RANGE = 100;
	public static final int STATUS_NOTIFICATION_CARD_UPLOAD_START_ID = 200;
    public static final int STATUS_NOTIFICATION_CARD_UPLOAD_ID_COUNT = 99;
    public static final int STATUS_NOTIFICATION_SERVER_UPLOAD_ID = 500;
    public static final int STATUS_NOTIFICATION_DOWNSYNC_ID = 600;

    public static final String NO_RETURN = "noreturn";

    public static final String RETURN_INTENT = "fi.bralanor.android.RETURN_INTENT";

    /**
     * The %s is a java.util.Formatter placeholder, so String.format(EYEFI_SSID_PREFIX, x) yields
     * "Eye-Fi Card " followed by x.
     */
    public static final String EYEFI_SSID_PREFIX = "Eye-Fi Card %s";
    /**
     * The OUI is written with hyphens, so a MAC string that uses colons needs its separators
     * changed before a plain string comparison against this prefix can match.
     */
    public static final String EYEFI_MAC_OUI = "00-18-56";
    public static final String MEDIA_FILTERING = "MediaFilter";
    public static final int MEDIA_FILTERING_DEFAULT = 1;
    public static final int DEFAULT_CATEGORY_LIST = 1;
    public static final String ALLOW_INTERNAL_STORAGE = "allow_internal_storage";

    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
    public static final String MOBI_APP_PACKAGE_NAME = "com.eyefi.android.mobi";

    public static final String GA_ACCOUNT = "YOUR_GA_ACCOUNT_ID";

    public static final String GA_VIEW_IMAGE_PAGE = "/viewImage";
    public static final String GA_EVENT_VIEWIMAGE_CAT = "viewImage";
    public static final String GA_EVENT_SETTINGS = "settings";
    public static final String GA_EVENT_PLAY = "play";
    public static final String GA_EVENT_EXIFINFO = "exifInfo";
    public static final String GA_EVENT_ZOOM = "zoom";
    public static final String GA_EVENT_ROTATE = "rotate";
    public static final String GA_EVENT_MAP = "map";

    public static final String GA_SETTINGS_PAGE = "/settings";
    public static final String GA_EVENT_SETTINGS_CAT = "settingsCat";

    public static final String GA_EVENT_SYSTEM_CAT = "system";
    public static final String GA_EVENT_OUTOFMEM = "oom";
    public static final String GA_EVENT_SIGNOUT = "signout";
    public static final String GA_EVENT_PAUSEALL = "pauseAllUploads";


    public static final String GA_HELP_PAGE = "/help";
    public static final String GA_HELP_ACTION = "Help";
    public static final String GA_PAIR_DEVICE_PAGE = "/pairDevice";
    public static final String GA_PAIR_DEVICE_ACTION = "PairDevice";
    public static final String GA_SHARE_ONLINE_PAGE = "/shareOnline";
    public static final String GA_SHARE_ONLINE_ACTION = "ShareOnline";
    public static final String GA_UNPAIR_DEVICE_ACTION = "UnPairDevice";

    public static final String GA_CLICKS = "Clicks";

    public static final String GA_CLICK_LABEL = "clicked";

    public static final String DISABLE_SHOW_TIPS = "showTips";
    public static final String DEV_LIST_CACHE = "devListCache";
    public static final String LAUNCH_COUNT = "launch_count";
    public static final String WIFI_WATCHDOG_CHECKED = "wifiWatchdogChecked_1";
    public static final String NEW_APP_NO_THANKS = "new_app_no_thanks";
    public static final String UPLOAD_COUNT = "upload_count";
    public static final String KDDI_EULA_ACCEPTED = "kddiEula";

    public static final String KDDI_TERMS_ACCEPTED = "kddiTerms";
    /**
     * KDDI_ACCT_CREATED and PREF_ACCOUNT_CREATED are both "accountCreated", so they name the same
     * preference key, and writing through either changes what the other reads.
     */
    public static final String KDDI_ACCT_CREATED = "accountCreated";

    /**
     * 15 * 1000 gives 15,000 ms.
     */
    public static final int GPS_FIRST_UPDATE_TIME_THRESHOLD = 15 * 1000;

    public static final String HELPER_IP_ADDRESS_HINT = "helperIpAddressHint";
    public static final String MOBILE_FIRST_ACTIVATION = "mobileFirstActivation";
    public static final String MAC_ADDRESS_OF_ANDROID_DEVICE = "storedMac";

    public static final String STATUS_CODE_ID = "fi.bralanor.android.STATUS_CODE_ID";

    public static final int STARTING_SERVICE = 0;
    public static final int STOPPING_SERVICE = 1;
    public static final String UPLOAD_INFO_ID = "fi.bralanor.android.UPLOAD_INFO_ID";
    public static final int TRANSACTION_PROGRESS = 3;
    public static final int TRANSACTION_ERROR = 6;
    public static final int UPLOAD_PROGRESS = 4;
    public static final String LOW_DISK_SPACE = "fi.bralanor.android.LOW_DISK_SPACE";
    public static final int FINISHED_UPLOAD = 5;
    public static final int FINISHED_TRANSACTION = 4;
    public static final int START_BODY = 3;
    public static final int UPLOAD_ERROR = 7;
    public static final String FILE_CACHE_GENERATED = "fileCacheCompleted";

    public static final int GALLERY_IMAGE_SIZE_LARGE = 120;
    public static final int GALLERY_IMAGE_SIZE_MEDIUM = 100;
    public static final int GALLERY_IMAGE_SIZE_NORMAL = 70;
    /**
     * The default points at GALLERY_IMAGE_SIZE_NORMAL, 70; the three sizes are 70, 100 and 120.
     */
    public static final int GALLERY_IMAGE_SIZE_DEFAULT = GALLERY_IMAGE_SIZE_NORMAL;
    public static final int GALLERY_IMAGE_SIZE_BUMP = 24;

    public static final int PING_THREAD_PRIORITY = 4;
    public static final int UPLOAD_INTERRUPTED = 8;
    public static final String PREF_ACCOUNT_CREATED  = "accountCreated";
    public static final String RECOVER_PASSWORD_INITIAL_VALUE  = "fi.bralanor.android.RECOVER_PASSWORD_INITIAL_VALUE";

    public static final int DEFAULT_THUMB_QUALITY = 70;
    /**
     * The trailing l makes 1000l a long, so the whole product is computed in long: 30 * 24 * 3600
     * * 1000 = 2,592,000,000, which exceeds Integer.MAX_VALUE (2,147,483,647) and would wrap to a
     * negative number in int arithmetic.
     */
    public static final long CARD_UPLOAD_MAX_TRACKING = 30 * 24 * 3600 * 1000l; //30 days
    public static final int SESSION_START = 8;
    public static final String VIEW_HISTORY =  "viewHistory";
    public static final int VIEW_HISTORY_DEFAULT = 30;
    public static final String PREF_MOBI_ADDED = "mobiDeviceAdded";
    public static final long MAX_ACCUMULATED_TEMP_SIZE = -1073741824L;
    public static final String EYEFI_BASE_MEDIA_PATH = "receivedMediaPath";
    public static final String MOBI_REPORTED = "mobi_reported";
    public static final String INSTALL_DATE = "installDate";
    public static final String DO_NOT_AGAIN = "dontshowagain";
    public static final String DO_NOT_AGAIN_SURVEY = "dontsurveyagain";
    public static final String DEFER_TO_2ND_SURVEY = "deferto2ndsurvey";
    public static final String MFA_CODE = "mfa_code";
    public static final String DATE_FIRST_LAUNCH = "date_firstLaunch";

    public static final String ENABLE_AUTOMATIC_CAMERA_UPLOADS = "enable_automatic_camera_uploads";
    public static final boolean ENABLE_AUTOMATIC_CAMERA_UPLOADS_DEFAULT = true;

    public static final String ENABLE_RELAYED_DESKTOP_UPLOADS = "enabled_relayed_desktop_uploads";
    public static final boolean ENABLE_RELAYED_DESKTOP_UPLOADS_DEFAULT = true;

    /**
     * MEDIA_DIR has only a leading slash, while the subdirectory names below carry slashes on both
     * sides, so base + EYEFI_STORAGE_SPOOL_DIR + name already gives base/spool/name without extra
     * separators.
     */
    public static final String EYEFI_STORAGE_MEDIA_DIR = "/Eye-Fi";
    /**
     * The images, raw and video directories all alias EYEFI_STORAGE_MEDIA_DIR, so every media type
     * resolves to the same /Eye-Fi directory.
     */
    public static final String EYEFI_STORAGE_MEDIA_IMAGES_DIR = EYEFI_STORAGE_MEDIA_DIR;
    public static final String EXTERNAL_FILE_PATH = "/Android/data/fi.bralanor.android/files";
    public static final String EYEFI_STORAGE_MEDIA_RAW_DIR = EYEFI_STORAGE_MEDIA_DIR;
    public static final String EYEFI_STORAGE_MEDIA_VIDEO_DIR = EYEFI_STORAGE_MEDIA_DIR;
    public static final String EYEFI_STORAGE_MEDIA_TEMP_DIR = "/.temp/";
    public static final String EYEFI_STORAGE_SPOOL_DIR = "/spool/";
    public static final String EYEFI_STORAGE_EVENTLOG_DIR = "/elogs/";
    public static final String EYEFI_STORAGE_MEDIA_VIEWCACHE_DIR = "/.vcache/";
    public static final String EYEFI_STORAGE_MEDIA_ICACHE_DIR = "/.icache/";
    public static final String EYEFI_STORAGE_TEMP_DIR = "/temp/";

    public static final String EYEFI_STORAGE_MEDIA_GEN_DIR = "/.gen/";
    public static final String MIN_DISTANCE_CHANGE = "minDistanceChange";
    public static final int MIN_DISTANCE_CHANGE_DEFAULT = 20;
    public static final String GEO_MODE = "geoMode";
    public static final String GEO_TIME_RANGE = "geoTimeRange";
    public static final String FIRMWARE_FOLDER = "firmware";
    public static final String FIRMWARE_DOWNLOAD_TIME = "firm_down_time";
    public static final boolean GPS_TAGGING_ENABLE_DEFAULT = false;
    public static final String GPS_TAGGING_ENABLE = "gpsTagEnable";

    public static final String GEO_DATA_RETENTION = "geoDataRetention";
    /**
     * 604800000 equals 7 * 24 * 60 * 60 * 1000, seven days in ms.
     */
    public static final int GEO_DATA_RETENTION_DEFAULT = 604800000;

    /**
     * Geo modes are stored as strings ("1" and "4") while the per-mode values below are ints named
     * by mode number; modes 2 and 3 have no string constant here.
     */
    public static final String GEO_MODE_DEFAULT = "1";
    public static final String GEO_MODE_CUSTOM = "4";

    /**
     * 3600000 is 60 * 60 * 1000, one hour, the same as GEO_MODE_1_DATA_RETENTION and
     * GEO_MODE_2_TIME_RANGE.
     */
    public static final int GEO_TIME_RANGE_DEFAULT = 3600000;
    public static final String GEO_BATTERY_SAVE = "geoBatterySave";
    public static final boolean GEO_BATTERY_SAVE_DEFAULT = true;
    public static final String GPS_FREQUENCY = "gpsFrequency";
    public static final int GPS_FREQUENCY_DEFAULT = 60000;

    /**
     * With battery saving on the frequency is 15 * 60 * 1000 = 900,000 ms, and off it is 3 * 60 *
     * 1000 = 180,000 ms; GPS_FREQUENCY_DEFAULT is 60,000.
     */
    public static final int GPS_FREQ_BATSAVE_ON = 15 * 60 * 1000;
    public static final int GPS_FREQ_BATSAVE_OFF = 3 * 60 * 1000;

    public static final String SHARE_INFO_DESC = "shareInfoDescription";
    public static final String SHARE_INFO_TAGS = "shareInfoTags";
    public static final String SHARE_INFO_SET_NAME = "shareInfoSetName";
    public static final String SHARE_INFO_PHOTO_SIZE = "shareInfoPhotoSize";

    public static final int GEO_MODE_1_DATA_RETENTION = 1*60*60*1000;
    /**
     * 0.5 makes this a double expression, so the (int) cast is required; the result is 1,800,000
     * ms.
     */
    public static final int GEO_MODE_1_TIME_RANGE = (int)(0.5*60*60*1000);

    /**
     * 2 * 24 * 60 * 60 * 1000 = 172,800,000 still fits in int; int products of this kind stay
     * below Integer.MAX_VALUE only up to about 24.8 days, which is why the 30-day value above
     * needs long.
     */
    public static final int GEO_MODE_2_DATA_RETENTION = 2*24*60*60*1000;
    public static final int GEO_MODE_2_TIME_RANGE = 1*60*60*1000;

    public static final int GEO_MODE_3_DATA_RETENTION = 3*24*60*60*1000;
    public static final int GEO_MODE_3_TIME_RANGE = 3*24*60*60*1000;

    public static final String ENABLE_VISUALIZATION = "enable_visualization";
    public static final boolean ENABLE_VISUALIZATION_DEFAULT = true;

    public static final String ENABLE_TRADE_SHOW_MODE = "enable_trade_show_mode";
    public static final boolean ENABLE_TRADE_SHOW_MODE_DEFAULT = false;

    public static final String SCALE_ZOOM = "scale_zoom";
    public static final String BATTERY_MIN_LEVEL = "battery_min_level";
    public static final int BATTERY_MIN_LEVEL_DEFAULT = 15;
    public static final String CONSOLIDATE_CARD_UPLOAD_NOTIFICATIONS = "consolidate_card_upload_notifications";

    /**
     * 30 * 1000 gives 30,000 ms, and LOCATION_ACQUISITON_RECOVERY_TIME below gives 10 * 60 * 1000
     * = 600,000 ms.
     */
    public static final int GPS_TIME_TILL_CANCEL_REQUEST = 30 * 1000;
    public static final int LOCATION_ACQUISITON_RECOVERY_TIME = 10 * 60 * 1000;

}
