/*
 * Defines the SQLite table of configured network entries (ssid, bssid, cipher and key-management
 * codes, protocol, psk, priority, flags) and creates it through the IDBTable callbacks. Every
 * column except _id is declared not null, so an insert must supply all nine of them or SQLite
 * rejects the row.
 */
package fi.bralanor.android.dao;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class WifiDB implements IDBTable {
  // Database fields
  public static final String KEY_PAIRWISE_CIPHER = "pairwise_cipher";
  public static final String KEY_GROUP_CIPHER = "group_cipher";
  public static final String KEY_KEY_MGMT = "key_mgmt";
  public static final String KEY_PROTOCOL = "protocol";
  public static final String KEY_PRIORITY = "priority";
  public static final String KEY_BSSID = "bssid";
  public static final String KEY_FLAGS = "flags";
  public static final String KEY_SSID = "ssid";
  public static final String KEY_PSK = "psk";
  
  public static final String TAG = "WifiDB";
  
  public static final String CONFIGURED_SOFTAP_NETWORKS = "wifiConfiguration";
  /**
   * Leaves out the "create table" prefix: onCreate adds it, and getTableDefinition returns this
   * bare form.
   */
  public static final String CONFIGURED_SOFTAP_NETWORKS_DEF =
      CONFIGURED_SOFTAP_NETWORKS + " ( " +
      BaseColumns._ID + "  integer primary key autoincrement," + 
      KEY_SSID + " varchar(64) not null, " + 
      KEY_BSSID + " varchar(32) not null, " + 
      KEY_GROUP_CIPHER + " integer not null, " + 
      KEY_KEY_MGMT + " integer not null, " + 
      KEY_PAIRWISE_CIPHER + " integer not null, " + 
      KEY_PROTOCOL + " varchar(32) not null," + 
      KEY_PSK + " varchar(255) not null,"+ 
      KEY_PRIORITY + " integer not null,"+
      KEY_FLAGS + " integer not null);";

  @Override
  public String getTableName() {
    return CONFIGURED_SOFTAP_NETWORKS;
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL("create table if not exists " + CONFIGURED_SOFTAP_NETWORKS_DEF);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Upgrading only calls onCreate. Because of "if not exists", an existing table keeps its old
    // columns, so a change to the definition above reaches only databases where the table is
    // created new.
    onCreate(db);
  }

  @Override
  public String getTableDefinition() {
    return CONFIGURED_SOFTAP_NETWORKS_DEF;
  }
}
