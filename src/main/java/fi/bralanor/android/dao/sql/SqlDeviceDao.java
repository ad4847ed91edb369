/*
 * Stores Device records in the "devicelist" table, matched by mac. Reads go through
 * deviceFromCursor, which lowercases the mac and rebuilds a features map holding only "geo".
 * getDevice and getDevices also strip single quotes from the mac. insertOrUpdate looks up the mac
 * to choose between insert and update, and saveDevice then writes the columns, substituting fixed
 * placeholder values for a null name, keys, desktop id or brand. SQLite errors are caught and
 * printed, so the callers see null, an empty map or false instead.
 */
package fi.bralanor.android.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import fi.bralanor.android.dao.IDeviceDao;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.domain.Feature;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SqlDeviceDao extends SqlBaseDao implements IDeviceDao {

  @Override
  protected String getTableName() {
    return "devicelist";
  }

  @Override
  public Device getDevice(String mac) {
    Device entry = null;
    try {
      Cursor cursor =
        getMyDB().rawQuery("SELECT * from devicelist where mac=?",
          new String[] { mac });
      // Only the first matching row is read; any further rows with the same mac are ignored.
      if (cursor.moveToNext()) {
        entry = deviceFromCursor(cursor);
        entry.setMac(entry.getMac().replaceAll("'", ""));
      }
      if (cursor != null) {
        cursor.close();
      }
    } catch (SQLiteException sle) {
      sle.printStackTrace();
    }
    return entry;
  }

  @Override
  public Map<String, Device> getDevices() {
    // Each row is keyed by its cleaned mac, so a later row whose mac cleans to the same value
    // replaces an earlier one. Example: a stored "'00:1A'" is lowercased to "'00:1a'" and then
    // keyed as "00:1a".
    Map<String, Device> entriesByMac = new ConcurrentHashMap<String, Device>();
    try {
      Cursor cursor =
        getMyDB().query("devicelist", null, null, null, null, null, null);

      while (cursor.moveToNext()) {
        Device d = deviceFromCursor(cursor);
        d.setMac(d.getMac().replaceAll("'", ""));
        entriesByMac.put(d.getMac().replaceAll("'", ""), d);
      }
      cursor.close();
    } catch (SQLiteException sle) {
      sle.printStackTrace();
    }
    return entriesByMac;
  }

  /**
   * Always writes report_status 0, so updating an existing device through this overload resets
   * what reportStatus(mac) returns to false.
   */
  @Override
  public boolean insertOrUpdate(Device device) {
    boolean createNew = false;
    Device dbEntry = getDevice(device.getMac());
    if (dbEntry == null) {
      createNew = true;
    }
    return saveDevice(device, createNew, 0);
  }

  @Override
  public boolean insertOrUpdate(Device device, int reportStatus) {
    boolean createNew = false;
    Device dbEntry = getDevice(device.getMac());
    if (dbEntry == null) {
      createNew = true;
    }
    return saveDevice(device, createNew, reportStatus);
  }

  @Override
  public boolean deleteDevice(String mac) {
    boolean rv = false;
    try {
      // delete returns the number of rows removed, which is never -1. The result is therefore true
      // whenever no exception occurs, even if no row matched. A null mac becomes the text "null"
      // through String.valueOf.
      long result = getMyDB().delete("devicelist", "mac=?",
          new String[] { String.valueOf(mac) });
      if (result != -1) {
        rv = true;
      }
    } catch (SQLiteException sle) {
      sle.printStackTrace();
    }
    return rv;
  }

  private boolean saveDevice(Device d, boolean insert, int reportStatus) {
    boolean rv = true;
    ContentValues cv = new ContentValues();
    if (d.getName() != null) {
      cv.put("device_name", d.getName());
    } else {
      cv.put("device_name", "unknown");
    }

    if (d.getUploadKey() != null) {
      cv.put("upload_key", d.getUploadKey());
    } else {
      // A null key is stored as a fixed placeholder string, so the column always gets a value.
      cv.put("upload_key", "00000000000000000000000000000000");
    }

    // Stored as the decimal text of the value; deviceFromCursor reads it back with getInt.
    cv.put("upload_assist", d.getDesktopUploadAssist() + "");
    if (d.getDesktopId() != null) {
      cv.put("desktop_id", d.getDesktopId());
    } else {
      cv.put("desktop_id", "0");
    }

    if (d.getDownsyncKey() != null) {
      cv.put("downsync_key", d.getDownsyncKey());
    } else {
      cv.put("downsync_key", "00000000000000000000000000000000");
    }

    if (d.getBrand() != null) {
      cv.put("brand", d.getBrand());
    } else {
      cv.put("brand", "unknown");
    }

    cv.put("upload_policy", d.getUploadPolicy());
    cv.put("mode", d.getMode());
    cv.put("timestamp", d.getTimestamp());
    cv.put("type", d.getType());
    cv.put("endless_mem", d.getEndlessMemory());
    // Only the "geo" feature is saved, as 1 when enabled and 0 otherwise; any other features on
    // the device are not stored.
    cv.put("feature_geotag", d.hasFeatureEnabled("geo") ? 1 : 0);
    cv.put("def_ols_image", d.getDefaultJpegOnlineServiceProfile());
    cv.put("def_ols_raw", d.getDefaultRawOnlineServiceProfile());
    cv.put("def_ols_video", d.getDefaultVideoOnlineServiceProfile());
    cv.put("report_status", reportStatus);

    // Written only when non-null, so an update with a null firmware version keeps the value
    // already stored.
    if (d.getFirmwareVersion() != null) {
      cv.put("firmware_version", d.getFirmwareVersion());
    }

    try {
      long result;
      if (insert) {
        // The mac is written only on insert. An update locates the row by mac, so it never changes
        // that column.
        cv.put("mac", d.getMac());
        Log.i("SqlDeviceDao", "Inserting device " + d.getMac());
        result = getMyDB().insertOrThrow("devicelist", null, cv);
        if (result == -1) {
          rv = false;
        }
      } else {
        // update returns the count of affected rows, never -1, so rv stays true even when no row
        // matched.
        result =
          getMyDB().update("devicelist", cv, "mac=?", new String[] { d.getMac() });
        if (result == -1) {
          rv = false;
        }
        Log.i("SqlDeviceDao", "Update: device " + d.getMac() +
            " successful(" + rv + "): ");
      }
    } catch (SQLiteException sle) {
      sle.printStackTrace();
      rv = false;
    }
    return rv;
  }

  private static Device deviceFromCursor(Cursor cursor) {
    Device entry = new Device();
    entry.setMac(cursor.getString(cursor.getColumnIndex("mac")));
    // Lowercasing here means every mac returned by this DAO is lower case, whatever case was
    // stored.
    if (entry.getMac() != null) {
      entry.setMac(entry.getMac().toLowerCase());
    }
    entry.setName(cursor.getString(cursor.getColumnIndex("device_name")));
    int uploadPolicy =
      cursor.getInt(cursor.getColumnIndex("upload_policy"));
    entry.setUploadPolicy(uploadPolicy);

    entry.setUploadKey(cursor.getString(cursor.getColumnIndex("upload_key")));
    int mode = cursor.getInt(cursor.getColumnIndex("mode"));
    entry.setMode(mode);
    long timestamp =
      cursor.getLong(cursor.getColumnIndex("timestamp"));
    entry.setTimestamp(timestamp);
    int type = cursor.getInt(cursor.getColumnIndex("type"));
    entry.setType(type);
    int endlessMemory =
      cursor.getInt(cursor.getColumnIndex("endless_mem"));
    entry.setEndlessMemory(endlessMemory);
    String downsyncKey =
      cursor.getString(cursor.getColumnIndex("downsync_key"));
    entry.setDownsyncKey(downsyncKey);
    String desktopId = cursor.getString(cursor.getColumnIndex("desktop_id"));
    entry.setDesktopId(desktopId);
    String brand = cursor.getString(cursor.getColumnIndex("brand"));
    entry.setBrand(brand);
    entry.setDefaultJpegOnlineServiceProfile(cursor.getLong(cursor.getColumnIndex("def_ols_image")));
    entry.setDefaultRawOnlineServiceProfile(cursor.getLong(cursor.getColumnIndex("def_ols_raw")));
    entry.setDefaultVideoOnlineServiceProfile(cursor.getLong(cursor.getColumnIndex("def_ols_video")));
    entry.setFirmwareVersion(cursor.getString(cursor.getColumnIndex("firmware_version")));
    // Any exception while reading upload_assist gives the device an assist value of 0 instead of
    // failing the whole read.
    try {
      int uploadAssist =
        cursor.getInt(cursor.getColumnIndex("upload_assist"));
      entry.setDesktopUploadAssist(uploadAssist);
    } catch (Exception e) {
      entry.setDesktopUploadAssist(0);
    }
    {
      int geotag = cursor.getInt(cursor.getColumnIndex("feature_geotag"));
      // Only a stored value of exactly 1 sets both boolean arguments true; 0 or any other number
      // gives false for both.
      Feature geoFeature = new Feature("geo", geotag == 1, geotag == 1);
      Map<String, Feature> features = new HashMap<String, Feature>();
      features.put("geo", geoFeature);
      entry.setFeatures(features);
    }
    return entry;
  }

  /**
   * Reads report_status from the first row matching the mac. It returns true only for a non-zero
   * value, and false when there is no row or a SQLiteException occurs.
   */
  @Override
  public boolean reportStatus(String mac) {
    boolean rv = false;
    int reportInt = 0;
    try {
      Cursor cursor =
        getMyDB().rawQuery("SELECT * from devicelist where mac=?",
          new String[] { mac });
      if (cursor.moveToNext()) {
        reportInt =
          cursor.getInt(cursor.getColumnIndex("report_status"));
      }
      cursor.close();
    } catch (SQLiteException sle) {
      sle.printStackTrace();
    }
    if (reportInt != 0) {
      rv = true;
    }
    return rv;
  }

}
