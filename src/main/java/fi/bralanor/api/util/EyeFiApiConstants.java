/*
 * Holds the numeric codes and string keys that the API layer compares against: media-type flags,
 * uploader pause states, service error codes, client-side error codes, transfer modes, endpoint
 * defaults, response header names, timeouts, and keys for upload and device options. Every member
 * is a public static final int or String literal, so the compiler inlines each value into the code
 * that uses it, and changing a value here means rebuilding that code too. Numbers repeat across
 * groups, so a value only has meaning inside its own group.
 */
package fi.bralanor.api.util;

/**
 * The class is final and holds only constants, so it carries no state and needs no setup.
 */
public final class EyeFiApiConstants {
    /**
     * The media-type flags are distinct powers of two, so a bitwise OR of several keeps each one
     * testable with AND: photo plus raw gives 5, and 5 & EYEFI_VIDEO is 0.
     */
    public static final int EYEFI_PHOTO = 1;
    public static final int EYEFI_VIDEO = 2;
    public static final int EYEFI_RAW = 4;

    /**
     * Every pause state is negative, while every other int here is zero or above, so no pause
     * state equals an error code or a mode. They cover -11 to -16 with no gap, but they are not
     * declared in numeric order.
     */
    public static final int EYEFI_UPLOADER_PAUSED_USERPREF = -11;
    public static final int EYEFI_UPLOADER_PAUSED_DIRECTMODE = -16;
    public static final int EYEFI_UPLOADER_PAUSED_NO_NETWORK = -12;
    public static final int EYEFI_UPLOADER_PAUSED_ERROR = -13;
    public static final int EYEFI_UPLOADER_PAUSED_OFF = -14;
    public static final int EYEFI_UPLOADER_PAUSED_MEDIA_OFFLINE = -15;

    /**
     * Service error codes run from 0 to 115, with each value used once. UNKNOWN_ERROR shares 0
     * with EYEFI_AUTOMATIC_MODE, and USER_NOT_FOUND shares 1 with EYEFI_PHOTO, so a code must be
     * read against the group it came from.
     */
    public static final int UNKNOWN_ERROR = 0;

    public static final int USER_NOT_FOUND = 1;

    public static final int USER_ALREADY_EXISTS = 2;

    public static final int CARD_NOT_FOUND = 3;

    public static final int CARD_IS_NOT_FREE = 4;

    public static final int NOT_A_CARD_OWNER = 5;

    public static final int ACCESS_DENIED = 6;

    public static final int DB_ERROR = 7;

    public static final int INVALID_LOGIN = 8;

    public static final int INVALID_PASSWORD = 9;

    public static final int ROLL_NOT_FOUND = 10;

    public static final int DEVICE_ALREADY_REGISTERED = 11;

    public static final int LOGIN_IS_REQUIRED = 12;

    public static final int PASSWORD_IS_REQUIRED = 13;

    public static final int CARD_IS_REQUIRED = 14;

    public static final int REGKEY_IS_REQUIRED = 15;

    public static final int SERVICEID_IS_REQUIRED = 16;

    public static final int ROLL_IS_REQUIRED = 17;

    public static final int COULDNT_SEND_EMAIL = 18;

    public static final int TOKEN_IS_REQUIRED = 19;

    public static final int PROFILEID_IS_REQUIRED = 20;

    public static final int PROFILE_NOT_FOUND = 21;

    public static final int NOT_A_PROFILE_OWNER = 22;

    public static final int SERVICE_NOT_FOUND = 23;

    public static final int SERVICE_IS_WEBAUTH = 24;

    public static final int INVALID_SERVICE_PARAMETERS = 25;

    public static final int INVALID_TOKEN = 26;

    public static final int SERVICE_AUTH_PARAM_IS_REQUIRED = 27;

    public static final int INVALID_SERVICE_AUTH_PARAM = 28;

    public static final int DESKTOPID_IS_REQUIRED = 29;

    public static final int DOWNSYNCKEY_IS_REQUIRED = 30;

    public static final int DOWNSYNCKEY_ALREADY_SET = 31;

    public static final int INVALID_DOWNSYNCKEY = 32;

    public static final int FILEID_IS_REQUIRED = 33;

