/*
 * Defines the devicelist table of per-device settings and keeps existing tables in step with it.
 * The column names are public so other code can build queries against them. DEVICE_INFO_TABLE_DEF
 * is the full create body that onCreate uses. onUpgrade adds the columns introduced at versions
 * 69, 77 and 79 when an upgrade crosses them, then runs onCreate. EyeFiDatabase calls both methods
 * with its own version numbers.
 */
package fi.bralanor.android.dao;

import android.database.sqlite.SQLiteDatabase;

public class DeviceInfoDB implements IDBTable {

    public static final String TAG = "DeviceInfoDB";

    public static final String KEY_DEVICE_MAC = "mac";

    public static final String KEY_DEVICE_NAME = "device_name";

    public static final String KEY_DEVICE_MODE = "mode";

    public static final String KEY_DEVICE_TIMESTAMP = "timestamp";

    public static final String KEY_DEVICE_UPLOAD_POLICY = "upload_policy";

    public static final String KEY_DEVICE_DESKTOP_ID = "desktop_id";

    public static final String KEY_DEVICE_UPLOAD_ASSIST = "upload_assist";

    public static final String KEY_DEVICE_BRAND = "brand";

    public static final String KEY_DEVICE_TYPE = "type";

    public static final String KEY_DEVICE_UPLOAD_KEY = "upload_key";

    public static final String KEY_DEVICE_DOWNSYNC_KEY = "downsync_key";

    public static final String KEY_DEVICE_ENDLESS_MEM = "endless_mem";

    public static final String KEY_DEVICE_FEATURE_GEOTAG = "feature_geotag";

    public static final String KEY_DEVICE_DEFAULT_OLS_IMAGE = "def_ols_image";

    public static final String KEY_DEVICE_DEFAULT_OLS_VIDEO = "def_ols_video";

    public static final String KEY_DEVICE_DEFAULT_OLS_RAW = "def_ols_raw";

    public static final String REPORT_STATUS = "report_status";

    public static final String CURRENT_FW_VERSION = "firmware_version";
    // Database table
    public static final String DEVICE_INFO_TABLE_NAME = "devicelist";

    /**
     * The id column name comes from EyeFiDatabase.KEY_ID. The last four columns match what
     * onUpgrade adds: three OLS defaults and report_status, all defaulting to 0, plus a nullable
     * varchar(15) firmware_version. Most other columns are not null with no default, so every
     * insert must supply them.
     */
    public static final String DEVICE_INFO_TABLE_DEF = DEVICE_INFO_TABLE_NAME + " ( " +
            EyeFiDatabase.KEY_ID
            + "  integer    primary key autoincrement, " + KEY_DEVICE_MAC
            + "             varchar(255)      not null, " +
            KEY_DEVICE_NAME + "     varchar(255)   not null, " +
            KEY_DEVICE_MODE + "            integer  not null, " +
            KEY_DEVICE_TIMESTAMP + "       integer  not null, " +
            KEY_DEVICE_UPLOAD_POLICY + "   integer  not null, " +
            KEY_DEVICE_DESKTOP_ID + "      varchar(255)  not null, " +
            KEY_DEVICE_UPLOAD_ASSIST + "   varchar(255)  not null, " +
            KEY_DEVICE_BRAND + "           varchar(255)        not null, " +
            KEY_DEVICE_TYPE + "            integer  not null, " +
            KEY_DEVICE_UPLOAD_KEY + "      varchar(255)   not null, " +
            KEY_DEVICE_DOWNSYNC_KEY + "    varchar(255)        not null, " +
            KEY_DEVICE_ENDLESS_MEM + "     integer        not null, " +
            KEY_DEVICE_FEATURE_GEOTAG + "  integer        not null, " +
            KEY_DEVICE_DEFAULT_OLS_IMAGE + "   integer        not null default 0," +
            KEY_DEVICE_DEFAULT_OLS_RAW + "     integer        not null default 0," +
            KEY_DEVICE_DEFAULT_OLS_VIDEO + "   integer        not null default 0," +
            REPORT_STATUS + "   integer  " +
            "    not null default 0, " +
            CURRENT_FW_VERSION + "   varchar(15) );";


    @Override
    public String getTableName() {
        return DEVICE_INFO_TABLE_NAME;
    }

    @Override
    public String getTableDefinition() {
        return DEVICE_INFO_TABLE_DEF;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "if not exists" lets onUpgrade call this on a table that already exists without an
        // error.
        db.execSQL("create table if not exists "
                + getTableDefinition());

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block runs only when the upgrade crosses its version. Going from 68 to 80 runs all
        // three blocks; going from 77 to 80 runs only the firmware step. SQLite accepts adding a
        // not-null column only with a default, which these clauses supply.
        if (oldVersion < 69 && newVersion >= 69) {
            db.execSQL("ALTER TABLE " + DEVICE_INFO_TABLE_NAME + " ADD "
                    + KEY_DEVICE_DEFAULT_OLS_IMAGE + " integer not null default 0");
            db.execSQL("ALTER TABLE " + DEVICE_INFO_TABLE_NAME + " ADD "
                    + KEY_DEVICE_DEFAULT_OLS_RAW + " integer not null default 0");
            db.execSQL("ALTER TABLE " + DEVICE_INFO_TABLE_NAME + " ADD "
                    + KEY_DEVICE_DEFAULT_OLS_VIDEO + " integer not null default 0");

        }
        if (oldVersion < 77 && newVersion >= 77) {

            db.execSQL("ALTER TABLE " + DEVICE_INFO_TABLE_NAME + " ADD "
                    + REPORT_STATUS + " integer not null default 0");
        }

        if (oldVersion < 79 && newVersion >= 79) {

            // No not-null constraint here, so rows that existed before version 79 hold null in
            // this column.
            db.execSQL("ALTER TABLE " + DEVICE_INFO_TABLE_NAME + " ADD "
                    + CURRENT_FW_VERSION + " varchar(15) ");
        }

        // Leaves an existing table as it is, or creates the full current table when none exists.
        onCreate(db);
    }
}
