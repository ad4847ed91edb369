package fi.bralanor.android.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;
import android.util.Log;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.activities.ViewImage;
import fi.bralanor.android.activities.ViewImageActivity;
import fi.bralanor.android.domain.BasicMediaItem;
import fi.bralanor.android.domain.MediaCache;
import fi.bralanor.android.domain.MediaItem;
import fi.bralanor.android.utils.ExifUtils;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.MimeType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

// Manages media interface (bis)
public class MediaManager {

	public static final String FILTER_IMAGE_EYEFI_DCIM = ImageColumns.DATA + 
	" like '%Eye-Fi%' OR " + ImageColumns.DATA + " like '%DCIM%' ";
	public static final String FILTER_IMAGE_EYEFI_ONLY = ImageColumns.DATA + 
	" like '%Eye-Fi%' ";

	public static final String FILTER_VIDEO_EYEFI_DCIM = VideoColumns.DATA + 
	" like '%Eye-Fi%' OR " + VideoColumns.DATA + " like '%DCIM%' ";
	public static final String FILTER_VIDEO_EYEFI_ONLY = VideoColumns.DATA + 
	" like '%Eye-Fi%' ";

	public static final int FILTER_MEDIA_EYEFI_DCIM = 1;
	public static final int FILTER_MEDIA_EYEFI_ONLY = 2;
	public static final int FILTER_MEDIA_NONE = 3;

	protected Context mContext;


	protected ContentObserver observer;

	protected String imageFilter;
	protected String videoFilter;
	public int addFilter = FILTER_MEDIA_EYEFI_DCIM;



	private static String[] fullImageProjection = {
		ImageColumns._ID, 
		ImageColumns.DESCRIPTION,
		ImageColumns.DATE_TAKEN,
		ImageColumns.DATE_ADDED,
		ImageColumns.MIME_TYPE,				
		ImageColumns.LATITUDE,
		ImageColumns.LONGITUDE,
		ImageColumns.ORIENTATION,
		ImageColumns.MINI_THUMB_MAGIC,
		ImageColumns.DATA,
		ImageColumns.DATE_MODIFIED
	};


	private static String[] fullVideoProjection = {
		VideoColumns._ID, 
		VideoColumns.DESCRIPTION,
		VideoColumns.DATE_TAKEN,
		VideoColumns.DATE_ADDED,
		VideoColumns.MIME_TYPE,				
		VideoColumns.LATITUDE,
		VideoColumns.LONGITUDE,
		VideoColumns.DATA,
		VideoColumns.DATE_MODIFIED
	};




	// for change detection
	private static final String [] dateProjection = {
		MediaStore.Images.ImageColumns._ID,
		MediaStore.Images.ImageColumns.DATE_ADDED
	};


	// short projections
	protected  String [] shortImageProj = {
		ImageColumns._ID,
		ImageColumns.DATE_TAKEN,
		ImageColumns.DATE_ADDED,
		ImageColumns.MIME_TYPE,				
		ImageColumns.ORIENTATION,
		ImageColumns.MINI_THUMB_MAGIC,
		ImageColumns.DATE_MODIFIED
	};


	protected String [] shortVideoProj = {
		VideoColumns._ID, 
		VideoColumns.DATE_TAKEN,
		VideoColumns.DATE_ADDED,
		VideoColumns.MIME_TYPE,				
		VideoColumns.DATE_MODIFIED

	};	


	protected Uri videoContentUri = Video.Media.EXTERNAL_CONTENT_URI;
	protected Uri imagesContentUri = Images.Media.EXTERNAL_CONTENT_URI;





	private BSCursor bsCursor;
	private Cursor imageCursor,videoCursor;
	private int imageCount;
	private int videoCount;

	private long minDateMillis;


	private boolean dirty = false;
	private boolean forceUpdate = true;
	private	long newestAddedDate = -1;
	protected String imageOrder = ImageColumns.DATE_ADDED;
	protected String videoOrder = VideoColumns.DATE_ADDED;
	protected boolean refreshOrder = false;
	protected int newSortOrder;
	protected int currentSortOrder = 1;
	private String defaultImageOrder = ImageColumns.DATE_ADDED;
	private String defaultVideoOrder = VideoColumns.DATE_ADDED;

