/*
 * Keeps the onlineTracker table of uploaded photos and videos in step with upload records from a
 * server. updateUpload is the main path: it builds a full row from an EyeFiServerUpload and looks
 * for an existing row by server file id. With no match it inserts through the EyeFiViewProvider
 * content resolver; with a match it writes only the columns that needUpdate reports as changed.
 * Count and range queries select rows by upload or capture date and by media_type,
 * cursorToPhotoInfo maps each row to a PhotoInfo, and query, insert and update pass raw calls
 * straight through to the table.
 */
package fi.bralanor.android.dao.sql;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import fi.bralanor.android.dao.IPhotoDao;
import fi.bralanor.android.providers.EyeFiViewProvider;
import fi.bralanor.api.domain.EyeFiServerUpload;

import java.util.ArrayList;
import java.util.List;

public class SqlPhotoDao extends SqlBaseDao implements IPhotoDao {

	@Override
	protected String getTableName() {
		return "onlineTracker";
	}

	/**
	 * Latitude and longitude are collected only when the original has none and info has one. City,
	 * state and description are collected only when both are non-null, info's is non-empty and
	 * they differ. Each thumbnail URL is collected when both are non-null and differ, so a null
	 * original text field is never filled from info.
	 */
	@Override
	public ContentValues needUpdate(PhotoInfo info,
			PhotoInfo original) {
		ContentValues values = new ContentValues();


		if ( original.lat == null && info.lat != null ) {
			values.put("latitude", info.lat);
		}
		if ( original.lng == null && info.lng != null ) {
			values.put("longitude", info.lng);
		}
		if ( original.city != null && info.city != null && info.city.length() > 0 && !original.city.equals(info.city) ) {
			values.put("city", info.city);
		}
		if ( original.state != null && info.state != null && info.state.length() > 0 && !original.state.equals(info.state)) {
			values.put("state", info.state);
		}
		if ( original.desc != null && info.desc != null && info.desc.length() > 0 && !original.desc.equals(info.desc)) {
			values.put("description", info.desc);
		}
		if (original.tinyUrl != null && info.tinyUrl != null && !original.tinyUrl.equals(info.tinyUrl)) {
			values.put("thumb_url_tiny", info.tinyUrl);
		}
		if (original.smallUrl != null && info.smallUrl != null && !original.smallUrl.equals(info.smallUrl)) {
			values.put("thumb_url_small", info.smallUrl);
		}
		if (original.mediumUrl != null && info.mediumUrl != null && !original.mediumUrl.equals(info.mediumUrl)) {
			values.put("thumb_url_medium", info.mediumUrl);
		}
		if (original.largeUrl != null && info.largeUrl != null && !original.largeUrl.equals(info.largeUrl)) {
			values.put("thumb_url_large", info.largeUrl);
		}

		return values;
	}

	/**
	 * Used by updateUpload. A column from values is kept when it is present and non-null (for
	 * city, state and description also non-empty) and the original field is null or different.
	 * Example: original city A and values city B give {city: B}; an empty values city adds
	 * nothing.
	 */
	public ContentValues needUpdate(PhotoInfo original, ContentValues values) {
		ContentValues returnValues = new ContentValues();

		// Any exception thrown in here ends the comparison quietly and returns whatever columns
		// were collected before it.
		try {

			Double lat = null;
			Double lng = null;
			if ( values.containsKey("latitude") ) {
				lat = values.getAsDouble("latitude");
			}
			// Double.equals compares exact values, so any difference, however small, counts as a
			// change.
			if ( lat != null && ( original.lat == null || !original.lat.equals(lat)) ) {
				returnValues.put("latitude", lat);
			}
			if ( values.containsKey("longitude") ) {
				lng = values.getAsDouble("longitude");
			}
			if ( lng != null && ( original.lng == null || !original.lng.equals(lng)) ) {
				returnValues.put("longitude", lng);
			}
			String cur = values.getAsString("city");
			if ( cur != null && cur.length() > 0 
					&& ( original.city == null || !cur.equals(original.city)) ) {
				returnValues.put("city", cur);
			}
			cur = values.getAsString("state");
			if ( cur != null && cur.length() > 0 && 
					( original.state == null || !cur.equals(original.state))) {
				returnValues.put("state", cur);
			}
			cur = values.getAsString("description");
			if ( cur != null && cur.length() > 0
					&& ( original.desc == null || !cur.equals(original.desc))) {
				returnValues.put("description", cur);
			}

			String tiny = values.getAsString("thumb_url_tiny");
			String small = values.getAsString("thumb_url_small");
			String medium = values.getAsString("thumb_url_medium");
			String large = values.getAsString("thumb_url_large");

			// Thumbnail URLs have no empty-string check, so an empty URL that differs from the
			// stored one is still collected.
			if ( tiny != null && (original.tinyUrl == null || !tiny.equals(original.tinyUrl) )) {
				returnValues.put("thumb_url_tiny", tiny);
			}

			if ( small != null && (original.smallUrl == null || !small.equals(original.smallUrl))) {
				returnValues.put("thumb_url_small", small);
			}

			if ( medium != null && (original.mediumUrl == null || !medium.equals(original.mediumUrl))) {
				returnValues.put("thumb_url_medium", medium);
			}

			if ( large != null && (original.largeUrl == null || !large.equals(original.largeUrl))) {
				returnValues.put("thumb_url_large", large);
			}

		} catch (Exception e) {
		}

		return returnValues;
	}




