/*
 * Reads and writes firmware records in the firmwarelist SQLite table, one row per device mac
 * holding a firmware version and a file path. Rows become Firmware objects through
 * cursorToFirmware, which lowercases the mac, and the readers then strip single quotes from it.
 * insertOrUpdate looks the mac up with getFirmware and lets saveFirmware choose between an insert
 * and an update. SQLite errors are caught and printed, so callers get null, an empty map or false
 * rather than an exception.
 */
package fi.bralanor.android.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import fi.bralanor.android.dao.IFirmwareDao;
import fi.bralanor.android.domain.Firmware;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SqlFirmwareDao extends SqlBaseDao implements IFirmwareDao {
	
	@Override
	public Firmware getFirmware(String mac) {
		Firmware firmware = null;
		try {
			// The mac is bound as a query argument, so it must equal the stored text exactly; only
			// the first matching row is used.
			Cursor cursor = this.getMyDB().rawQuery(
					"SELECT * from firmwarelist where mac=?", new String[] {mac});
			if (cursor.moveToNext()) {
				firmware = cursorToFirmware(cursor);
				// After lowercasing, every single quote is removed, so a stored AB:CD wrapped in
				// single quotes comes back as ab:cd.
				firmware.setMac(firmware.getMac().replaceAll("'", ""));
				
			}else {
				firmware = null;
			}
			if (cursor != null){
				cursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return firmware;
	}

	@Override
	public Map<String, Firmware> getFirmwares() {
		Map<String, Firmware> firmwares = new ConcurrentHashMap<String, Firmware>();
		try {
			Cursor clientCursor = this.getMyDB().query("firmwarelist", null,
					null, null, null, null, null);
			try {
			while (clientCursor.moveToNext()) {
				Firmware firmware = cursorToFirmware(clientCursor);
				
				String macCleaned = firmware.getMac().replaceAll("'", "");
				firmware.setMac(macCleaned);

				String msg = "Adding device: " + firmware.getMac() + ", ver=" + firmware.getVersion();
				// Keyed by the cleaned mac; when two rows clean to the same key, the row read
				// later replaces the earlier one.
				firmwares.put(macCleaned, firmware);
			}
			} finally {
				clientCursor.close();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return firmwares;
	}

	@Override
	public boolean insertOrUpdate(Firmware firmware) {
		boolean result = false;
		boolean insert = true;
		// Finding an existing row with an exact mac match selects the update path; otherwise a new
		// row is inserted.
		Firmware fw = getFirmware(firmware.getMac());
		if (fw != null) {
			insert = false;
		}
		
		result = saveFirmware(firmware, insert);	
		return result;
	}

	@Override
	public boolean deleteFirmwareEntry(String mac) {
		boolean result = false;
		
		try {
			long ret = getMyDB().delete("firmwarelist", "mac=?", new String[] { mac });
			if (ret != -1)
				result = true;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@Override
	protected String getTableName() {
		return "firmwarelist";
	}	
	
	/**
	 * Columns are looked up by name, so the cursor must include mac, firmware_version and
	 * firmware_path.
	 */
	private static Firmware cursorToFirmware(Cursor cursor) {
		Firmware firmware = new Firmware();
		
		firmware.setMac(cursor.getString(cursor.getColumnIndex("mac")));
		if (firmware.getMac() != null) {
			firmware.setMac(firmware.getMac().toLowerCase());
		}
		firmware.setVersion(cursor.getString(cursor.getColumnIndex("firmware_version")));
		firmware.setFilepath(cursor.getString(cursor.getColumnIndex("firmware_path")));
		
		return firmware;
	}
	
	private boolean saveFirmware(Firmware firmware, boolean insert) {
		boolean result = true;
		ContentValues values = new ContentValues();
		
		// A null version or path is stored as the text unknown, so neither column is written as
		// null.
		if (firmware.getVersion() != null)
			values.put("firmware_version", firmware.getVersion());
		else
			values.put("firmware_version", "unknown");
		
		if (firmware.getFilepath() != null) {
			values.put("firmware_path", firmware.getFilepath());
		} else {
			values.put("firmware_path", "unknown");
		}

		try {
			if (insert) {
				// The mac goes into the values only on insert; an update finds the row by mac in
				// its where clause and leaves the key as it is.
				values.put("mac", firmware.getMac());
				Log.i("SqlFirmwareDao", "Inserting firmware " + firmware.getMac());
				// The insert path returns here and skips the log below.
				return getMyDB().insertOrThrow("firmwarelist", null, values) == -1 ? false : true;
			} else {
				result = getMyDB().update("firmwarelist", values, "mac=?", new String[] { firmware.getMac() }) == -1 ? false : true;
			}
			Log.i("SqlFirmwareDao", "Update: device " + firmware.getMac() + 
					" ver: " + firmware.getVersion() +
					" path: " + firmware.getFilepath() + 
					" successful(" + result + "): ");

		} catch (SQLiteException e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}

}