	public static Bitmap filmstrip = null;
	public static Bitmap graybox = null;


	public volatile boolean skipRefresh = false;

	int dateTakenScale = 1; // multiplier for the order column

	// Handler for when our provider's content changes.
	protected Handler contentChangedHandler;
	protected Runnable contentChangedTask;
	private Handler defaultHandler  = null;
	private Runnable defaultTask = null;

	public MediaManager(Context context) {
		mContext = context;

		if (MediaManager.filmstrip == null) {
			MediaManager.filmstrip = BitmapFactory.decodeResource(mContext.getResources(), 
					R.drawable.broken_movie_big);
		}	

		if (MediaManager.graybox == null) {
			MediaManager.graybox = BitmapFactory.decodeResource(mContext.getResources(), 
					R.drawable.android_palmtree_1);
		}	

		if (imageOrder.equals(ImageColumns.DATE_ADDED)) {
			dateTakenScale = 1000;
		}

	}
	

	public void setImageSortOrder(String order) {
		imageOrder = order;
		if (bsCursor != null) {
			bsCursor.setImageSortOrder(order);
		}
		shortImageProj[1] = imageOrder; // 0 = id
		dateTakenScale = (imageOrder.equals(ImageColumns.DATE_ADDED)) ? 1000 : 1;
	}


	public void setVideoSortOrder(String order) {
		videoOrder = order;
		if (bsCursor != null) {
			bsCursor.setVideoSortOrder(order);

		}
		shortVideoProj[1] = videoOrder; // 0 = id
	}


	public boolean ready() {
		return (bsCursor != null);
	}


	protected void switchSortOrder() {
		switch (newSortOrder) {
		case 1: // sort by date added
			setImageSortOrder(ImageColumns.DATE_ADDED);
			setVideoSortOrder(VideoColumns.DATE_ADDED);
			break;
		case 2: // sort by date taken
			setImageSortOrder(ImageColumns.DATE_TAKEN);
			setVideoSortOrder(VideoColumns.DATE_TAKEN);
			break;
		}
		currentSortOrder = newSortOrder;
	}

	public synchronized boolean setSortOrder(int sortOrder) {
		boolean changed = true;
		if (currentSortOrder == sortOrder) {
			changed = false;
		} else {
			newSortOrder = sortOrder;
			refreshOrder = true;
			setDirty();
		}
		return changed;
	}


	public final void setImageFilter(String filter) {
		if (filter != null) {
			imageFilter = filter;
		}
	}

	public final void setVideoFilter(String filter) {
		if (filter != null) {
			videoFilter = filter;
		}
	}

	protected void setFilterStrings(final int filter) {
		switch(filter) {
		case FILTER_MEDIA_EYEFI_DCIM:
			setImageFilter(FILTER_IMAGE_EYEFI_DCIM);
			setVideoFilter(FILTER_VIDEO_EYEFI_DCIM);
			break;

		case FILTER_MEDIA_EYEFI_ONLY:
			setImageFilter(FILTER_IMAGE_EYEFI_ONLY);
			setVideoFilter(FILTER_VIDEO_EYEFI_ONLY);
			break;

		case FILTER_MEDIA_NONE:	
			setImageFilter("");
			setVideoFilter("");
			break;
		}  	
	}

	public void setFilter(final int filter) {
		if (filter != addFilter) {
			Log.i("MediaManager", "Update filter: " + filter);

			setFilterStrings(filter);
			addFilter = filter;
			setDirty();
			refresh();
		}
	}


	protected void updateSavedMediaStoreDate(long newDate) {
		// set just once
		if (EyeFiAndroidUtils.getSavedMediaStoreDate() == -1
				&& newDate != -1) {
			EyeFiAndroidUtils.setSavedMediaStoreDate(newDate);
		}
	}


