/*
 * Shares one process-wide EyeFiDatabase helper and writable SQLiteDatabase among all DAO
 * subclasses, guarded by a reference count. initializeDB opens the connection on the first call
 * and increments openCount on every call; closeDB decrements it and closes the helper only when
 * the last holder releases it. Each initialize must therefore be matched by exactly one close.
 * Subclasses reach the connection through getMyDB and supply their table name for clearAll.
 */
package fi.bralanor.android.dao.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import fi.bralanor.android.dao.EyeFiDatabase;

import java.util.Locale;

public abstract class SqlBaseDao {
  private static EyeFiDatabase helperDb = null;
  private static SQLiteDatabase database = null;

  /**
   * Counts initializeDB calls that have not yet been balanced by closeDB.
   */
  private static int openCount = 0;

  protected Context mContext;

  public synchronized static SQLiteDatabase initializeDB(Context context) {
    if (helperDb == null) {
      helperDb = new EyeFiDatabase(context);
      database = helperDb.getWritableDatabase();
      database.setLocale(Locale.getDefault());
      database.setLockingEnabled(true);
    }
    ++openCount;
    return database;
  }

  public synchronized static boolean closeDB() {
    // Example: after two initialize calls openCount is 2, so the first close returns false and
    // leaves the connection open, and the second close shuts it and returns true. A close at 0
    // only logs and returns true, so the count never goes negative.
    if (openCount == 0) {
      Log.e("SqlBaseDao", "Database is already closed");
      return true;
    } else if (openCount == 1 && helperDb != null) {
      helperDb.close();
      helperDb = null;
      database = null;
    }
    return --openCount == 0;
  }

  public void initialize(Context context) {
    mContext = context;
    initializeDB(context);
  }

  public boolean close() {
    return closeDB();
  }

  /**
   * Deletes every row of the subclass's table. It returns true only if the statement completed
   * without a SQLiteException.
   */
  public synchronized boolean clearAll() {
    boolean rv = false;
    try {
      database.execSQL("delete from " + getTableName());
      rv = true;
    } catch (SQLiteException sle) {
      sle.printStackTrace();
    }

    return rv;
  }

  protected abstract String getTableName();

  protected final synchronized EyeFiDatabase getHelperDB() {
    return helperDb;
  }

  protected synchronized void setHelperDB(EyeFiDatabase db) {
    helperDb = db;
  }

  /**
   * Reopens a writable connection from the helper when none is cached, for example after
   * setHelperDB. It returns null when neither a connection nor a helper is set.
   */
  protected final synchronized SQLiteDatabase getMyDB() {
    if (database != null) {
      return database;
    }

    if (helperDb != null) {
      database = helperDb.getWritableDatabase();
      database.setLocale(Locale.getDefault());
      database.setLockingEnabled(true);
    }
    return database;
  }
}
