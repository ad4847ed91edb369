/*
 * Defines the firmwarelist table, which pairs a device MAC with a firmware path and version. It
 * has no versioned steps: onUpgrade only runs onCreate, which creates the table during an upgrade
 * if the database lacks it and otherwise leaves it and its rows as they are.
 */
package fi.bralanor.android.dao;

import android.database.sqlite.SQLiteDatabase;

public class FirmwareInfoDB implements IDBTable {

    public static final String TAG = "FirmawareInfo";

    public static final String KEY_DEVICE_MAC = "mac";

    public static final String KEY_FIRMWARE_PATH = "firmware_path";

    public static final String KEY_FIRMWARE_VERSION = "firmware_version";

    // Database table
    public static final String FIRMWARE_INFO_TABLE_NAME = "firmwarelist";

    /**
     * Shares the "_id" key name through EyeFiDatabase.KEY_ID. All three data columns are not null
     * with no default, so each insert must give all of them.
     */
    public static final String FIRMWARE_INFO_TABLE_DEF = FIRMWARE_INFO_TABLE_NAME + " ( " +
            EyeFiDatabase.KEY_ID
            + "  integer    primary key autoincrement, " + KEY_DEVICE_MAC
            + "             varchar(255)      not null, " +
            KEY_FIRMWARE_PATH + "     varchar(255)   not null, " +
            KEY_FIRMWARE_VERSION + "     varchar(255)   not null " +
            ");";


    @Override
    public String getTableName() {
        return FIRMWARE_INFO_TABLE_NAME;
    }

    @Override
    public String getTableDefinition() {
        return FIRMWARE_INFO_TABLE_DEF;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists " + getTableDefinition());

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