    public static final int FILE_NOT_FOUND = 34;

    public static final int FORCE_IS_REQUIRED = 35;

    public static final int BAD_SERVICE_LOGIN = 36;

    public static final int FACEBOOK_EXPIRES = 37;

    public static final int NAME_IS_REQUIRED = 38;

    public static final int PWA_NOT_ACTIVE = 39;

    public static final int MICROSOFT_SPACE_NOT_SETUP = 40;

    public static final int LJ_BASIC_ACCOUNT = 41;

    public static final int MESSAGEID_IS_REQUIRED = 42;

    public static final int MESSAGE_NOT_FOUND = 43;

    public static final int CANT_GET_CORP_NEWS = 44;

    public static final int SUBSCRIBER_STRING_IS_REQUIRED = 45;

    public static final int SUBSCRIBER_TYPE_IS_REQUIRED = 46;

    public static final int SUBSCRIBER_ALREADY_ADDED_FOR_USER = 47;

    public static final int SUBSCRIBER_ID_IS_REQUIRED = 48;

    public static final int SUBSCRIBER_SECRET_IS_REQUIRED = 49;

    public static final int SUBSCRIBER_NOT_FOUND = 50;

    public static final int SUBSCRIBER_ALREADY_VERIFIED_FOR_USER = 51;

    public static final int CARD_HAS_MAX_SUBSCRIBERS = 52;

    public static final int SUBSCRIBER_IS_NOT_VERIFIED = 53;

    public static final int NOT_A_SUBSCRIBER_OWNER = 54;

    public static final int TOO_MANY_VERIFY_SUBSCRIBER_ATTEMPTS = 55;

    public static final int GEO_DATA_UNAVAILABLE = 56;

    public static final int INVALID_SUBSCRIBER_STRING = 57;

    public static final int INVALID_PASSWORD_LENGTH = 58;

    public static final int INVALID_XML_FEED = 59;

    public static final int SESSION_TOKEN_INVALID_EXPIRED = 60;

    /**
     * This is declared before 61, which it follows numerically; compare by value, never by
     * declaration position.
     */
    public static final int USER_ID_ABSENT = 62;

    public static final int SESSION_TOKEN_ABSENT = 61;

    public static final int USER_ID_AND_SESSTION_TOKEN_ABSENT = 63;

    public static final int SUBSCRIPTION_UNDETERMINED = 64;

    public static final int SUBSCRIPTION_ID_REQUIRED = 65;

    public static final int LICENSE_KEY_REQUIRED = 66;

    public static final int LOGIN_ID_REQUIRED = 67;

    public static final int PRODUCT_NAME_REQUIRED = 68;

    public static final int INVALID_PRODUCT_NAME = 69;

    public static final int INVALID_LICENSE_KEY = 70;

    public static final int LICENSE_KEY_ASSIGNMENT_FAILED = 71;

    public static final int LICENSE_KEY_UPDATE_FAILED = 72;

    public static final int UPDATE_USER_ACCOUNT_FAILED = 73;

    public static final int XML_PARSE_ERROR = 74;

    public static final int PRODUCT_ID_REQUIRED = 75;

    public static final int XML_EMPTY = 76;

    public static final int INVALID_SUBSCRIPTION_ID = 77;

    public static final int LICENSE_KEY_USED = 78;

    public static final int UNSUPPORTED_FILE_TYPE = 79;

    public static final int PROFILE_NOT_SET = 80;

    public static final int ACCOUNT_UPGRADE_REQUIRED = 81;

    public static final int PRO_ACCOUNT_REQUIRED = 82;

    public static final int CATEGORY_PARAM_REQUIRED = 83;

    public static final int INVALID_CATEGORY = 84;

    public static final int OAUTH_TOKEN_MISMATCH = 85;

    public static final int UPLOAD_POLICY_INVALID = 86;

    public static final int SECRET_IS_REQUIRED = 87;

    public static final int INVALID_SECRET = 88;

    public static final int DESKTOP_UPLOAD_ASSIST_INVALID = 89;

    public static final int MAX_DEVICE_LIMIT = 90;

    public static final int UNSUPPORTED_FILE_FORMAT = 91;