	@Override
	public int getPhotoCount(int startTime, int endTime,
			int mediaType) {

		int count = 0;

		// mediaType 1 selects the upload date, anything else the capture date
		String dateField;
		if (mediaType == 1) {
			dateField = "date_added";
		} else {
			dateField = "datetaken";
		}

		// startTime is inclusive and endTime exclusive: with 100 and 200, rows dated 100 through
		// 199 are counted, and only rows with media_type 1 or 4.
		String sql = "SELECT COUNT(*) " +
				"from " + getTableName() +
				" WHERE "
				+ " " + dateField + " >= ? AND " + dateField + " < ? "
				+ " AND media_type in (1,4) ";
		
		Cursor cursor = getMyDB().rawQuery(sql, new String[] {String.valueOf(startTime), String.valueOf(endTime)} );

		if (cursor == null) {
			return count;
		}	


		// COUNT(*) yields one row even when nothing matches, giving 0.
		if (cursor.moveToNext()) {
			count = cursor.getInt(0);
			cursor.close();
		}

		return count;

	}

	@Override
	public int getVideoCount(int startTime, int endTime, int mediaType) {

		int count = 0;

		String dateField;
		if (mediaType == 1) {
			dateField = "date_added";
		} else {
			dateField = "datetaken";
		}

		String sql = "SELECT COUNT(*) " +
				"from " + getTableName() +
				" WHERE "
				+ " " + dateField + " >= ? AND " + dateField + " < ? "
				+ " AND media_type = 2";
		
		Cursor cursor = getMyDB().rawQuery(sql, new String[] {String.valueOf(startTime), String.valueOf(endTime)} );

		if (cursor == null) {
			return count;
		}	

		if (cursor.moveToNext()) {
			count = cursor.getInt(0);
			cursor.close();
		}

		return count;

	}

	/**
	 * Columns are read by name, so the cursor must include every column listed here, as the SELECT
	 * * queries in this class do.
	 */
	private static PhotoInfo cursorToPhotoInfo(Cursor cursor){


		PhotoInfo photoInfo = new PhotoInfo();
		
		photoInfo.signature = cursor.getString(cursor.getColumnIndex("signature"));
		
		photoInfo.tinyUrl = cursor.getString(cursor.getColumnIndex("thumb_url_tiny"));
		photoInfo.smallUrl = cursor.getString(cursor.getColumnIndex("thumb_url_small"));
		photoInfo.mediumUrl = cursor.getString(cursor.getColumnIndex("thumb_url_medium"));
		photoInfo.largeUrl = cursor.getString(cursor.getColumnIndex("thumb_url_large"));
		photoInfo.path = cursor.getString(cursor.getColumnIndex("_data"));
		
		photoInfo.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
		photoInfo.serverFileId = cursor.getLong(cursor.getColumnIndex("server_file_id"));
		photoInfo.source = cursor.getInt(cursor.getColumnIndex("online_source"));
		
		photoInfo.fileSize = cursor.getLong(cursor.getColumnIndex("filesize"));
		photoInfo.fileName = cursor.getString(cursor.getColumnIndex("filename"));
		photoInfo.uploadDate = cursor.getInt(cursor.getColumnIndex("date_added"));
		photoInfo.dateTaken = cursor.getInt(cursor.getColumnIndex("datetaken"));
		// media_type and orientation are narrowed to byte, keeping only the low eight bits.
		photoInfo.mediaType = (byte) cursor.getInt(cursor.getColumnIndex("media_type"));
		photoInfo.orientation = (byte) cursor.getInt(cursor.getColumnIndex("orientation"));
		photoInfo.country = cursor.getString(cursor.getColumnIndex("country"));
		photoInfo.city = cursor.getString(cursor.getColumnIndex("city"));
		photoInfo.state = cursor.getString(cursor.getColumnIndex("state"));
		photoInfo.mac = cursor.getString(cursor.getColumnIndex("mac"));
		
		photoInfo.lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
		photoInfo.lng = cursor.getDouble(cursor.getColumnIndex("longitude"));

		return photoInfo;
	}

