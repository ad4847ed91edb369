/*
 * Defines the SQLite schema of the upload file list table and creates or migrates it through the
 * IDBTable callbacks. onCreate prefixes the column definition built from the KEY_ constants with
 * "create table if not exists", so a table created new gets every column at once. onUpgrade adds
 * columns with ALTER TABLE in version steps and then calls onCreate, which leaves an existing
 * table untouched. Any column added to the definition string also needs a matching ALTER step, or
 * upgraded databases will lack it.
 */
package fi.bralanor.android.dao;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class ServerUploadsDB implements IDBTable {
  public static final String UPLOAD_FILE_LIST_TABLE_NAME = "uploadFileList";

  /**
   * Uses the platform's standard "_id" column name, so cursors over this table carry the row id
   * under the name Android cursor helpers look for.
   */
  public static final String KEY_ID = BaseColumns._ID;
  public static final String KEY_FILEID = "fileid";
  public static final String KEY_PROFILEID = "profileid";
  public static final String KEY_UPLOADED = "uploaded";
  public static final String KEY_RETRY_COUNT = "retry_count";
  public static final String KEY_SIGNATURE = "signature";
  public static final String KEY_MAC = "mac";
  public static final String KEY_EVENT_LOG_PATH = "event_log_path";
  public static final String KEY_TAR_SIZE = "tar_size";
  public static final String KEY_PRIORITY = "priority";
  public static final String KEY_TYPE = "type";
  public static final String KEY_PAYLOAD = "payload";
  public static final String KEY_FLAGS = "flags";
  public static final String KEY_PATH = "path";
  public static final String KEY_DESC = "description";
  public static final String KEY_SET = "set_name";
  public static final String KEY_TAGS = "tags";
  public static final String KEY_PRIVACY = "privacy";
  public static final String KEY_PHOTO_SIZE = "photo_size";
  public static final String KEY_LAST_ERROR = "last_error";
  public static final String KEY_LATITUDE = "latitude";
  public static final String KEY_LONGITUDE = "longitude";

  public static final String TAG = "ServerUploadsDB";

  /**
   * Holds only the table name and column list, without the "create table" prefix: onCreate adds
   * that prefix, and getTableDefinition returns this bare form. Defaults are written as quoted
   * text such as '0', but SQLite's integer affinity stores them as the number 0. The padding
   * spaces inside the pieces are ignored by SQL.
   */
  public static final String UPLOAD_TRACKING_FILE_LIST_DEF = UPLOAD_FILE_LIST_TABLE_NAME
      + " ( "
      + KEY_ID
      + "              integer             primary key autoincrement,"
      + KEY_FILEID
      + "           integer             not null, "
      + KEY_PROFILEID
      + "        integer             not null, "
      + KEY_UPLOADED
      + "         integer             not null, "
      + KEY_EVENT_LOG_PATH
      + "   varchar(255),"
      + KEY_RETRY_COUNT
      + "      integer default '0' not null, "
      + KEY_SIGNATURE
      + "        char(32), "
      + KEY_MAC
      + "              char(17), "
      + KEY_TAR_SIZE
      + "         integer, "
      + KEY_PRIORITY
      + "         integer default '-1' null, "
      + KEY_TYPE
      + "             integer default '-1' null, "
      + KEY_PAYLOAD
      + "          varchar(255), "
      + KEY_FLAGS
      + "            integer default '0' not null,"
      + KEY_PATH
      + "             varchar(255), "
      + KEY_DESC
      + "      varchar(255), "
      + KEY_SET
      + "         varchar(255), "
      + KEY_TAGS
      + "             varchar(255), "
      + KEY_PRIVACY
      + "          integer default '0' not null, "
      + KEY_PHOTO_SIZE
      + "       integer default '0' not null, "
      + KEY_LAST_ERROR
      + "       integer default '0' not null, "
      + " "
      + KEY_LATITUDE
      + "         varchar(255), "
      + KEY_LONGITUDE
      + "        varchar(255) );";

  @Override
  public String getTableName() {
    return UPLOAD_FILE_LIST_TABLE_NAME;
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL("create table if not exists "
        + UPLOAD_TRACKING_FILE_LIST_DEF);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    // Each block runs only when the upgrade crosses its version. For example, oldVersion 72 and
    // newVersion 80 run the 73, 75 and 80 blocks and skip the 64 and 70 blocks, because 72 is not
    // below 64 or 70.
    if (oldVersion < 64 && newVersion >= 64) {
      StringBuilder sb = new StringBuilder();
      // SQLite rejects ADD COLUMN with NOT NULL unless there is a non-null default, so the default
      // '0' is needed here, and it also fills every existing row.
      sb.append("ALTER TABLE").append(" ").append(UPLOAD_FILE_LIST_TABLE_NAME)
          .append(" ").append("ADD").append(' ').append(KEY_FLAGS)
          .append(" integer default '0' not null");
      db.execSQL(sb.toString());
    }

    if (oldVersion < 70 && newVersion >= 70) {
      StringBuilder sb = new StringBuilder();
      sb.append("ALTER TABLE").append(" ").append(UPLOAD_FILE_LIST_TABLE_NAME)
          .append(" ").append("ADD").append(' ').append(KEY_PATH)
          .append(" varchar(255)");
      db.execSQL(sb.toString());
    }

    if (oldVersion < 73 && newVersion >= 73) {
      StringBuilder sb = new StringBuilder();
      sb.append("ALTER TABLE").append(" ").append(UPLOAD_FILE_LIST_TABLE_NAME)
          .append(" ").append("ADD").append(' ').append(KEY_LAST_ERROR)
          .append(" integer default '0' not null");
      db.execSQL(sb.toString());
    }

    // Adds five columns with five statements, because SQLite's ALTER TABLE ADD takes a single
    // column per statement.
    if (oldVersion < 75 && newVersion >= 75) {
      StringBuilder sb = new StringBuilder();
      sb.append("ALTER TABLE").append(" ").append(UPLOAD_FILE_LIST_TABLE_NAME)
          .append(" ").append("ADD").append(' ').append(KEY_DESC)
          .append(" varchar(255)");
      db.execSQL(sb.toString());

      sb = new StringBuilder();
      sb.append("ALTER TABLE").append(" ").append(UPLOAD_FILE_LIST_TABLE_NAME)
          .append(" ").append("ADD").append(' ').append(KEY_SET)
          .append(" varchar(255)");
      db.execSQL(sb.toString());

      sb = new StringBuilder();
      sb.append("ALTER TABLE").append(" ").append(UPLOAD_FILE_LIST_TABLE_NAME)
          .append(" ").append("ADD").append(' ').append(KEY_TAGS)
          .append(" varchar(255)");
      db.execSQL(sb.toString());

      sb = new StringBuilder();
      sb.append("ALTER TABLE").append(" ").append(UPLOAD_FILE_LIST_TABLE_NAME)
          .append(" ").append("ADD").append(' ').append(KEY_PRIVACY)
          .append(" integer default '0' not null");
      db.execSQL(sb.toString());

      sb = new StringBuilder();
      sb.append("ALTER TABLE").append(" ").append(UPLOAD_FILE_LIST_TABLE_NAME)
          .append(" ").append("ADD").append(' ').append(KEY_PHOTO_SIZE)
          .append(" integer default '0' not null");
      db.execSQL(sb.toString());
    }
    if (oldVersion < 80 && newVersion >= 80) {
      StringBuilder sb = new StringBuilder();
      sb.append("ALTER TABLE").append(" ").append(UPLOAD_FILE_LIST_TABLE_NAME)
          .append(" ").append("ADD").append(' ').append(KEY_LATITUDE)
          .append(" varchar(255) ");
      db.execSQL(sb.toString());

      sb = new StringBuilder();
      sb.append("ALTER TABLE").append(" ").append(UPLOAD_FILE_LIST_TABLE_NAME)
          .append(" ").append("ADD").append(' ').append(KEY_LONGITUDE)
          .append(" varchar(255) ");
      db.execSQL(sb.toString());
    }
    // Runs after the migrations. With "if not exists" this does nothing when the table is present,
    // but it creates the full table when it is missing.
    onCreate(db);
  }

  @Override
  public String getTableDefinition() {
    return UPLOAD_TRACKING_FILE_LIST_DEF;
  }

}