    public static final int FILE_SIZE_ZERO = 92;

    public static final int FILE_DIGEST_MISMATCH = 93;

    public static final int PARTIAL_UPLOAD = 94;

    public static final int NO_FILE_UPLOADED = 95;

    public static final int FILE_SIZE_DISCREPANCY = 96;

    public static final int CHUNK_SIZE_EXCEEDS_THRESHOLD = 97;

    public static final int OFFSET_REQUIRED = 98;

    public static final int MAX_UPLOAD_LIMIT = 99;

    public static final int INTEGRITYDIGEST_REQUIRED = 100;

    public static final int FILE_QUEUE_ERROR = 101;

    public static final int UPLOAD_SIG_REQUIRED = 102;

    public static final int FILENAME_REQUIRED = 103;

    public static final int FILESIZE_REQUIRED = 104;

    public static final int FILE_OFFSET_MISMATCH = 105;

    public static final int DESTINATION_NOT_SET = 106;

    public static final int ERROR_FILE_NOT_RECEIVED = 107;

    public static final int ERROR_FILE_STORAGE = 108;

    public static final int REQUIRED_PARAM_MISSING = 109;

    public static final int MIN_UPLOAD_TIME_REQUIRED = 110;

    public static final int MAX_UPLOAD_TIME_REQUIRED = 111;

    public static final int USER_HAS_MAX_SUBSCRIBERS = 112;

    public static final int FILE_CANT_EXTRACT = 113;

    public static final int SUBSCRIPTION_ALREADY_ACTIVE = 114;

    public static final int EYEFI_VIEW_INVALID = 115;

    /**
     * A separate block covers 256 to 259, again declared out of numeric order, with 257 first.
     */
    public static final int BAD_API_SIGNATURE = 257;

    public static final int INVALID_API_KEY = 256;

    public static final int API_KEY_DISABLED = 258;

    public static final int INVALID_CALL_ID = 259;

    /**
     * Client-side codes sit at 1001, 1002 and 10001 to 10005, above every service code, so within
     * this class the two sources never collide.
     */
    public static final int EYEFI_API_UNKNOWN = 1001;

    public static final int EYEFI_API_LINK_ERROR = 1002;

    public static final int EYEFI_API_JSON_ERROR = 10002;

    public static final int EYEFI_API_BUSY = 10001;

    /**
     * 404 and 500 lie between the service range and the client range and are matched as exact
     * values.
     */
    public static final int EYEFI_API_DOWN = 404;
    
    public static final int EYEFI_API_NO_CONNECTION = 500;

    public static final int EYEFI_LOCAL_FILE_IO_ERROR = 10003;

    public static final int EYEFI_NO_DEVICE_MAC = 10004;
    
    /**
     * Transfer modes take 0 to 4 and reuse numbers from other groups.
     */
    public static final int EYEFI_AUTOMATIC_MODE = 0;
    
    public static final int EYEFI_SELECTIVE_SHARE_MODE = 1;

    public static final int EYEFI_SELECTIVE_TRANSFER_MODE = 2;

    public static final int EYEFI_BOTH_MODE = 3;

    public static final int EYEFI_VIEW_MODE = 4;

    /**
     * Online-only and local-only reuse 1 and 2, the same values as the selective share and
     * selective transfer modes, so they cannot share one field with the modes above and still be
     * told apart.
     */
    public static final int EYEFI_ONLINE_ONLY_MODE = 1;

    public static final int EYEFI_LOCAL_ONLY_MODE = 2;

    public static final int EYEFI_VALID_LOCAL_DESTINATIONS = 546;

    public static final int EYEFI_UPLOAD_ERROR = 10005;

    /**
     * The default endpoint ends with a slash, so anything appended to it should not start with
     * one, or the path gets a double slash.
     */
    public static final String EYEFI_API_DEFAULT_URL = "https://api.bralanor.fi/api/rest/manager/1.2/";

    /**
     * These four are lowercase key names with underscores; api_url is a name, not an address, and
     * is separate from EYEFI_API_DEFAULT_URL.
     */
    public static final String EYEFI_API_URL = "api_url";

    public static final String EYEFI_API_KEY = "api_key";
    
