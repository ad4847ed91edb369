/*
 * Looks up media files by path suffix and finds the earliest library timestamp, using the
 * MediaStore content provider through the context held in EyeFiAndroid.mContext. queryFile reads
 * the first matching row into a LibraryInfo by column position, so the projection arrays must keep
 * their order. queryEarliestDate runs the private date query once for images and once for videos
 * and keeps the smaller value. Every query closes its cursor in a finally block and turns a null
 * cursor, an empty result or an SQLiteException into a log line and a fallback value.
 */
package fi.bralanor.android.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.MediaStore;
import android.util.Log;

import fi.bralanor.android.EyeFiAndroid;

import java.io.File;

public class MediaLibraryUtils {
	public final static String TAG = "MediaLibraryUtils";
	
	/**
	 * Holds one library row. filename is the last path segment of data, and it stays null when
	 * data is null.
	 */
	public static class LibraryInfo {
		public long id;
		public long dateTaken;
		public long dateAdded;
		public long dateModified;
		public String data;
		public String filename;
		
		@Override
		public String toString() {
			return "Filename: " + this.filename + "id: " + this.id + "dateTaken:" + dateTaken + "dateAdded:" + dateAdded + "dateModified:" + dateModified + "data: " + data;
		}
	}
	
	/**
	 * The column order is fixed: queryFile reads id, date taken, date added, date modified and
	 * data by indexes 0 to 4.
	 */
	public final static String[]  shortImageProj =
		{
		       MediaStore.Images.ImageColumns._ID,
		        MediaStore.Images.ImageColumns.DATE_TAKEN,
		        MediaStore.Images.ImageColumns.DATE_ADDED,
		        MediaStore.Images.ImageColumns.DATE_MODIFIED,
		        MediaStore.Images.ImageColumns.DATA
		  };
	public final static String[]  shortVideoProj =
		{
		       MediaStore.Video.VideoColumns._ID,
		        MediaStore.Video.VideoColumns.DATE_TAKEN,
		        MediaStore.Video.VideoColumns.DATE_ADDED,
		        MediaStore.Video.VideoColumns.DATE_MODIFIED,
		        MediaStore.Video.VideoColumns.DATA
		  };
    public static LibraryInfo queryFile(String filename, boolean is_image) {
    	    // In LIKE, an underscore in the file name also matches any one character, and any
    	    // longer name ending in the same text also matches.
    	    String selection =
		        MediaStore.Images.ImageColumns.DATA
		                + " like ?";
    	    
    		// Matches any path ending with the given file name
    		String[] selectionArgs = { "%" + filename };
    		Cursor c = null;
    		
    		try {
	    		c = EyeFiAndroid.mContext.getContentResolver().query(
	                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, is_image ? 
	                    		shortImageProj : shortVideoProj, selection,  selectionArgs, null);
	    		if (c != null) {
	    			// Only the first row is read. No sort order is given, so which row comes first
	    			// among several matches is up to the provider.
	    			if (c.moveToNext()) {
	    				LibraryInfo info = new LibraryInfo();
	    				
	    				info.id = c.getLong(0);
	    				info.dateTaken = c.getLong(1);
	    				info.dateAdded = c.getLong(2);
	    				info.dateModified = c.getLong(3);
	    				info.data = c.getString(4);
	    				if (info.data != null) {
		    				File file2 = new File(info.data);
		    				info.filename = file2.getName();
	    				}
	    				Log.e(TAG, "Found " + info.toString());
	    	    		return info;
	    			} else {
	    	    		Log.i(TAG, "No entries");
	    			}
	    		} else {
	    			Log.e(TAG, "Query Image failure");
	    		}
    		} catch (SQLiteException e) {
    			Log.e(TAG, "sql failure");
    		} finally {
    			if (c != null) {
    				c.close();
    			}
    		}

    		// Reached when the cursor is null, has no rows, or the query threw an SQLiteException.
    		return null;
    	 
    }
    /**
     * Sorts by date added in ascending order so the first row holds the smallest value, and
     * returns 0 when nothing is found or the query fails.
     */
    private static Long queryEarliestAddedDate(boolean is_image) {
		String[] earliest = {
				MediaStore.Images.Media.DATE_ADDED
		};
		String[] earliestVideo = {
				MediaStore.Video.Media.DATE_ADDED
		};

		String orderByAsc = is_image ? MediaStore.Images.Media.DATE_ADDED + " ASC" : MediaStore.Video.Media.DATE_ADDED + " ASC";
		Cursor c = null;
		long earliestTimeMs = 0;
		
		try {
    		c = EyeFiAndroid.mContext.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, is_image ? 
                    		earliest : earliestVideo, null,  null, orderByAsc);
    		if (c != null) {
    			if (c.moveToNext()) {
    				earliestTimeMs = c.getLong(0);
    	    		return earliestTimeMs;
    			} else {
    	    		Log.e(TAG, "Query Image failure");
    			}
    		} else {
    			Log.e(TAG, "Query Image failure");
    		}
		} catch (SQLiteException e) {
			Log.e(TAG, "sql failure");
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return earliestTimeMs;
    }
    
    /**
     * A failed or empty query yields 0, which then wins the comparison. For example, images at
     * 1000 and no videos gives 0.
     */
    public static long queryEarliestDate() {
    	long earliestImage = queryEarliestAddedDate(true);
    	long earliestVideo = queryEarliestAddedDate(false);
    	if (earliestImage < earliestVideo) {
    		return earliestImage;
    	}
    	
    	return earliestVideo;
    	
    }

}
