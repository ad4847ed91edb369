/*
 * Defines the uploadTracking table and keeps existing tables in step with it. Rows hold file and
 * profile ids with upload state, last attempt, media type, flags, last signature and MAC, and
 * city, state and feature text. onCreate makes the table when it is absent. onUpgrade adds the
 * signature and MAC columns when crossing version 61 and the city, state and feature columns when
 * crossing 78, then calls onCreate.
 */
package fi.bralanor.android.dao;

import android.database.sqlite.SQLiteDatabase;

public class FileTrackerDB implements IDBTable {

    public static final String TAG = "FileTrackerDB";

    // Database field keys
    public static final String KEY_ID = "_id";

    public static final String KEY_FILEID = "fileid";

    public static final String KEY_PROFILEID = "profileid";

    public static final String KEY_UPLOADED = "uploaded";

    public static final String KEY_UPLOADDATE = "upload_date";

    public static final String KEY_STATUS = "status";

    public static final String KEY_LAST_ATTEMPT = "last_attempt";

    public static final String KEY_FLAGS = "flags";

    public static final String KEY_MEDIA_TYPE = "media_type";

    public static final String KEY_LAST_SIGNATURE = "last_signature";

    public static final String KEY_LAST_MAC = "last_mac";

    public static final String KEY_CITY = "city";

    public static final String KEY_STATE = "state";

    public static final String KEY_FEATURE = "feature";

    public static final String KEY_SELECTED = "selected";
    // Database table
    public static final String UPLOAD_TRACKING_TABLE_NAME = "uploadTracking";

    /**
     * Every column from fileid to media_type is not null with no default, so each insert must
     * supply them; flags defaults to 0. The columns after flags allow null and match those added
     * by onUpgrade.
     */
    public static final String UPLOAD_TRACKING_TABLE_DEF = UPLOAD_TRACKING_TABLE_NAME + " ( " +
            KEY_ID
            + "              integer             primary key autoincrement, " + KEY_FILEID
            + "           integer             not null, " + KEY_PROFILEID
            + "        integer             not null, " + KEY_UPLOADED
            + "         integer             not null, " + KEY_UPLOADDATE
            + "      integer             not null, " + KEY_STATUS
            + "           integer             not null, " + KEY_LAST_ATTEMPT
            + "     datetime            not null, " + KEY_MEDIA_TYPE
            + "       integer             not null, " + KEY_FLAGS
            + "            integer default '0' not null," +
            KEY_LAST_SIGNATURE +
            "   varchar(32)         null," +
            KEY_LAST_MAC +
            "         varchar(17)         null," +
            KEY_CITY +
            "             varchar(255), "
            + KEY_STATE
            + "            varchar(255), "
            + KEY_FEATURE
            + "          varchar(255) "
            + ");";


    @Override
    public String getTableName() {
        return UPLOAD_TRACKING_TABLE_NAME;
    }

    @Override
    public String getTableDefinition() {
        return UPLOAD_TRACKING_TABLE_DEF;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + getTableDefinition());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The added columns are nullable, so existing rows read null there. Crossing both
        // versions, for example 60 to 80, runs both blocks in order.
        if (oldVersion < 61 && newVersion >= 61) {
            db.execSQL("ALTER TABLE " + UPLOAD_TRACKING_TABLE_NAME + " ADD "
                    + KEY_LAST_SIGNATURE + " varchar(32)");
            db.execSQL("ALTER TABLE " + UPLOAD_TRACKING_TABLE_NAME + " ADD "
                    + KEY_LAST_MAC + " varchar(17)");
        }

        // Example: an upgrade from 70 to 80 skips the first block, since 70 is not below 61, and
        // adds only city, state and feature.
        if (oldVersion < 78 && newVersion >= 78) {

            db.execSQL("ALTER TABLE " + UPLOAD_TRACKING_TABLE_NAME + " ADD "
                    + KEY_CITY + " varchar(255)");
            db.execSQL("ALTER TABLE " + UPLOAD_TRACKING_TABLE_NAME + " ADD "
                    + KEY_STATE + " varchar(255)");
            db.execSQL("ALTER TABLE " + UPLOAD_TRACKING_TABLE_NAME + " ADD "
                    + KEY_FEATURE + " varchar(255)");
        }
        // Does nothing when the table exists, so the altered table is kept as it is.
        onCreate(db);
    }

}
