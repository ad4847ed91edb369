/*
 * Schema for the table that tracks online media: public column keys, two source codes, two
 * sort-order aliases, and the create statement built from them. Several keys, among them _data,
 * datetaken, date_added, mime_type, media_type and orientation, match Android MediaStore column
 * names. onCreate and onUpgrade both issue the same idempotent create.
 */
package fi.bralanor.android.dao;

import android.database.sqlite.SQLiteDatabase;

public class OnlineTrackingDB implements IDBTable {
	public static final String TAG = "OnlineTrackingDB";

	/** Name of data table tracking online media */
	public static final String ONLINE_TRACKING_TABLE_NAME = "onlineTracker";

	public static final String KEY_ID = "_id";

    /**
     * Declared unique not null, so inserting a second row with the same server file id fails with
     * a constraint error.
     */
    public static final String KEY_SERVER_ID = "server_file_id" ;
    /**
     * SQLite does not enforce declared lengths such as char(17) for mac or char(32) for signature,
     * so longer values are stored whole.
     */
    public static final String KEY_MAC = "mac";
    public static final String KEY_SOURCE = "online_source" ;
   
    public static final String KEY_PATH = "_data";
    public static final String KEY_FILESIZE = "filesize" ;
    public static final String KEY_DATE_TAKEN = "datetaken";
    public static final String KEY_DATE_MODIFIED = "date_modified";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_FILENAME = "filename" ;
    public static final String KEY_MINI_THUMB_MAGIC = "mini_thumb_magic";
    public static final String KEY_MEDIA_TYPE = "media_type";
    public static final String KEY_MIME_TYPE = "mime_type";
    public static final String KEY_ORIENTATION = "orientation";

    /**
     * The errors column has no declared type, so SQLite gives it no type affinity and keeps each
     * value exactly as it was given.
     */
    public static final String KEY_ERRORS = "errors" ;

    public static final String KEY_THUMB_TINY = "thumb_url_tiny";
    public static final String KEY_THUMB_SMALL = "thumb_url_small";
    public static final String KEY_THUMB_MEDIUM = "thumb_url_medium";
    public static final String KEY_THUMB_LARGE = "thumb_url_large";
    
    /**
     * Declared integer, but SQLite converts a real value to integer only when no precision is
     * lost, so a latitude such as 60.17 stays stored as REAL.
     */
    public static final String KEY_LAT = "latitude";
    public static final String KEY_LNG = "longitude";
    public static final String KEY_ALT = "alt";
    
    public static final String KEY_CITY = "city";
    public static final String KEY_STATE = "state";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_DESCRIPTION = "description";
    
    /**
     * Upload date is kept in the date_added column, which SORT_ORDER_DATE_ADDED also sorts by.
     */
    public static final String KEY_UPLOADDATE = "date_added";
    
    public static final String KEY_SIGNATURE = "signature";

    /**
     * Codes stored in the online_source column.
     */
    public static final int OT_SOURCE_VIEW = 1;
    public static final int OT_SOURCE_PICASA = 2;
	    
    /**
     * The leading "create table" is left off so onCreate can prefix it. date_modified, datetaken,
     * display_name, mime_type, signature, online_source, server_file_id, media_type and date_added
     * are not null, so every insert must set each of them. The title, picasa_id and is_private
     * columns have no key constants and appear only here by literal name.
     */
    public static final String ONLINE_TRACKING_TABLE_DEF =
            ONLINE_TRACKING_TABLE_NAME + " ( "
            + KEY_ID + "              integer             primary key autoincrement, "
            + KEY_DATE_MODIFIED + "    integer             not null, "
            + KEY_DATE_TAKEN + "        integer             not null, "
            + KEY_DISPLAY_NAME + "     integer             not null, "
            + KEY_MIME_TYPE + "        varchar(50)         not null, "
            + KEY_FILESIZE + "         integer             , "
            + "title            integer             , "
            + KEY_SIGNATURE + "        char(32)            not null,"
            + KEY_SOURCE + "    integer             not null, "
            + KEY_SERVER_ID + "   integer             unique not null, "
            + KEY_PATH + "            varchar(255)        , "
            + KEY_MEDIA_TYPE + "       integer             not null, "
            + KEY_UPLOADDATE + "      integer              not null, "
            + "picasa_id        integer             , "
            + KEY_MINI_THUMB_MAGIC + " integer             , "
            + KEY_MAC + "              char(17)            , "
            + KEY_ERRORS + "                               , "
            + KEY_THUMB_TINY + "   varchar(255)        , "
            + KEY_THUMB_SMALL + "  varchar(255)        , "
            + KEY_THUMB_MEDIUM + " varchar(255)        , "
            + KEY_THUMB_LARGE + "  varchar(255)        , "
            + KEY_LAT + "         integer             , " 
            + KEY_LNG + "        integer             , "
            + KEY_ALT + "              integer             , "
            + KEY_CITY + "             varchar(50)         , "
            + KEY_STATE + "            varchar(50)         , "
            + KEY_COUNTRY + "          varchar(50)         , "
            + KEY_FILENAME + "         varchar(100)        , "
            + KEY_DESCRIPTION  + "      varchar(255)        , "
            + KEY_ORIENTATION + "      integer             , "
            + "is_private       integer              "
            + ");";

	/**
	 * Bare column names with no direction, so SQLite's default ascending order applies and the
	 * oldest value comes first.
	 */
	public static final String SORT_ORDER_DATE_TAKEN = KEY_DATE_TAKEN ;
	public static final String SORT_ORDER_DATE_ADDED =KEY_UPLOADDATE ;

	public String getTableName(){
                return ONLINE_TRACKING_TABLE_NAME;
        }

        public String getTableDefinition(){
                return ONLINE_TRACKING_TABLE_DEF;
        }

	public void onCreate( SQLiteDatabase db ){
         	db.execSQL("create table if not exists " + ONLINE_TRACKING_TABLE_DEF );
	}

	/**
	 * Upgrade only reruns create if not exists, so a column added to the definition never reaches
	 * a table that already exists.
	 */
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ){
		onCreate( db );
	}
}
