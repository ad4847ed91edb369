/*
 * Serves Eye-Fi photo rows through the Android content provider interface, at the collection path
 * view and at view/<number> for one row. A shared static UriMatcher sorts each URI into one of
 * these two shapes. insert, query and update then open a photo DAO on first use and hand it their
 * values and filters. Single-row requests get an _id test added in front of the caller's
 * selection, and a successful insert notifies observers of the new row's URI.
 */
package fi.bralanor.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import fi.bralanor.android.dao.IPhotoDao;
import fi.bralanor.android.dao.sql.SqlPhotoDao;

public class EyeFiViewProvider extends ContentProvider {

	/**
	 * Authority for Eye-Fi photo transfer content provider.
	 */
	public static final String AUTHORITY = "fi.bralanor.android.providers.EyeFiViewProvider";
	
    /**
     * The content:// style URL for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/view");
    
    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of Eye-Fi photos.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.eyefi.view";
    
    /**
     * Filled once in the static block: match gives VIEWS for "view", VIEW_ID for "view/" plus
     * digits, and NO_MATCH for anything else.
     */
    private static final UriMatcher uriMatcher;
    private static final int VIEWS = 1;
    private static final int VIEW_ID = 2;
    
    public static final String SORT_ORDER_DATE_TAKEN = "datetaken";
    
    public static final String SORT_ORDER_DATE_ADDED = "date_added";    
    
    /**
     * Stays null until the first insert, query or update calls initPhotoDao.
     */
    private IPhotoDao photoDao;
	
	static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "view", VIEWS);
        uriMatcher.addURI(AUTHORITY, "view/#", VIEW_ID);
    }
	
    /**
     * Creates and initializes the DAO only while the field is null, so later calls reuse one
     * instance; it needs getContext(), so it runs on first use rather than in onCreate.
     */
    private void initPhotoDao() {
       if (this.photoDao == null) {
          this.photoDao = new SqlPhotoDao(); 
          photoDao.initialize(this.getContext());
       }    	
    }
    
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
	    // Removes nothing and reports zero rows for any URI.
	    return 0;	
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case VIEWS: return CONTENT_TYPE;
			case VIEW_ID: return "vnd.android.cursor.item/vnd.eyefi.view";
			default: throw new IllegalArgumentException("Unsupported URI: " +uri);
		}
	}

	/**
	 * Save Photo data in DB
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The DAO is opened before the URI check, so even a rejected URI initializes it.
		initPhotoDao();

		//Validate the requested uri
		if (uriMatcher.match(uri) != VIEWS) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		long rowId = -1;
		
		// Insert into database
		rowId = photoDao.insert(null, values);
		// If successfully inserted
		if (rowId> 0) {
			// notify observers 
	        Uri insertedUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
	        getContext().getContentResolver().notifyChange(insertedUri, null);
	        return insertedUri;
		}
		// Reached when rowId is zero or below.
		throw new SQLException("Failed to insert: " + uri + ", code: " + rowId);
	}

	@Override
	public boolean onCreate() {
		return true;
	}


	@Override
	public Cursor query(Uri uri, String[] proj, String selection,String[] selectionArgs, String sortOrder) {
		initPhotoDao();
	    String filter = null;
		if (uriMatcher.match(uri) == VIEW_ID) {
	      // "#" matches only digits, so segment 1 is the id; view/5 with "a=?" gives " _id = 5 AND
	      // (a=?)", and the parentheses keep an OR in the caller's text inside the id test.
	      filter = " _id = " + uri.getPathSegments().get(1)+(selection==null?"":" AND (" + selection + ")");
	    } else if (uriMatcher.match(uri) != VIEWS) {
	      throw new IllegalArgumentException("Unknown URI: " + uri);
	    }
		else filter = selection;
		
		Cursor c = photoDao.query(proj, filter, selectionArgs, null, null, sortOrder);
		if (c!=null) {
			 c.setNotificationUri(getContext().getContentResolver(), uri);
			 return c;
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		initPhotoDao();
	    // For the collection URI nothing is updated and -1 is returned.
	    int count = -1;
	    if (uriMatcher.match(uri) == VIEW_ID) {
	      String filter = " _id = " + uri.getPathSegments().get(1) + (where==null?"":" AND (" + where + ")");
	      count = photoDao.update(values, filter, whereArgs);
	    } else if (uriMatcher.match(uri) != VIEWS) {
	      throw new IllegalArgumentException("Unknown URI: " + uri);
	    }
	    return count;
	  
	}

}
