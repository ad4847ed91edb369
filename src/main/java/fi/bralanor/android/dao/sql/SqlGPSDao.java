/*
 * Stores GPS fixes in the gpsLog table, one row per fix with a timestamp, latitude, longitude,
 * altitude, accuracy and provider code. addEntry writes rows, and getFix and getEntries read them
 * back ordered by timestamp, with loadGpsInfo turning the current cursor row into a GpsInfo.
 * truncateSize and truncateDate remove rows, either by timestamp order or against a cutoff, and
 * both use getCount for the row total.
 */
package fi.bralanor.android.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.format.DateUtils;

import fi.bralanor.android.dao.IGPSDao;
import fi.bralanor.android.utils.GpsInfo;

import java.util.ArrayList;
import java.util.List;

public class SqlGPSDao extends SqlBaseDao implements IGPSDao {

	@Override
	protected String getTableName() {
		return "gpsLog";
	}	
	@Override
	public boolean addEntry(long timestamp, double lat, double lng, double alt, double accuracy, int provider) {
		ContentValues values = new ContentValues();
		values.put("timestamp", timestamp);
		values.put("gps_lat", lat);
		values.put("gps_lng", lng);
		values.put("gps_alt", alt);
		values.put("gps_provider", provider);
		values.put("gps_accuracy", accuracy);
		
		// insert returns -1 on failure, so true means a row id came back.
		return (getMyDB().insert(getTableName(), null, values) == -1) ? false : true;
	}
	
	@Override
	public boolean delEntry(long id) {
		// True only when at least one row with this _id was removed.
		return getMyDB().delete(getTableName(), "_id=" + id, null) > 0 ? true : false;
	}
	
	/**
	 * count(*) yields exactly one row even for an empty table, so the unchecked moveToNext still
	 * lands on a row.
	 */
	public int getCount(){
		Cursor c = null;
		c = getMyDB().rawQuery("SELECT count(*) FROM " + getTableName(), null);		
		c.moveToNext();
		int result = c.getInt(0);
		c.close();
		return result;
	}
	@Override
	public boolean truncateSize(long count) {
		boolean res = false;
		int currentSize = getCount();
		// Nothing is deleted when the table holds count rows or fewer; res stays false on both
		// paths.
		if (currentSize <= count) {
			return res;
		}
			
		// Selects the count rows with the smallest timestamps and deletes each one through
		// delEntry, one statement per row.
		StringBuilder queryBuilder = new StringBuilder(300);
		queryBuilder.append("SELECT _id, timestamp FROM ").append(getTableName());
		queryBuilder.append(" ORDER BY timestamp ASC ");
		queryBuilder.append(" LIMIT " + count);
				
		Cursor cursor = getMyDB().rawQuery(queryBuilder.toString(), null);
		if (cursor != null) {
			int cleaned = 0;
			while (cursor.moveToNext()) {
				delEntry(cursor.getLong(0));
				cleaned++;
			}
			cursor.close();
		}
		return res;
	}
	
	@Override
	public boolean truncateDate(long date) {
		boolean res = false;
		int currentSize = getCount();
		
		StringBuilder queryBuilder = new StringBuilder(300);
		queryBuilder.append("DELETE FROM ").append(getTableName());
		// Rows strictly older than date are removed; a row whose timestamp equals date stays.
		queryBuilder.append(" WHERE timestamp<" + date);
		getMyDB().execSQL(queryBuilder.toString());
		
		String msg = "Cleaned " + (currentSize - getCount()) + " gps entries ";
	
		return res;
	}
	
	@Override
	public GpsInfo loadGpsInfo(Cursor cursor) {

		GpsInfo ret = new GpsInfo();
		ret.time = cursor.getLong(cursor.getColumnIndex("timestamp"));
		ret.lat = cursor.getDouble(cursor.getColumnIndex("gps_lat"));
		ret.lng = cursor.getDouble(cursor.getColumnIndex("gps_lng"));
		ret.alt = cursor.getDouble(cursor.getColumnIndex("gps_alt"));
		ret.provider = cursor.getInt(cursor.getColumnIndex("gps_provider"));
		// Accuracy is read with getInt, so a fractional value written by addEntry comes back as a
		// whole number.
		ret.acc = cursor.getInt(cursor.getColumnIndex("gps_accuracy"));
		

		return ret;
	}
	@Override
	public List<GpsInfo> getFix(long timestamp, int provider) {
		// Uses one hour on each side: for timestamp 10,000,000 it selects rows from 6,400,000 to
		// 13,600,000 inclusive.
		return getFix(timestamp, provider, DateUtils.HOUR_IN_MILLIS, DateUtils.HOUR_IN_MILLIS );
	}
	
	@Override
	public Cursor getEntries() {
		StringBuilder queryBuilder = new StringBuilder(300);		
		queryBuilder.append("SELECT * FROM ").append(getTableName());
		queryBuilder.append(" WHERE ").append("timestamp >  0");
		queryBuilder.append(" ORDER BY timestamp ASC");	
	  	
		return getMyDB().rawQuery(queryBuilder.toString(), null);

	}
	@Override
	public List<GpsInfo> getFix(long timestamp, int provider, long timeBefore, long timeAfter) {

		long beforeTimestamp = timestamp - timeBefore;
		long afterTimestamp = timestamp + timeAfter;

		StringBuilder queryBuilder = new StringBuilder(300);		
		queryBuilder.append("SELECT * FROM ").append(getTableName());
		queryBuilder.append(" WHERE ");
		// Passing -1 for either bound drops the time window and matches every positive timestamp
		// instead; provider -1 matches any provider.
		if ( timeBefore != -1 && timeAfter != -1 ){
			queryBuilder.append( "timestamp >= " + beforeTimestamp  + " AND ");
			queryBuilder.append( "timestamp <= " + afterTimestamp );
		}else{
			queryBuilder.append( "timestamp > 0 ");
		}
		if (provider != -1) {
			queryBuilder.append( " AND gps_provider=" + provider);	
		}
		queryBuilder.append(" ORDER BY timestamp ASC ");
		
		String msg = "getFix: " + queryBuilder.toString();
		
		List<GpsInfo> ret = null;
		Cursor cursor = getMyDB().rawQuery(queryBuilder.toString(), null);
		
		if (cursor == null) {
			return ret;
		}
		
		// A query with no rows returns null rather than an empty list, so callers must check for
		// null.
		if (cursor.getCount() == 0) {
			cursor.close();
			return ret;
		}
		
		ret = new ArrayList<GpsInfo>();
		
		while (cursor.moveToNext()) {
			ret.add( loadGpsInfo(cursor) );
		}

		cursor.close();
		
		return ret;
	}
	
}
