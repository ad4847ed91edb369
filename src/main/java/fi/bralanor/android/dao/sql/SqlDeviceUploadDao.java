/*
 * Keeps card upload records in the deviceUploads table, looked up by signature. addUpload inserts
 * a row and writes the new row id back into the upload as its file id. One updateUpload rewrites a
 * fixed set of columns, but only when a row with the signature exists; the other applies an
 * arbitrary map of column names to values. getUpload and getUploads both read through
 * queryUploads, which builds a map from signature to upload. A null file name is stored as an
 * empty string.
 */
package fi.bralanor.android.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import fi.bralanor.android.dao.IDeviceUploadDao;
import fi.bralanor.card.EyeFiCardUpload;

import java.util.HashMap;
import java.util.Map;

public class SqlDeviceUploadDao extends SqlBaseDao implements
    IDeviceUploadDao {
  private final String tag = "SqlDeviceUploadDao";
  public static final String UPLOAD_SEL = "SELECT signature from deviceUploads" +
  		" where signature= '";

  @Override
  protected String getTableName() {
    return "deviceUploads";
  }

  @Override
  public boolean addUpload(EyeFiCardUpload upload) {
    boolean rv = true;

    ContentValues cv = new ContentValues();
    cv.put("signature", upload.getSignature());
    cv.put("mac", upload.getMac());
    cv.put("size", upload.getFileSize());
    String fileName = upload.getFileName();
    if (fileName == null) {
      fileName = "";
    }
    cv.put("filename", fileName);
    cv.put("sync_status", upload.getSyncStatus());
    cv.put("transfer_start_time", upload.getTransferStartTime());
    cv.put("flags", upload.getFlags());
    cv.put("completed", upload.isComplete() ? 1 : 0);

    // insert returns -1 on failure, and that -1 is stored as the upload's file id as well as
    // making the result false.
    long result = getMyDB().insert("deviceUploads", null, cv);
    upload.setFileId((int) result);

    if (result == -1) {
      rv = false;
    }

    return rv;
  }

  @Override
  public EyeFiCardUpload getUpload(String signature) {
    // Looks up the map by the exact signature passed in, so it returns null when no row matches.
    // If several rows share the signature, the last one read is returned.
    return queryUploads("where signature = ?",
        new String[] { String.valueOf(signature) })
        .get(signature);
  }

  public boolean uploadInDatabase(String signature) {
    boolean result = false;
    Cursor cursor =
      getMyDB().rawQuery("SELECT signature from deviceUploads where signature=?",
        new String[] { String.valueOf(signature) });
    if (cursor != null) {
      // True when at least one row carries the signature.
      if (cursor.getCount() > 0) {
        result = true;
      }

      cursor.close();
    }
    return result;

  }

  @Override
  public Map<String, EyeFiCardUpload> getUploads() {
    // An empty selection makes queryUploads read every row of the table.
    return queryUploads("", null);
  }

  @Override
  public boolean updateUpload(EyeFiCardUpload upload) {
    boolean rv = false;
    // When no row has this signature nothing is written and false is returned. Mac and signature
    // are never rewritten here.
    if (uploadInDatabase(upload.getSignature())) {
      ContentValues cv = new ContentValues();
      cv.put("size", upload.getFileSize());
      String fileName = upload.getFileName();
      if (fileName == null) {
        fileName = "";
      }

      cv.put("filename", fileName);
      cv.put("sync_status", upload.getSyncStatus());
      cv.put("flags", upload.getFlags());
      cv.put("transfer_start_time", upload.getTransferStartTime());
      cv.put("completed", upload.isComplete() ? 1 : 0);

      long result =
        getMyDB().update("deviceUploads", cv,
          "signature=?", new String[] { String.valueOf(upload.getSignature()) });
      if (result != -1) {
        rv = true;
      }
    }

    return rv;
  }

  @Override
  public boolean updateUpload(EyeFiCardUpload upload,
      Map<String, Object> params) {
    boolean rv = false;

    ContentValues cv = new ContentValues();
    // Map keys are used directly as column names. Only String, Integer and Boolean values are
    // copied, and entries of any other type are skipped without notice. If nothing is copied, the
    // empty values make SQLiteDatabase.update throw IllegalArgumentException.
    for (Map.Entry<String, Object> entry : params.entrySet()) {
      Object o = entry.getValue();
      if (o instanceof String) {
        cv.put(entry.getKey(), o.toString());
      } else if (o instanceof Integer) {
        cv.put(entry.getKey(), Integer.parseInt(o.toString()));
      } else if (o instanceof Boolean) {
        cv.put(entry.getKey(), Boolean.parseBoolean(o.toString()));
      }
    }

    int result =
      getMyDB().update("deviceUploads", cv,
        "signature = ?", new String[] { String.valueOf(upload.getSignature()) });
    // Unlike the other updateUpload, success here requires at least one changed row.
    if (result > 0) {
      rv = true;
    }

    return rv;
  }

  @Override
  public boolean deleteUpload(String signature) {
    boolean rv = false;
    try {
      // delete reports a row count, so the result is true even when nothing was deleted.
      long result =
        getMyDB().delete("deviceUploads", "signature=?",
          new String[] { String.valueOf(signature) });
      if (result != -1) {
        rv = true;
      }
    } catch (SQLiteException sle) {
      sle.printStackTrace();
    }
    return rv;
  }

  /**
   * The selection is appended right after the table name, so callers pass a whole "where ..."
   * clause or an empty string.
   */
  private Map<String, EyeFiCardUpload> queryUploads(String selection, String[] selectionArgs) {
    Map<String, EyeFiCardUpload> entries = new HashMap<String, EyeFiCardUpload>();
    try {
      Cursor cursor =
        getMyDB().rawQuery(
          "SELECT _id, filename, signature, mac, size, sync_status,"
              + " flags, completed, transfer_start_time from deviceUploads " +
              selection
              , selectionArgs);
      for (int i = 0, len = cursor.getCount(); i < len; ++i) {
        if (cursor.moveToPosition(i)) {
          EyeFiCardUpload entry = new EyeFiCardUpload();
          entry.setFileId(cursor.getInt(cursor.getColumnIndex("_id")));
          entry.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
          entry.setMac(cursor.getString(cursor.getColumnIndex("mac")));
          entry.setFileName(cursor.getString(cursor.getColumnIndex("filename")));
          entry.setFileSize(cursor.getInt(cursor.getColumnIndex("size")));
          entry.setSyncStatus(cursor.getInt(cursor.getColumnIndex("sync_status")));
          entry.setFlags(cursor.getInt(cursor.getColumnIndex("flags")));
          entry.setTransferStartTime(cursor.getLong(cursor.getColumnIndex("transfer_start_time")));
          // Only a stored 1 counts as complete; any other value reads as incomplete.
          entry.setComplete(cursor.getInt(cursor.getColumnIndex("completed")) == 1);

          // Rows are keyed by signature, so a later row with the same signature overwrites an
          // earlier one in the map.
          entries.put(entry.getSignature(), entry);
        }
      }
      cursor.close();
    } catch (SQLiteException sle) {
      sle.printStackTrace();
    }
    return entries;
  }

}
