/*
 * Stores WifiConfiguration entries in the SQLite table wifiConfiguration. The four allowed-*
 * BitSets are saved as ints through BitSetUtil and rebuilt in readNetwork on read. addNetwork
 * inserts a new row or overwrites a matching one, found through getNetwork by BSSID, or by SSID
 * plus an empty BSSID for networks entered by hand. Both read paths strip single quotes from SSID
 * and BSSID.
 */
package fi.bralanor.android.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.wifi.WifiConfiguration;
import android.util.Log;

import fi.bralanor.android.dao.IWifiDao;
import fi.bralanor.android.utils.BitSetUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class SqlWifiDao extends SqlBaseDao implements IWifiDao {

	@Override
	public boolean addNetwork(WifiConfiguration config) {
		boolean ret = true;
		ContentValues configValues;


        configValues = new ContentValues();
 		configValues.put("ssid", config.SSID);
 		configValues.put("bssid", config.BSSID);
 		configValues.put("group_cipher", BitSetUtil.bitsetToInt(config.allowedGroupCiphers));
 		configValues.put("key_mgmt", BitSetUtil.bitsetToInt(config.allowedKeyManagement));
 		configValues.put("pairwise_cipher", BitSetUtil.bitsetToInt(config.allowedPairwiseCiphers));
 		configValues.put("protocol", BitSetUtil.bitsetToInt(config.allowedProtocols));
 		// flags is always written as 0 and, like priority, is not read back by readNetwork.
 		configValues.put("flags", 0);
 		// A null key is stored as an empty string, so it reads back as "" rather than null.
 		configValues.put("psk", config.preSharedKey == null ? "" : config.preSharedKey);
 		configValues.put("priority", config.priority);

	        // The existing entry is looked up by BSSID; a network added by hand has none (""), so its SSID is matched too.
	        String ssid = "".equals(config.BSSID) ? config.SSID : null;
	        // A null BSSID skips the lookup, so such a config is always inserted as a new row.
	        WifiConfiguration origConfig = config.BSSID == null ? null : getNetwork(ssid, config.BSSID);

	        try {
	        	if (origConfig != null) {
	        		String whereClause = ssid == null ? "bssid=?" : "ssid=? and bssid=?";
	        		Log.i("SqlWifiDao", "Updating network, bssid='" + config.BSSID + "'");
	        		// Overwrites every column, SSID included, of all rows with this BSSID (and that SSID, when added by hand).
	        		ret = getMyDB().update("wifiConfiguration", configValues, whereClause, ssid == null
	        				? new String[]{String.valueOf(config.BSSID)} : new String[]{ssid, config.BSSID}) != -1;	
	        	} else {
	        		Log.i("SqlWifiDao", "Inserting SoftAP  " + config.SSID + ":" + config.BSSID);
	        		// Unlike insert, insertOrThrow signals failure by throwing; a SQLiteException
	        		// is caught below and gives false.
	        		long id = getMyDB().insertOrThrow("wifiConfiguration", null, configValues);
	        		ret = id != -1;
 		}
 		} catch (SQLiteException sql) {
 			sql.printStackTrace();
 			ret = false;
 		}
	
		return ret;
	}

	@Override
	public boolean delNetworkBySSID(String ssid) {
		boolean ret = false;
		try {
			// String.valueOf turns a null ssid into the text "null". delete returns a row count,
			// so a run without an exception gives true even when nothing was deleted. Only networks
			// without a BSSID (added by hand) are matched; one with a BSSID is deleted by that.
			int count = getMyDB().delete("wifiConfiguration", "ssid=? and bssid=?", new String[]{String.valueOf(ssid), ""});	
			ret = count != -1;
		} catch (SQLiteException sql) {
			sql.printStackTrace();
		}
		return ret;
	}
	
	@Override
	public boolean delNetworkByBSSID(String bssid) {
		boolean ret = false;
		try {
			// Matches every row with this BSSID whatever its SSID, the same rows addNetwork
			// overwrites when it finds a match by BSSID.
			int count = getMyDB().delete("wifiConfiguration", "bssid=?", new String[]{String.valueOf(bssid)});	
			ret = count != -1;
		} catch (SQLiteException sql) {
			sql.printStackTrace();
		}
		return ret;
	}

	@Override
	public List<WifiConfiguration> getNetworks() {
		List<WifiConfiguration> list = new ArrayList<WifiConfiguration>();
		Cursor cursor = null;
		try {
			cursor = getMyDB().rawQuery("SELECT * from " + "wifiConfiguration", null);
			while (cursor.moveToNext()) {
				WifiConfiguration config = readNetwork(cursor);
				// Every single quote is removed, so 'Home' becomes Home; getNetwork does the same,
				// so both read paths agree.
				config.BSSID = config.BSSID.replaceAll("'", "");
				config.SSID = config.SSID.replaceAll("'", "");
				list.add(config);
			}
		} catch (SQLiteException sql) {
			sql.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
	
	private static WifiConfiguration readNetwork(Cursor cursor) {
		 // Only ssid, bssid, psk and the four BitSet columns are read; other WifiConfiguration
		 // fields keep their defaults.
		 WifiConfiguration config = new WifiConfiguration();
	     config.SSID = cursor.getString(cursor.getColumnIndex("ssid"));
	     config.BSSID = cursor.getString(cursor.getColumnIndex("bssid"));
	     config.preSharedKey = cursor.getString(cursor.getColumnIndex("psk"));
	     // Each BitSet is rebuilt into a fresh BitSet from the int that BitSetUtil.bitsetToInt
	     // wrote in addNetwork.
	     config.allowedGroupCiphers = BitSetUtil.intToBitSet(new BitSet(), 0, 32, cursor.getInt(cursor.getColumnIndex("group_cipher")));
	     config.allowedKeyManagement = BitSetUtil.intToBitSet(new BitSet(), 0, 32, cursor.getInt(cursor.getColumnIndex("key_mgmt")));
	     config.allowedPairwiseCiphers = BitSetUtil.intToBitSet(new BitSet(), 0, 32, cursor.getInt(cursor.getColumnIndex("pairwise_cipher")));
	     config.allowedProtocols = BitSetUtil.intToBitSet(new BitSet(), 0, 32, cursor.getInt(cursor.getColumnIndex("protocol")));
	     return config;
	}

	@Override
	public WifiConfiguration getNetwork(String ssid, String bssid) {
		WifiConfiguration config = null;
		List<String> args = new ArrayList<String>();
		// Placeholders and args are added in the same order, ssid then bssid, so each value binds
		// to the right column.
		String whereClause = (ssid == null && bssid == null ? "" :  " where ");
		if (ssid != null) {
			whereClause += "ssid=? ";
			args.add(ssid);
		}
		if (bssid != null) {
			args.add(bssid);
		}
        // For example, (A, B) gives where ssid=? and bssid=? with args [A, B]; (null, B) gives
        // where bssid=?; (A, null) gives where ssid=?; (null, null) has no where clause and
        // matches any row.
        String query = "SELECT * from " + "wifiConfiguration" + (bssid != null ?  whereClause + (ssid != null ? "and " : "") + "bssid=?" : whereClause);
        
        String debug = "getNetwork query=" + query;
        Cursor cursor  = getMyDB().rawQuery(query, args.toArray(new String[0]));
        // Only the first matching row is returned, even when several match; with no rows the
        // result is null.
        if (cursor.getCount() > 0 && cursor.moveToNext()) {
        	debug = "Found " + cursor.getCount() + " entries";
            config = readNetwork(cursor);
            config.SSID = config.SSID.replaceAll("'", "");
            config.BSSID = config.BSSID.replaceAll("'", "");
        }
        cursor.close();
        
		return config;
	}

	@Override
	protected String getTableName() {
		return "wifiConfiguration";
	}

}
