/*
 * Opens the app's SQLite database through SQLiteOpenHelper and passes creation and upgrades on to
 * each table object in the tables array. Each table checks the version range itself, so one
 * upgrade call runs every step whose version lies between the old and new numbers.
 */
package fi.bralanor.android.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EyeFiDatabase extends SQLiteOpenHelper {

    public static final String TAG = "EyeFiDatabase";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version and this
     * one.
     */
    public static final int DATABASE_VERSION = 80;

    public static final String KEY_ID = "_id";

    public static final String DATABASE_NAME = "EyeFiDatabase";

    /**
     * Tables are created and upgraded in this order. onCreate and onUpgrade reach tables only
     * through this array, so a table missing from it is never made.
     */
    private IDBTable[] tables = {
            new ServerUploadsDB(),
            new FileTrackerDB(),
            new DeviceUploadsDB(),
            new DeviceInfoDB(),
            new WifiDB(),
            new ProfileInfoDB(),
            new GpsDB(),
            new OnlineTrackingDB(),
            new FirmwareInfoDB()};

    public EyeFiDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        for (int i = 0; i < tables.length; i++) {
            tables[i].onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        for (int i = 0; i < tables.length; i++) {
            tables[i].onUpgrade(db, oldV, newV);
        }
    }


}