	@Override
	public List<PhotoInfo> getPhotoRange(long startTime, long endTime, int mediaType) {

		List<PhotoInfo> range = new ArrayList<PhotoInfo>();
		
		String dateField;
		if (mediaType == 1) {
			dateField = "date_added";
		} else {
			dateField = "datetaken";
		}

		// For equal arguments, returns the rows that getPhotoCount counts, in whatever order
		// SQLite yields them, since no ORDER BY is given.
		String sql = "SELECT * " +
				"from " + getTableName() +
				" WHERE "
				+ " " + dateField + " >= ? AND " + dateField + " < ? "
				+ " AND media_type in (1,4) ";
		
		Cursor cursor = getMyDB().rawQuery(sql, new String[] {String.valueOf(startTime), String.valueOf(endTime)} );

		if (cursor == null) {
			return range;
		}	

		while (cursor.moveToNext()) {
			range.add(cursorToPhotoInfo(cursor));
		}
		cursor.close();

		return range;
	}

	@Override
	public List<String> getPhotoRangeThumb(long startTime, long endTime, int mediaType) {
		return null;
	}


	@Override
	public List<IPhotoDao.BasicPhotoInfo> getBasicPhotoInfoByRange(long startTime, long endTime, int mediaType) {
		return null;
	}

	@Override
	public BasicPhotoInfo getBasicPhotoInfo(long srcId) {
		return null;
	}
	
	
	@Override
	public PhotoInfo getPhotoInfoByServerId(long serverId){
		PhotoInfo info = null;
		
		String sql = "SELECT * " +
				"from " + getTableName() +
				" WHERE server_file_id = "
				+ serverId;
		
		
		// Only the first row with this server_file_id is mapped; null means no row matched.
		Cursor cursor = getMyDB().rawQuery(sql, null);
		if (cursor == null) {
			return info;
		}
		// The finally block closes the cursor even when mapping the row throws.
		try {
			if (cursor.moveToNext()) {
				info = cursorToPhotoInfo(cursor);
			}
		} finally {
			cursor.close();
		}
		return info;
	}
	
	@Override
	public PhotoInfo getPhotoInfoByRow(long row){
		PhotoInfo info = null;
		
		// Same lookup as getPhotoInfoByServerId, keyed on the _id row id instead.
		String sql = "SELECT * " +
				"from " + getTableName() +
				" WHERE _id = "
				+ row;
		
		
		Cursor cursor = getMyDB().rawQuery(sql, null);
		if (cursor == null) {
			return info;
		}
		
		try {
			if (cursor.moveToNext()) {
				info = cursorToPhotoInfo(cursor);
			}
		} finally {
			cursor.close();
		}
		return info;
	}



	public boolean addPhoto(PhotoInfo info) {
		return false;
	}


	public boolean delPhoto(long srcId) {
		return false;
	}

	public boolean delPhotoByRow(long id) {
		return false;
	}
	
