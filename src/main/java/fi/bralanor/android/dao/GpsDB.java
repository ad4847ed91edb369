/*
 * Supplies the SQLite schema for the GPS log table (its name, six column keys and a create
 * statement built from them) and creates that table idempotently, both on first create and on any
 * upgrade.
 */
package fi.bralanor.android.dao;

import android.database.sqlite.SQLiteDatabase;

public class GpsDB implements IDBTable{

	public static final String TAG = "GpsDB";
	
	/** Name of data table containing the GPS log */
	public static final String GPS_LOG_TABLE_NAME = "gpsLog";
	
	public static final String KEY_TIME = "timestamp";
	public static final String KEY_LAT = "gps_lat";
	public static final String KEY_LNG = "gps_lng";
	public static final String KEY_ALT = "gps_alt";
	public static final String KEY_PROVIDER = "gps_provider";
	public static final String KEY_ACCURACY = "gps_accuracy";
	
	/**
	 * The definition leaves off the leading "create table" so onCreate can prefix it with "create
	 * table if not exists". Every data column is integer not null, so each insert must supply all
	 * six values.
	 */
	public static final String GPS_LOG_TABLE_DEF =
		GPS_LOG_TABLE_NAME + " ("
		+ " _id " + " integer    primary key autoincrement, "
		+ KEY_TIME + "    integer not null, "
		+ KEY_LAT + "     integer not null, "
		+ KEY_LNG + "     integer not null, "
		+ KEY_ALT + "     integer not null, "
		+ KEY_PROVIDER + " integer not null, "
		+ KEY_ACCURACY + " integer not null "
		+ ");";

	@Override
	public String getTableName() {
		return GPS_LOG_TABLE_NAME;
	}
	
	@Override
	public String getTableDefinition() {
		return GPS_LOG_TABLE_DEF;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + GPS_LOG_TABLE_DEF);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrade only reruns the idempotent create, so an existing table keeps its old columns
		// and a column added to the definition appears only in newly created tables.
		onCreate(db);
	}
}
