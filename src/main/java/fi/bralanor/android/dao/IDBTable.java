/*
 * Contract for the per-table helpers: each reports its table name and definition string, and
 * creates or upgrades its table on a given SQLite database.
 */
package fi.bralanor.android.dao;

import android.database.sqlite.SQLiteDatabase;

public interface IDBTable {

	public abstract String getTableName();

	public abstract String getTableDefinition();

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion);

}