	@Override
	public int updateUpload(String signature, EyeFiServerUpload upload){
		// 2 = inserted, 3 = updated or already current, 0 = failed
		int result = 2;
		
		String msg = "updateUpload: " + signature + ", name: " + upload.getFileName();
		msg += "     uploadDate" + upload.getStartTime() + ", taken: " + upload.getTakenTime(); 
		
		ContentValues values = new ContentValues();
		// Builds every column of a full row; the insert path writes all of them, while the update
		// path writes only the subset that needUpdate finds changed.
		values.put("date_modified", 0);
		values.put("display_name", upload.getFileName());
		if( upload.getMediaType() == 1 ) {
			values.put("mime_type", "image/jpeg");
		}else if ( upload.getMediaType() == 2 ){
			values.put("mime_type", "video/*");
		}else {
			values.put("mime_type", "image/*");
		}
		
		values.put("signature", signature);		
		values.put("server_file_id", upload.getId());
		values.put("thumb_url_tiny", upload.getTinyUrl());
		values.put("thumb_url_small", upload.getSmallUrl());
		values.put("thumb_url_medium", upload.getMediumUrl());
		values.put("thumb_url_large", upload.getLargeUrl());
		values.put("_data", upload.getUrl());
		values.put("online_source", 1);
		values.put("date_added", upload.getStartTime());
		// The taken time is multiplied by 1000, so 1,500 is stored as 1,500,000, while the start
		// time goes into date_added unscaled.
		values.put("datetaken", upload.getTakenTime() * 1000L);
		values.put("filesize", upload.getFileSize());
		values.put("filename", upload.getFileName());
		values.put("media_type", upload.getMediaType());
		values.put("orientation", upload.getOrientation());
		
		// Location text is added only when non-empty and coordinates only when non-null, so an
		// absent value never reaches needUpdate as a change.
		if ( upload.getCountry() != null && upload.getCountry().length() > 0 )
			values.put("country", upload.getCountry());
		if ( upload.getCity() != null &&  upload.getCity().length() > 0)
			values.put("city", upload.getCity());
		if ( upload.getState() != null && upload.getState().length() > 0 )
			values.put("state", upload.getState());
		if (upload.getLatitude() != null )
			values.put("latitude", upload.getLatitude());
		if (upload.getLongitude() != null )
			values.put("longitude", upload.getLongitude());
		
		values.put("mac", upload.getMac());
			
		
		// Whether the row exists is decided by server file id, not by signature, so a later record
		// with the same id updates the first row.
		PhotoInfo curInfo = getPhotoInfoByServerId(upload.getId());
		
		if ( curInfo == null ) {		
			msg = "Inserting new view item: " + upload.getId() + ", sig=" + signature;
	  		
			try {
				// Inserts through the content provider rather than this table directly; result
				// stays 2 unless the insert throws SQLException.
				mContext.getContentResolver().insert(EyeFiViewProvider.CONTENT_URI, values);
			} catch (SQLException e) {
				result = 0;
			}
			
			
		}else if ( curInfo.rowId == -1 ) {
			// A row id of -1 is reported as 0 without writing anything.
			result = 0;
			
		}else {			
			// Only changed columns are sent; an empty diff means the stored row already matches,
			// and nothing is written.
			ContentValues diffs = needUpdate(curInfo, values);
			if (diffs.size() == 0 ) {
				Log.i("SqlPhotoDao", "Info current for: " + upload.getId() );
				result = 3;
			}else {
				msg = "Update view item: " + upload.getId() + ", sig=" + signature;

				String where = "server_file_id = " + upload.getId();
				// The row id is appended to the provider URI and the server_file_id where clause
				// is passed as well; zero or fewer affected rows reports 0.
				Uri content = ContentUris.withAppendedId(EyeFiViewProvider.CONTENT_URI, curInfo.rowId);
				int ret = mContext.getContentResolver().update(content, diffs, where, null);
				
				if ( ret <= 0 ) {
					result = 0;
				}else {
					result = 3;
				}
			}
		}
		
		
		return result;
	}
	
	
	public int updateUpload(long rowId, String signature, EyeFiServerUpload upload){
		return 0;
	}
	
	@Override
	public Cursor query(String[] projection, String selection,
			String[] selectionArgs, String groupBy, String having,
			String sortOrder) {
		// Passes through to the table with no added filter; the returned cursor belongs to the
		// caller, who must close it.
		return getMyDB().query(
				getTableName(),
				projection,
				selection, 
				selectionArgs,
				groupBy,
				having,
				sortOrder);
	}
	
	
	@Override
	public long insert(String nullColumnHack, ContentValues initialValues) {
		// Returns the new row id, or -1 on failure, as SQLiteDatabase.insert does.
		return getMyDB().insert(getTableName(), nullColumnHack, initialValues);
	}
	
	@Override
	public int update(ContentValues values, String whereClause,
			String[] whereArgs) {
		return getMyDB().update(getTableName(), values, whereClause, whereArgs);
	}

}