    public static final String EYEFI_API_SECRET = "api_secret";

    public static final String EYEFI_LOCALE = "locale";

    /**
     * Two header names and one value are given here; EYEFI_RESPONSE_HEADER_VALUE is the text to
     * compare with, not a header name.
     */
    public static final String EYEFI_RESPONSE_HEADER_CONTENT_LENGTH_NAME = "X-Eye-Fi-Content-Length";
    public static final String EYEFI_RESPONSE_HEADER_NAME = "X-Eye-Fi";
    public static final String EYEFI_RESPONSE_HEADER_VALUE = "Eye-Fi";
    
    /**
     * This matches the host in EYEFI_API_DEFAULT_URL, so changing one without the other leaves
     * them naming different servers.
     */
    public static final String EYEFI_SERVER_NAME = "api.bralanor.fi";

    public static final String EYEFI_UPLOAD_FILE_IDENTIFIER = "FILE";
    
    public static final String EYEFI_GEO_FILE_IDENTIFIER = "EventLog";

    /**
     * The default read timeout is four times the default connect timeout.
     */
    public static final int EYEFI_DEFAULT_READ_TIMEOUT = 180000;
    public static final int EYEFI_DEFAULT_CONNECT_TIMEOUT = 45000;

    /**
     * The default POST socket timeout is twice the GET one, and the GET value equals the connect
     * timeout.
     */
    public static final int EYEFI_DEFAULT_POST_SOCKET_TIMEOUT = 90000;
    public static final int EYEFI_DEFAULT_GET_SOCKET_TIMEOUT = 45000;

    /**
     * Each override key string equals its own constant name, so the key text and the identifier
     * only drift apart if one of them is edited alone.
     */
    public static final String EYEFI_OVERRIDE_POST_SOCKET_TIMEOUT_KEY = "EYEFI_OVERRIDE_POST_SOCKET_TIMEOUT_KEY";
    public static final String EYEFI_OVERRIDE_GET_SOCKET_TIMEOUT_KEY = "EYEFI_OVERRIDE_GET_SOCKET_TIMEOUT_KEY";
    
    /**
     * ERROR and EYEFI_CLIENT_VERSION are upper-case key strings, unlike the camel-case option keys
     * that follow.
     */
    public static final String EYEFI_ERROR_RESPONSE_KEY = "ERROR";
    
    public static final String EYEFI_CLIENT_VERSION = "EYEFI_CLIENT_VERSION";
    
    /**
     * Upload option keys are camel case, and several come in pairs, with a key such as Description
     * or Tags beside an Add-prefixed key.
     */
    public static final String EYEFI_DESCRIPTION = "Description";
    
    public static final String EYEFI_RESIZE = "Resize";

    public static final String EYEFI_CATEGORY = "Category";
    
    public static final String EYEFI_ADD_DESCRIPTION = "AddDescription";
    
    public  static final String EYEFI_TAGS = "Tags";
    
    public static final String EYEFI_ADD_TAGS = "AddTags";
    
    public static final String EYEFI_PRIVACY = "Privacy";
    
    public static final String EYEFI_ADD_EYEFI_TO_ALBUM = "AddEyeFiToAlbum";
    
    public static final String EYEFI_ALBUM_NAME = "AlbumName";
    
    public static final String EYEFI_ADD_LOCATION = "AddLocation";
    
    /**
     * Device setting keys are also camel case, and their strings drop the EYEFI_DEVICE_ prefix
     * that the constant names carry.
     */
    public static final String EYEFI_DEVICE_ENDLESS_MEMORY = "EndlessMemory";
    
    public static final String EYEFI_DEVICE_HOTSPOTS = "Hotspots";
    
    public static final String EYEFI_DEVICE_EYEFI_VIEW = "EyeFiView";
    
    public static final String EYEFI_DEVICE_DESKTOP_UPLOAD_ASSIST = "DesktopUploadAssist";
    
    public static final String EYEFI_DEVICE_GEO = "Geo";
    
    public static final String EYEFI_DEVICE_NAME = "Name";
    
    public static final String EYEFI_DEVICE_UPLOAD_POLICY = "UploadPolicy";
}
