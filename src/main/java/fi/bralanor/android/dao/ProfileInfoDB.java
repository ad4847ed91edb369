/*
 * Schema and versioned upgrade for the profile table. onCreate builds the full current definition.
 * onUpgrade first checks sqlite_master for the table and creates it if it is missing. Only for a
 * table that already existed does it then add the columns introduced since oldVersion, in steps
 * guarded by thresholds 67, 72 and 76.
 */
package fi.bralanor.android.dao;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class ProfileInfoDB implements IDBTable {

	public static final String TAG = "ProfileInfoDB";
	
	/** Name of data table containing profile information */
	public static final String PROFILE_INFO_TABLE_NAME = "profileInfo";
	
	public static final String KEY_PROFILENAME = "profile_name";
	public static final String KEY_PROFILEID = "profileid";
	public static final String KEY_PROFILE_PRIVACY = "profile_privacy";
	public static final String KEY_SELECTED = "selected";
	public static final String KEY_SUPPORTED_MEDIA_TYPE = "supportedMediaType";
	public static final String KEY_PROFILE_URL = "url";
	public static final String KEY_USER_NAME = "user_name";

	public static final String KEY_SET_NAME = "set_name";
	public static final String KEY_TAGS = "tags";
	public static final String KEY_DESC = "desc";
	public static final String KEY_PRIVACY_BASE = "privacy";

	public static final String KEY_SET_NAME_LABEL = "set_label";
	
	/**
	 * The eight privacy columns come from appending a digit to KEY_PRIVACY_BASE, which gives
	 * privacy0 through privacy7, the same names that onUpgrade's loop builds.
	 */
	public static final String PROFILE_INFO_TABLE_DEF =
		PROFILE_INFO_TABLE_NAME + " ("
		+ " _id " + " integer         primary key autoincrement, "
		+ KEY_PROFILENAME + "         varchar(255)   not null, "
		+ KEY_PROFILEID + "            integer        not null, "
		+ KEY_PROFILE_PRIVACY + "      varchar(255)   not null, "
		+ KEY_SELECTED + "             integer        not null, "
		+ KEY_SUPPORTED_MEDIA_TYPE + "   integer     not null, "
		+ KEY_PROFILE_URL + "                  varchar(255)   not null, "
		+ KEY_USER_NAME + "            varchar(255)   not null default '', "

		// added in database version 72
		+ KEY_SET_NAME + "             varchar(255), "
		+ KEY_TAGS + "                 varchar(255), "
		+ KEY_DESC + "                 varchar(255), "
			+ KEY_PRIVACY_BASE
				+ "0                   varchar(255), "
				+ KEY_PRIVACY_BASE 
				+ "1                   varchar(255), "
				+ KEY_PRIVACY_BASE  
				+ "2                   varchar(255), "
				+ KEY_PRIVACY_BASE  
				+ "3                   varchar(255), "
				+ KEY_PRIVACY_BASE  
				+ "4                   varchar(255), "
				+ KEY_PRIVACY_BASE  
				+ "5                   varchar(255), "
				+ KEY_PRIVACY_BASE  
				+ "6                   varchar(255), "
				+ KEY_PRIVACY_BASE  
				+ "7                   varchar(255), "

		// added in database version 76
		+ KEY_SET_NAME_LABEL + "                  varchar(255) "  
		
		+ ");";

	@Override
	public String getTableName() {
		return PROFILE_INFO_TABLE_NAME;
	}
	
	@Override
	public String getTableDefinition() {
		return PROFILE_INFO_TABLE_DEF;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + PROFILE_INFO_TABLE_DEF);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The check must run before onCreate, because afterwards the table always exists and a new
		// table could not be told from an old one. Without it, ALTER TABLE would try to add
		// columns that the fresh table already has, and that fails.
		boolean tableExisted = DatabaseUtils.longForQuery(db,
				"select count(*) from sqlite_master where type = 'table' and name = ?",
				new String[] { PROFILE_INFO_TABLE_NAME }) > 0;
		onCreate(db);
		if (!tableExisted) {
			// The table was just built with every column, so there is nothing to add.
			return;
		}
		
		// Each step runs when oldVersion is below its threshold and newVersion is at or above it.
		// For example, 70 to 76 skips the 67 step, adds the 11 columns of the 72 step, then adds
		// set_label. Steps run in ascending order and ALTER TABLE appends at the end, so an
		// upgraded table ends up with its columns in the same order as a fresh one.
		if (oldVersion < 67 && newVersion >= 67) {
			// SQLite allows adding a not null column only because this one has a default, so
			// existing rows get the empty string.
			db.execSQL("ALTER TABLE " + PROFILE_INFO_TABLE_NAME + " ADD " + KEY_USER_NAME + " varchar(255) not null default '' ");
		}

		if (oldVersion < 72 && newVersion >= 72) {
			db.execSQL("ALTER TABLE " + PROFILE_INFO_TABLE_NAME + " ADD " + KEY_SET_NAME + " varchar(255) ");
			db.execSQL("ALTER TABLE " + PROFILE_INFO_TABLE_NAME + " ADD " + KEY_TAGS + " varchar(255) ");
			db.execSQL("ALTER TABLE " + PROFILE_INFO_TABLE_NAME + " ADD " + KEY_DESC + " varchar(255) ");
			// i runs from 0 to 7, which adds privacy0 through privacy7 to match the definition.
			for (int i = 0; i < 8; i++) {
				db.execSQL("ALTER TABLE " + PROFILE_INFO_TABLE_NAME + " ADD " + KEY_PRIVACY_BASE + i + " varchar(255) ");	
			}
		}

		if (oldVersion < 76 && newVersion >= 76) {
			// set_label is the last column of the definition, so appending it keeps the upgraded
			// layout identical to a freshly created table.
			db.execSQL("ALTER TABLE " + PROFILE_INFO_TABLE_NAME + " ADD " + KEY_SET_NAME_LABEL + " varchar(255) ");
		}
	}
}
