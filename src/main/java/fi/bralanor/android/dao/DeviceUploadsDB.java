/*
 * Defines the deviceUploads table, which records files by name, signature and MAC address along
 * with size, sync status, flags, start time and completion. onCreate creates the table if it is
 * absent. onUpgrade adds the completed column when an upgrade crosses version 71, then calls
 * onCreate.
 */
package fi.bralanor.android.dao;

import android.database.sqlite.SQLiteDatabase;

public class DeviceUploadsDB implements IDBTable {

    public static final String TAG = "DeviceUploadsDB";

    public static final String KEY_ID = "_id";
    public static final String KEY_FILENAME = "filename";
    public static final String KEY_MAC_ADDRESS = "mac";
    public static final String KEY_SIGNATURE = "signature";
    public static final String KEY_SIZE = "size";
    public static final String KEY_SYNC_STATUS = "sync_status";
    public static final String KEY_FLAGS = "flags";
    public static final String KEY_TRANSFER_START_TIME = "transfer_start_time";
    public static final String KEY_COMPLETED = "completed";

    public static final String DEVICE_UPLOADS_TABLE_NAME = "deviceUploads";

    /**
     * transfer_start_time defaults to the insert time through CURRENT_TIMESTAMP and completed
     * defaults to 0. Size, sync_status and flags may be null, so an insert needs only filename,
     * signature and mac.
     */
    public static final String DEVICE_UPLOADS_TABLE_DEF = DEVICE_UPLOADS_TABLE_NAME + " ( "
            + KEY_ID + "                  integer         primary key autoincrement,"
            + KEY_FILENAME + "             varchar(255)    not null, "
            + KEY_SIGNATURE + "            char(32)        not null,"
            + KEY_MAC_ADDRESS + "                  char(17)        not null,"
            + KEY_SIZE + "                 integer,"
            + KEY_SYNC_STATUS + "          integer,"
            + KEY_FLAGS + "                integer,"
            + KEY_TRANSFER_START_TIME + "  timestamp       not null default CURRENT_TIMESTAMP, "
            + KEY_COMPLETED + "            integer default '0' not null "
            + ");";


    @Override
    public String getTableName() {
        return DEVICE_UPLOADS_TABLE_NAME;
    }

    @Override
    public String getTableDefinition() {
        return DEVICE_UPLOADS_TABLE_DEF;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + getTableDefinition());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 71 && newVersion >= 71) {
            // Uses the same default '0' as the create clause, so old rows read 0 just as fresh
            // inserts do.
            db.execSQL("ALTER TABLE " + DEVICE_UPLOADS_TABLE_NAME + " ADD "
                    + KEY_COMPLETED + " integer default '0' not null");
        }
        onCreate(db);
    }

}