	public final void minInit() {
		setFilterStrings(EyeFiAndroid.filterMedia);
		addFilter = EyeFiAndroid.filterMedia;

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, -20); // cutoff date
		minDateMillis = cal.getTimeInMillis();
				
		shortImageProj[1] = imageOrder; // 0 = id

		shortVideoProj[1] = videoOrder; // 0 = id
		newestAddedDate = updateCursors(true);
		updateSavedMediaStoreDate(newestAddedDate);
	}


	public final void setDirty() {
		dirty = true;
	}

	public final synchronized void setForceUpdate() {
		forceUpdate = true;
	}


	protected void setupObserver() {
		observer = new ContentObserver(new Handler()) {
			@Override
			public final void onChange(boolean selfChange) {
				if (!selfChange) {
					dirty = true;
					// set a delayed timer for refresh
					if (!skipRefresh) {
						synchronized (MediaManager.this) {
							if (contentChangedHandler != null) {

								contentChangedHandler.removeCallbacks(contentChangedTask);
								contentChangedHandler.postDelayed(contentChangedTask, 1000);
							}
						}
					}
				}
			}
		};		
	}

	public final void initialize() {
		minInit();	
		defaultHandler = new Handler();
		defaultTask = new Runnable() {
			public final void run() {
				refresh();
			}
		};
		if (contentChangedHandler == null) {
			setContentChangedCallback(null, null);
		}
		setupObserver();
		installObservers();
	}

	public long getNewestAddedDate() {
		return newestAddedDate;	
	}	

	public final void setContentChangedCallback(final Handler  handler,
			final Runnable task) {
		synchronized(this) {
			if (contentChangedHandler != null && contentChangedTask != null) {
				contentChangedHandler.removeCallbacks(contentChangedTask);
			}
			if (handler == null || task == null) {
				if (defaultHandler != null && defaultTask != null) {
					contentChangedTask = defaultTask;
					contentChangedHandler = defaultHandler;
				} else {
					contentChangedHandler = null;
					contentChangedTask = null;
				}
			} else {
				contentChangedTask = task;
				contentChangedHandler = handler;
			}
		}
	}

	// indicate dirtyness after previous.. in face of skip refresh
	public final void markDirty() {
		dirty = true;
	}


	// were any automatically added ?
	protected void processNewestAddedDate(long newestAddedDate) {
		if (newestAddedDate != -1
				&& newestAddedDate > EyeFiAndroidUtils.getSavedMediaStoreDate()) {
			// prepare notification of new entries
			Intent ints = new Intent("fi.bralanor.android.events.EyeFiDetectAutomaticUploads");
			EyeFiAndroid.mContext.sendBroadcast(ints);
		}

	}


	public final boolean refresh() {
		boolean changes = false;

		if (dirty) {
			synchronized (this) {
				removeObservers();
				if (refreshOrder) {				
					refreshOrder = false;
					switchSortOrder();
				}
				newestAddedDate = updateCursors(forceUpdate);
				processNewestAddedDate(newestAddedDate);
				dirty = false;
				forceUpdate = false;
				installObservers();
				if (newestAddedDate != -1) {
					changes = true;
				}
			}
		}
		return changes;
	}


	protected void installObservers() {
		if (observer != null) {

			ContentResolver r = mContext.getContentResolver();

			r.registerContentObserver(Images.Media.EXTERNAL_CONTENT_URI, true, observer);

			r.registerContentObserver(Video.Media.EXTERNAL_CONTENT_URI, true, observer);
		}
	}


	protected void removeObservers() {
		if (observer != null) {

			ContentResolver r = mContext.getContentResolver();

			r.unregisterContentObserver(observer);
			r.unregisterContentObserver(observer);
			if (contentChangedHandler != null && contentChangedTask != null) {
				contentChangedHandler.removeCallbacks(contentChangedTask);
			}
		}
	}

	public void close() {
		if (bsCursor != null) {
			bsCursor.close();
			bsCursor = null;
		}
		removeObservers();
	}


	public static long queryImageMaxId() {
		long maxId = -1;      
		Cursor c = null;
		StringBuilder where = new StringBuilder(200);
		String proj[] = { ImageColumns._ID};
		try {
			c = EyeFiAndroid.mContext.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, 
					new String[] {"MAX(" + ImageColumns._ID + ")"}, null, null, null);

			if ((c != null) && (c.moveToNext())) {
				maxId = c.getLong(0);
			} else {
				//cursor is null
				Log.e("MediaManager","Query Image failure");
			}
		}catch (SQLiteException e) {
			Log.e("MediaManager","sql failure");
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return maxId;
	}


	public static long queryVideoMaxId() {
		long maxId = -1;      
		Cursor c = null;
		String proj[] = { ImageColumns._ID};
		try {
			c = EyeFiAndroid.mContext.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, 
					new String[] {"MAX(" + VideoColumns._ID + ")"}, null, null, null);

			if ((c != null) && (c.moveToNext())) {
				maxId = c.getLong(0);
			} else {
				//cursor is null
				Log.e("MediaManager","Query Image failure");
			}
		}catch (SQLiteException e) {
			Log.e("MediaManager","sql failure");
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return maxId;
	}


	protected Cursor queryImages() {
		StringBuilder where = new StringBuilder(200);
        where.append(imageOrder);
        where.append(" ASC");
        where.append(",");
		where.append(ImageColumns._ID);
        where.append(" ASC");
        where.append(",");
		where.append(ImageColumns.DATA);

		Cursor c = null;
		try {

			c = mContext.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, 
					shortImageProj, 
					(addFilter != FILTER_MEDIA_NONE) ? imageFilter.toString() : null,
							null, where.toString());
			if (c == null) {
				//cursor is null
				Log.e("MediaManager","Query Image failure");
			}

		}catch (SQLiteException e) {
			Log.e("MediaManager","sql failure");
		}
		return c;
	}



	protected Cursor queryVideos() {
		StringBuilder where = new StringBuilder(200);
        where.append(videoOrder);
        where.append(" ASC");
        where.append(",");
		where.append(VideoColumns._ID);
        where.append(" ASC");
        where.append(",");
		where.append(VideoColumns.DATA);

		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, 
					shortVideoProj, 
					(addFilter != FILTER_MEDIA_NONE) ? videoFilter.toString() : null, 
							null, where.toString());
			if (c == null) {
				//cursor is null
				Log.e("MediaManager","Query Video failure");
			}

		}catch (SQLiteException e) {
			Log.e("MediaManager","sql failure");
		}
		return c;
	}


	protected BSCursor getBSCursorInstance(Cursor imageCursor, Cursor videoCursor,
			String imageOrder, String videoOrder) {
		return new BSCursor(imageCursor, videoCursor, imageOrder, videoOrder, '\u0001', '\u0002');
	}

	// clean up cache for deleted items
	private static void removeStaleEntries(final MediaCache cache, final Cursor oldCursor, 
			final Cursor newCursor, final char type) {
		// remove the diff
		int adif = oldCursor.getCount() - newCursor.getCount();
		HashSet<Long> newIds = new HashSet<Long>();
		if (newCursor.moveToFirst()) {
			do {
				newIds.add(newCursor.getLong(0));
			} while (newCursor.moveToNext());
		}
		newCursor.moveToPosition(-1);
		if (oldCursor.moveToLast()) {
			while(adif > 0) {
				long fId = oldCursor.getLong(0);
				if (fId != -1 && !newIds.contains(fId)) {
					long id = MimeType.encodeFileId(fId, type);
					cache.deleteImage(id);
					ImageLoader.flushImage(id);
					adif--;
				}
				if (!oldCursor.moveToPrevious()) {
					break;
				}
			}
		}
	}


	/**
	 * updateCursors
	 * call from a delayed update
	 */
	protected final synchronized long updateCursors(final boolean params) {

		long newDate = -1;
		int oldPos = -1;
		Cursor bic = null;
		Cursor bvc = null;

		if (bsCursor != null) {
			oldPos = bsCursor.getPosition();
			int oldCount = bsCursor.getCount();
			bic = queryImages();
			bvc = queryVideos();
			if (bic == null || bvc == null) {			
				if (bic != null)
					bic.close();
				if (bvc != null)
					bvc.close();
				return newDate;
			}

			int newSize = bic.getCount() + bvc.getCount();
			// deletions ?
			if (imageCursor != null && videoCursor != null) {
				int iCnt = bic.getCount();
				int vCnt = bvc.getCount();
				final MediaCache cache = new MediaCache(mContext);
				if (iCnt < imageCursor.getCount()) {
					removeStaleEntries(cache, imageCursor, bic, '\u0001');
				}
				if (vCnt < videoCursor.getCount()) {
					removeStaleEntries(cache, videoCursor, bvc, '\u0002');
				}
			}
			if ((!params) && oldCount > 0 && oldCount == newSize) {
				String twok = String.format("Don't refresh; " +
						"oldCount=%d, total=%d", 
						oldCount, newSize);
				bic.close(); bvc.close(); // nothing changed
				return newDate;
			}
		}  else {
			bic = queryImages();
			bvc = queryVideos();
		}


		if (bic != null && bvc != null) {

			imageCursor = bic;
			videoCursor = bvc;

			imageCursor.moveToNext();
			videoCursor.moveToNext();

			imageCount = imageCursor.getCount();
			videoCount = videoCursor.getCount();

			BSCursor oc = bsCursor;
			BSCursor tempBsCursor = getBSCursorInstance(imageCursor, 
					videoCursor, imageOrder, videoOrder);
			newDate = tempBsCursor.update();

			// reassign the newCursor
			bsCursor = tempBsCursor;

			// close the old cursor
			if (oc != null) {
				oc.close(); 
			}
			// restore the previous position
			if (oldPos >= 0) {
				bsCursor.moveToPosition(oldPos);
			}
		} else {
			Log.e("MediaManager", "Image or Video Cursor is broken");
			if (bic != null)
				bic.close();
			if (bvc != null)
				bvc.close();
		}
		return newDate;
	}



	/**
	 * check thumb's date against image's date
	 */
	public final boolean checkMediaItem(long id, int providerType, long tm) {

		boolean stillValid = false;

		Cursor c = null;
		//tm This is milliseconds

		String where = "_ID=" + id;
		if (providerType == 1) {
			c = mContext.getContentResolver().query(imagesContentUri, 
					dateProjection, where, null, null);
		} else {
			c = mContext.getContentResolver().query(videoContentUri, 
					dateProjection, where, null, null);
		}
		if (c != null) {
			try {
				int count = c.getCount();
				if (count > 0 && tm > 0) {
					c.moveToFirst();
					tm = tm/1000; // to seconds, 3 secs is epsilon
					long tme = c.getLong(1);
					if ((tme - 3) > tm) {
					} else {
						stillValid = true;
					}
				} else {
					stillValid = count > 0;
				}
			} finally {
				c.close();
			}
		}
		return stillValid;
	}



	public MediaItem loadMediaInfo(long imageid, int providerType) {
		MediaItem m = new MediaItem();


		Cursor imageCursor = null;

		String where = "_ID=" + imageid;

		if (providerType == 1) {
			imageCursor = mContext.getContentResolver().query(imagesContentUri, 
					fullImageProjection, where, null, null);
		} else {
			imageCursor = mContext.getContentResolver().query(videoContentUri, 
					fullVideoProjection, where, null, null);
		}

		if (imageCursor == null) {
			m = null;
		} else if (imageCursor.getCount() != 1) {
			/** no image found; This should not happen */
			imageCursor.close();
			m = null;
		} else {

			imageCursor.moveToNext();

			int orientation;

			/** Image Items initialization **/
			int thumbCol = -1;
			int dateReallyTaken, dateAdded, dateModified, orderCol,
			mimeCol, descCol, latCol,
			longCol, pathCol;


			if (providerType == 1) {

				dateReallyTaken = imageCursor.getColumnIndexOrThrow(ImageColumns.DATE_TAKEN);
				orderCol = imageCursor.getColumnIndexOrThrow(imageOrder);



				/** Getting column indexes */

				mimeCol  = imageCursor.getColumnIndexOrThrow(ImageColumns.MIME_TYPE);
				descCol  = imageCursor.getColumnIndexOrThrow(ImageColumns.DESCRIPTION);
				latCol   = imageCursor.getColumnIndexOrThrow(ImageColumns.LATITUDE);
				longCol  = imageCursor.getColumnIndexOrThrow(ImageColumns.LONGITUDE);
				pathCol  = imageCursor.getColumnIndexOrThrow(ImageColumns.DATA);  
				thumbCol = imageCursor.getColumnIndexOrThrow(ImageColumns.MINI_THUMB_MAGIC);

				dateAdded = imageCursor.getColumnIndexOrThrow(ImageColumns.DATE_ADDED);
				dateModified = imageCursor.getColumnIndexOrThrow(ImageColumns.DATE_MODIFIED);

			} else {
				dateReallyTaken = imageCursor.getColumnIndexOrThrow(VideoColumns.DATE_TAKEN);
				orderCol = imageCursor.getColumnIndexOrThrow(videoOrder);

				mimeCol  = imageCursor.getColumnIndexOrThrow(VideoColumns.MIME_TYPE);
				descCol  = imageCursor.getColumnIndexOrThrow(VideoColumns.DESCRIPTION);
				latCol   = imageCursor.getColumnIndexOrThrow(VideoColumns.LATITUDE);
				longCol  = imageCursor.getColumnIndexOrThrow(VideoColumns.LONGITUDE);
				pathCol  = imageCursor.getColumnIndexOrThrow(VideoColumns.DATA);  
				dateAdded = imageCursor.getColumnIndexOrThrow(VideoColumns.DATE_ADDED);
				dateModified = imageCursor.getColumnIndexOrThrow(VideoColumns.DATE_MODIFIED);

			}

			/**
			 * Initialize MediaItem
			 */
			m.id  = imageCursor.getLong(0);
			m.providerType = (short) providerType;
			m.description = imageCursor.getString(descCol);

			m.dateTaken = imageCursor.getLong(orderCol) * dateTakenScale;
			m.mimeType = imageCursor.getString(mimeCol);
			if (m.mimeType == null) { m.mimeType = ""; }
			m.mtype = (short) EyeFiMediaInfo.encodeMimeType(m.mimeType);
			m.latitude = imageCursor.getDouble(latCol);
			m.longitude = imageCursor.getDouble(longCol);	
			m.dateAdded = imageCursor.getLong(dateAdded);
			m.dateModified = imageCursor.getLong(dateModified);
			m.dateReallyTaken = imageCursor.getLong(dateReallyTaken);
			if (thumbCol != -1) {
				m.thumbid = (int) imageCursor.getLong(thumbCol);
			}
			/**
			 * To cover both cases of no-data and (0.0, 0.0), 
			 * use a boolean and check the lat and long values. 
			 */
			if ((m.latitude == 0.0f) && (m.longitude == 0.0f)) {
				m.hasGeo = false;

			} else {
				m.hasGeo = true;
			}
			if (m.providerType == 1) {
				orientation = imageCursor.getInt(imageCursor.getColumnIndexOrThrow(
						ImageColumns.ORIENTATION));
				m.orient = (short) orientation;
			} else {
				m.orient = 0;
			}


			m.path = imageCursor.getString(pathCol);

			m.position = -1; // no current dbase state

			imageCursor.close();
		}

		return m;
	}

	/**
	 * Basic item at the cursor's current position
	 */
	public final BasicMediaItem loadBasicMediaInfo() {
		return bsCursor.getPositionInfo();
	}

	/*
	 * Get the BasicMediaItem at the given index without opening an input stream 
	 */

	public final synchronized BasicMediaItem getBasicMediaItem(int index) {
		BasicMediaItem ii;

		if (bsCursor != null) {
			if (index < bsCursor.getCount()) {
				// move to the required index
				bsCursor.moveToPosition(index);
				ii = loadBasicMediaInfo();
			} else {
				ii = null;
			}
		} else {
			ii = null;
		}
		return ii;
	}

	public final BasicMediaItem getBasicMediaItem() {
		BasicMediaItem ii = null;
		if (bsCursor != null && !bsCursor.isAfterLast() && !bsCursor.isBeforeFirst()) {
			ii = loadBasicMediaInfo();
		} else {
			//bsCursor might point to Unknown Position
			ii = null;
			Log.e("MediaManager","isAfterLast or beforeFirst");

		}
		return ii;
	}

	public final synchronized MediaItem getFullMediaItem(int index) {
		MediaItem mit = null;


		if (bsCursor != null) {
			if (index < bsCursor.getCount()) {
				// move to the required index
				bsCursor.moveToPosition(index);
				BasicMediaItem ii = getBasicMediaItem();
				if (ii == null) {
					Log.e("MediaManager", "No basic item");
				} else {
					mit = loadMediaInfo(ii.id, ii.providerType);

					if (mit == null) {	    				                	    	
						Log.e("MediaManager", 
								"Unable to find full media info: pos=" + index + 
								", type=" + ii.providerType);
					} else {
						mit.position = ii.position;
						mit.providerType = ii.providerType;
					}
				}
			}
		}
		return mit;
		
	}

	public final MediaItem getFullMediaItem() {
		int position = bsCursor.getPosition();
		return getFullMediaItem(position);
	}


	/*
	 * Convenience method, nice for proxy side bitmap loads 
	 * require basic info from either scan or a list key;
	 * id is the encoded id, with type encoded in upper bits
	 * 
	 */
	public final synchronized MediaItem getMediaItemByFileId(long id) {
		MediaItem mit = null;

		if (bsCursor != null) {
			Integer posi = bsCursor.getPositionByFileId(id);
			if (posi != null) {
				int index = posi.intValue();
				mit = getFullMediaItem(index);
			}
		}
		return mit;
	}

	/*
	 * Convenience method, nice for proxy side bitmap loads;
	 * encodes the id with the provider type
	 * 
	 */
	public final synchronized MediaItem getMediaItemByFileId(long id, int providerType) {
		return getMediaItemByFileId(MimeType.encodeFileId(id, (char) providerType));
	}


	// this is the main screen formation, coordinated with ViewImageActivity
	protected Intent formIntent(MediaItem mi) {		
		Intent ints;

		if (Build.VERSION.SDK_INT >= 11) {
			ints = new Intent(mContext, ViewImageActivity.class);
		} else {
			ints = new Intent(mContext, ViewImage.class);
		}

		ints.putExtra("filename", mi.path);
		ints.putExtra("imageid", mi.id);
		ints.putExtra("thumbid","");

		ints.putExtra("position",mi.position);
		ints.putExtra("count", getCount());
		ints.putExtra("date",mi.dateTaken);
		ints.putExtra("mimetype", mi.mimeType);
		ints.putExtra("description", mi.description);
		ints.putExtra("lat", mi.latitude);
		ints.putExtra("long", mi.longitude);
		ints.putExtra("orient", mi.orient);
		return ints;
	}

	public synchronized Intent getMediaIntentByFileId(long id) {
		Intent ints = null;

		if (bsCursor != null) {
			Integer posi = bsCursor.getPositionByFileId(id);
			if (posi != null) {
				int index = posi.intValue();
				MediaItem mi = getFullMediaItem(index);
				if (mi != null) {
					ints = formIntent(mi);
				}
			}
		}
		return ints;
	}



	/** Getting Image for Thumbnail View Screen Sync
	 *
	 * @param item media item to load the thumbnail for
	 * @return the thumbnail bitmap
	 */
	public static Bitmap getBitmap(MediaItem item) {
		return ImageLoader.findThumbBitmap(EyeFiAndroid.mContext, (char) item.providerType, item.id, 
				8, item.thumbid, null, null, true);
	}



	public MediaItem getPrevMedia() {
		return null;
	}

	public boolean moveToFirst() {
		boolean valid = false;
		if (bsCursor == null) {
			valid = false;

		} else {
			bsCursor.moveToFirst();
			valid = true;
		}
		return valid;
	}

	public boolean moveBeforeFirst() {
		return (bsCursor == null) ? false : bsCursor.moveBeforeFirst();
	}

	public boolean moveAfterLast() {
		return (bsCursor == null) ? false : bsCursor.moveAfterLast();

	}

	public boolean isLast() {
		return (bsCursor == null) ? false : bsCursor.isLast();
	}

	public boolean isFirst() {
		return (bsCursor == null) ? false : bsCursor.isFirst();
	}

	public synchronized boolean moveToNext() {
		return (bsCursor == null) ? false : bsCursor.moveToNext();
	}

	public synchronized boolean moveToPrevious() {
		return (bsCursor == null) ? false : bsCursor.moveToPrevious();
	}


	public int getCount() {
		return (bsCursor == null) ? 0 : bsCursor.getCount();
	}


	public boolean isAfterLast() {
		return (bsCursor == null) ? false : bsCursor.isAfterLast();
	}


	public boolean isBeforeFirst() {
		return (bsCursor == null) ? false : bsCursor.isBeforeFirst();
	}

	public boolean moveToLast() {
		return (bsCursor == null) ? false : bsCursor.moveToLast();
	}


	public synchronized boolean moveToPosition(int position) {
		return (bsCursor == null) ? false : bsCursor.moveToPosition(position);
	}



	public final int getPosition() {
		return bsCursor.getPosition();
	}



	public int getImageCount() {
		return imageCount;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void dumpMediaItemShort(MediaItem __m) {
		if (__m != null) {
			
			String out = String.format("Filename: %s, position %d, imageid: %d, orient= %d, mimeType=%s\n", 
					__m.path, __m.position, __m.id, __m.orient, __m.mimeType);
		}
	}

	public void dumpMediaItem(MediaItem __m) {
		
		String out; 
		SimpleDateFormat ff = new SimpleDateFormat("MMMM d, yyyy '@' h:mm:ss a z");
		Calendar cal;
		if (__m != null) {
			try {
				out = String.format("filename: %s, position %d, imageid: %d, orient= %d, mimeType=%s\n", 
						__m.path, __m.position, __m.id, __m.orient, __m.mimeType);
				out = String.format("mediaType: %d, providerType %d",
						__m.mtype, __m.providerType);
				cal = Calendar.getInstance();
				cal.setTimeInMillis(__m.dateTaken);
				out = String.format("   dateTaken (order): %s, raw: %d", ff.format(cal.getTime()), __m.dateTaken);
				cal.setTimeInMillis((long)__m.dateAdded * 1000);
				out = String.format("   dateAdded: %s, raw: %d", ff.format(cal.getTime()), __m.dateAdded);
				cal.setTimeInMillis((long) __m.dateReallyTaken);
				out = String.format("   dateReallyTaken: %s, raw: %d", ff.format(cal.getTime()), __m.dateAdded);
				cal.setTimeInMillis((long)__m.dateModified * 1000);
				out = String.format("   dateModified: %s, raw: %d", ff.format(cal.getTime()), __m.dateModified);
				out = String.format("   lat: %f, lng: %f",__m.latitude, __m.longitude);
				out = String.format("   description: %s",__m.description);

				if ((short)(__m.mtype & 0x7fff) == 1) {
					out = "DateTaken: " + ExifUtils.getDateTaken(__m.path);  
					out = "DateTakenMillis: " + ExifUtils.getDateTakenMillis(__m.path);
				}



			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public List<BasicMediaItem> getBackingList() {
		return (bsCursor != null) ? bsCursor.getBackingList() : new ArrayList<BasicMediaItem>();
	}





}
