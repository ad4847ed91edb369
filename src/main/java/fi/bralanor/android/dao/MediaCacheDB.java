/*
 * Supplies and creates the SQLite media cache table, whose definition holds only an autoincrement
 * _id column, through the same name, definition and create/upgrade hooks as the other table
 * helpers.
 */
package fi.bralanor.android.dao;

import android.database.sqlite.SQLiteDatabase;

public class MediaCacheDB  implements IDBTable {
	
	public static final String TAG = "MediaCacheDB";
	
	/** Name of data table containing the media cache */
	public static final String MEDIA_CACHE_TABLE_NAME = "mediaCache";
	
	public static final String MEDIA_CACHE_TABLE_DEF =
		MEDIA_CACHE_TABLE_NAME + " ("
		+ " _id " + " integer    primary key autoincrement "
		+ ");";

	@Override
	public String getTableName() {
		return MEDIA_CACHE_TABLE_NAME;
	}
	
	@Override
	public String getTableDefinition() {
		return MEDIA_CACHE_TABLE_DEF;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + MEDIA_CACHE_TABLE_DEF);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrade only reruns the idempotent create, so an existing table is left exactly as it
		// is.
		onCreate(db);
	}
}
