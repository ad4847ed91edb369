/*
 * Keeps one position-tracked view over the device's image and video media store entries by
 * querying both collections and merging them into a single cursor that callers walk and read items
 * from. Content changes on either collection mark the manager dirty and, unless suppressed, post
 * one delayed callback that by default calls refresh(), which applies any pending sort order,
 * requeries through updateCursors() and re-registers the observer. initialize() must run before
 * change tracking works, because it builds the default handler and callback and registers the
 * observer. Item lookups move the shared merged cursor and then fetch full metadata from the
 * provider by id. A newest-added value is stored in shared preferences so that refresh() can
 * broadcast an event when newer media appears.
 */
package fi.bralanor.android.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.domain.BasicMediaItem;
import fi.bralanor.android.domain.MediaCache;
import fi.bralanor.android.domain.MediaItem;
import fi.bralanor.android.utils.ExifUtils;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.MimeType;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Combines image and video media store access behind one merged cursor
 */

public class MediaManager {
	/**
	 * Per instance and not static, because index 1 is overwritten with the current image sort
	 * column so that the merged cursor can read the sort key.
	 */
	private String[] imageQueryColumns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN,
			MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.MIME_TYPE,
			MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.MINI_THUMB_MAGIC,
			MediaStore.Images.Media.DATE_MODIFIED };
	/**
	 * Fixed columns for single-item lookups in loadMediaInfo(); _ID is first, so getLong(0) reads
	 * the id.
	 */
	private static String[] imageProjection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.SIZE,
			MediaStore.Images.Media.DESCRIPTION, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED,
			MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE,
			MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.MINI_THUMB_MAGIC, MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DATE_MODIFIED };
	/**
	 * Index 1 is replaced by the video sort column in setVideoSortOrder() and minInit().
	 */
	private String[] videoQueryColumns = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_TAKEN,
			MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATE_MODIFIED };
	/**
	 * Has no orientation or thumbnail column, so loadMediaInfo() leaves those values at their
	 * defaults for videos.
	 */
	private static String[] videoProjection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.SIZE,
			MediaStore.Video.Media.DESCRIPTION, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATE_ADDED,
			MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.LATITUDE, MediaStore.Video.Media.LONGITUDE,
			MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED };
	
	private Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	private Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	/**
	 * Set by the content observer, setters and markDirty(); refresh() does nothing until this is
	 * true and clears it after requerying.
	 */
	boolean dirty = false;

	/**
	 * Starts true so the first refresh() reloads even when the item count has not changed;
	 * refresh() clears it after each use.
	 */
	private boolean forceUpdate = true;

	private Context context;
	private Cursor imageCursor;
	private Cursor videoCursor;

	private int imageCount;
	private int videoCount;

	/**
	 * Null until the first successful updateCursors() and again after close(); most accessors fall
	 * back to a default value while it is null.
	 */
	private BSCursor mergedCursor;

	/**
	 * Set by minInit() to twenty calendar years before the current time.
	 */
	private long earliestDate; // Earliest date to include in images

	/**
	 * Requeries the image and video cursors; returns -1 if no new cursor was loaded
	 */
	public final synchronized long updateCursors(boolean forceUpdate) {
		// Also serves as the guard for a failed query: a null image or video cursor makes the
		// method return -1 and close whichever cursor did open.
		Cursor ic, vc;
		long max = -1;
		// Saved position of the current merged cursor, restored on the new one so the caller's
		// place survives a reload; stays -1 on the first load.
		int p = -1;
		BSCursor origCursor = null;

		if (mergedCursor != null) {
			p = mergedCursor.getPosition();
			int oldCount = mergedCursor.getCount();
			origCursor = mergedCursor;

			ic = queryImages();
			vc = queryVideos();
			if (ic == null || vc == null) {
				if (ic != null) {
					ic.close();
				}
				if (vc != null) {
					vc.close();
				}
				return max;
			}

			// Only get new cursor if our count doesn't match
			// new one
			int newCount = ic.getCount() + vc.getCount();
			// Reuses the existing cursors when the total count is unchanged, e.g. 100 images and
			// 20 videos before and after gives 120 == 120 and no reload; an edit that keeps the
			// count the same is only picked up with forceUpdate.
			if (!forceUpdate && oldCount > 0 && oldCount == newCount) {
				String.format("Don't refresh; oldCount=%d, total=%d", oldCount, newCount);
				ic.close();
				vc.close();
				return max;
			}
		} else {
			ic = queryImages();
			vc = queryVideos();
		}
		if (ic == null || vc == null) {
			Log.e("MediaManager", "Image or Video Cursor is broken");
			if (ic != null) {
				ic.close();
			}
			if (vc != null) {
				vc.close();
			}
			return max;
		}

		imageCursor = ic;
		videoCursor = vc;
		// Steps both cursors onto their first row before they are handed to the merged cursor.
		imageCursor.moveToNext();
		videoCursor.moveToNext();

		imageCount = imageCursor.getCount();
		videoCount = videoCursor.getCount();

		// The old merged cursor is closed only after its replacement exists, so mergedCursor never
		// refers to a closed cursor while the new one is being built.
		mergedCursor = new BSCursor(imageCursor, videoCursor, imageSortOrder, videoSortOrder);
		if (origCursor != null) {
			origCursor.close();
		}

		// This return value becomes newestAddedDate in refresh() and minInit().
		max = mergedCursor.update();
		if (p >= 0) {
			mergedCursor.moveToPosition(p);
		}

		return max;
	}

	private String imageFilter;

	/**
	 * Changing the sort column also changes which column loadMediaInfo() reads into dateTaken, and
	 * how much it is scaled.
	 */
	public void setImageSortOrder(String sortOrder) {
		imageSortOrder = sortOrder;

		if (mergedCursor != null) {
			mergedCursor.setImageSortOrder(sortOrder);
		}

		// Puts the sort column into the query projection so that each row carries its sort key.
		imageQueryColumns[1] = imageSortOrder;
		dateMultiplier = 1;
		if (imageSortOrder.equals(MediaStore.Images.Media.DATE_ADDED)) {
			// DATE_ADDED is in seconds, so the factor scales it to milliseconds, e.g. 1,000
			// becomes 1,000,000; any other image sort column keeps a factor of 1.
			dateMultiplier = 1000;
		}

	}

	public void setVideoSortOrder(String sortOrder) {
		videoSortOrder = sortOrder;

		if (mergedCursor != null) {
			mergedCursor.setVideoSortOrder(sortOrder);
		}
		// The date factor is set only by the image order and is applied to videos in
		// loadMediaInfo() as well.
		videoQueryColumns[1] = videoSortOrder;
	}

	private String videoFilter;
	private String imageSortOrder = MediaStore.Images.Media.DATE_ADDED;
	private String videoSortOrder = MediaStore.Video.Media.DATE_ADDED;

	private int sortOrder;
	private boolean sortOrderChanged = false;

	// Date field in Images
	private String imageDateColumn = MediaStore.Images.Media.DATE_ADDED;

	// Date field in Videos
	private String videoDateColumn = MediaStore.Video.Media.DATE_ADDED;

	// When set, content changes only mark the manager dirty and no
	// refresh callback is scheduled
	public volatile boolean skipRefresh = false;

	// Handler & id for managing content callbacks to the events
	Handler callbackHandler;
	Runnable callback;

	private ContentObserver contentObserver;

	public boolean ready() {
		return (mergedCursor != null);
	}

	/**
	 * Compares against the order last applied by refresh(), not any pending one; a changed order
	 * is only stored and flagged here and takes effect on the next refresh().
	 */
	public synchronized boolean setSortOrder(int order) {
		boolean dirty = true;
		// The local flag shadows the field and is only the return value; the field is set in the
		// else branch.
		if (appliedSortOrder == order) {
			dirty = false;
		} else {
			sortOrder = order;
			sortOrderChanged = true;
			this.dirty = true;
		}
		return dirty;
	}

	/**
	 * A null filter is ignored, so the previous filter stays in effect.
	 */
	public void setImageFilter(String filter) {
		if (filter != null) {
			imageFilter = filter;
		}
	}

	public void setVideoFilter(String filter) {
		if (filter != null) {
			videoFilter = filter;
		}
	}

	public boolean addFilter = true; // restrict queries to the image/video filters

	/**
	 * Enabling or disabling the filter refreshes at once; setting it to its current value does
	 * nothing.
	 */
	public void setFilterEnable(boolean enabled) {
		if (enabled != addFilter) {
			addFilter = enabled;
			dirty = true;
			refresh();
		}
	}

	public MediaManager(Context context) {
		this.context = context;
		// Both bitmaps are decoded once per instance and exposed through public fields.
		filmstrip = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.broken_movie_big);
		graybox = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.android_palmtree_1);

		if (imageSortOrder.equals(MediaStore.Images.Media.DATE_ADDED)) {
			dateMultiplier = 1000; // conversion from sec to millis
		}
	}

	public final void minInit() {
		// Selection clauses that keep only rows whose file path contains one of two folder
		// substrings; queries apply them only while addFilter is true.
		imageFilter = "_data like '%Eye-Fi%' OR _data like '%DCIM%' ";
		videoFilter = "_data like '%Eye-Fi%' OR _data like '%DCIM%' ";

		this.addFilter = EyeFiAndroid.filterMedia;

		Calendar earliest = Calendar.getInstance(); // Gets current time
		// Subtracts twenty years from the current time.
		earliest.add(Calendar.YEAR, (0 - 20));
		earliestDate = earliest.getTimeInMillis();

		// The projections must name the sort columns before the first query.
		imageQueryColumns[1] = imageSortOrder;
		videoQueryColumns[1] = videoSortOrder;
		// Forced, so the counts are ignored and cursors are always built when both queries
		// succeed.
		newestAddedDate = updateCursors(true);

		// Seeds the stored date on first run only, so no broadcast is sent for media that already
		// existed then.
		if (getSavedMediaStoreDate() == -1 && newestAddedDate != -1) {
			setSavedMediaStoreDate(newestAddedDate);
		}
	}

	public final void setDirty() {
		dirty = true;
	}

	public final synchronized void setForceUpdate() {
		forceUpdate = true;
	}

	public final void initialize() {

		minInit();

		// The default handler and callback must exist before setContentChangedCallback(null, null)
		// runs, or that call would fall through to clearing the callback.
		defaultHandler = new Handler();
		defaultCallback = new Runnable() {
			public final void run() {
				refresh();
			}
		};

		// Installs refresh() as the callback only when none was supplied earlier.
		if (callbackHandler == null) {
			setContentChangedCallback(null, null);
		}

		contentObserver = new ContentObserver(new Handler()) {

			@Override
			public final void onChange(boolean selfChange) {

				// If selfChange is set true, then a change to a cursor
				// was caused by the reload process locking & unlocking
				// the cursor; by ignoring selfChange, we can get out of
				// a cycle that causes a full set of notifications to
				// repeat continually
				if (!selfChange) {

					dirty = true;

					if (!skipRefresh) {
						synchronized (MediaManager.this) {

							if (callbackHandler != null) {
								// only queue one callback
								callbackHandler.removeCallbacks(callback);
								// Removing any pending run before posting collapses a burst of
								// change notifications into one callback run, one second after the
								// last of them.
								callbackHandler.postDelayed(callback, 1000);
							}
						}
					}
				}
			}
		};

		registerObservers();
	}

	/**
	 * Static and synchronized on the class, so all instances share one stored value; preferences
	 * are written, with a synchronous commit, only when the value changes.
	 */
	public final static synchronized void setSavedMediaStoreDate(long date) {
		if (savedMediaStoreDate != date) {
			SharedPreferences prefs = EyeFiAndroid.mContext.getSharedPreferences("eyefi", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("mediastore_date", date);
			editor.commit();
		}
		savedMediaStoreDate = date;
	}

	public final static synchronized long getSavedMediaStoreDate() {
		// -1 means not yet read; because the stored default is also -1, the preferences are read
		// again on each call until a date is saved.
		if (savedMediaStoreDate == -1) {
			SharedPreferences prefs = EyeFiAndroid.mContext.getSharedPreferences("eyefi", 0);
			savedMediaStoreDate = prefs.getLong("mediastore_date", -1);
		}
		return savedMediaStoreDate;
	}

	public final long getNewestAddedDate() {
		return newestAddedDate;
	}

	private int dateMultiplier = 1;
	private static volatile Long savedMediaStoreDate = new Long(-1);
	private long newestAddedDate = -1L;

	private Handler defaultHandler = null;
	private Runnable defaultCallback = null;

	/**
	 * A handler and runnable must both be non-null to be used; otherwise the default pair is used
	 * if initialize() built it, or callbacks are disabled.
	 */
	public final void setContentChangedCallback(Handler handler, Runnable callback) {
		synchronized (this) {
			// Any pending run of the old callback is removed before the pair is replaced, so the
			// old runnable cannot fire afterwards.
			if (callbackHandler != null && this.callback != null) {
				// If there are pending runnables - remove it to
				// prevent double runs.
				callbackHandler.removeCallbacks(this.callback);
			}

			if (handler != null && callback != null) {
				this.callbackHandler = handler;
				this.callback = callback;
			}

			// If a new callback is not passed in, then
			// fall back to the default handler/callback
			else if (defaultHandler != null && defaultCallback != null) {
				this.callbackHandler = defaultHandler;
				this.callback = defaultCallback;
			}

			// If no callback and no passed in handler/callback
			else {
				this.callbackHandler = null;
				this.callback = null;
			}

		}
	}

	public final void markDirty() {
		dirty = true;
	}

	// Sort order last applied: 1 = date added, 2 = date taken
	private int appliedSortOrder = 1;

	/**
	 * Requeries the media cursors if marked dirty; returns true if new cursors were loaded
	 */
	public final boolean refresh() {
		boolean ready = false; // Return value of method

		// Does nothing and returns false while the manager is clean.
		if (dirty) {
			synchronized (this) {
				// Unregister...
				unregisterObservers();

				if (sortOrderChanged) {
					sortOrderChanged = false; // reset state

					// if the sort order changes, then set both the video and
					// image sort orders and remember what we applied
					switch (sortOrder) {
					// Order 1 sorts both stores by date added and order 2 by date taken; any other
					// value leaves the columns alone but is still recorded as applied.
					case 1:
						setImageSortOrder(MediaStore.Images.Media.DATE_ADDED);
						setVideoSortOrder(MediaStore.Video.Media.DATE_ADDED);
						break;

					case 2:
						setImageSortOrder(MediaStore.Images.Media.DATE_TAKEN);
						setVideoSortOrder(MediaStore.Video.Media.DATE_TAKEN);
						break;

					default:
						break;
					}

					appliedSortOrder = sortOrder;
				}

				newestAddedDate = updateCursors(forceUpdate);
				// Broadcasts only when the reload worked and produced a value newer than the
				// stored one; the stored value itself is not updated here.
				if (newestAddedDate != -1 && newestAddedDate > getSavedMediaStoreDate()) {
					// send this only if updatecursor was successful and found
					// media newer than the saved date
					Intent broadcastIntent = new Intent("fi.bralanor.android.events.EyeFiDetectAutomaticUploads");
					EyeFiAndroid.mContext.sendBroadcast(broadcastIntent);
				}
				dirty = false;
				forceUpdate = false;

				// Re-register since updateCursors may create new handles on
				// Cursor objects
				registerObservers();
				// True only when new cursors were loaded; a count-unchanged skip or a failed query
				// both give false.
				ready = (newestAddedDate != -1);
			}
		}
		return ready;
	}

	/**
	 * Register observer on all cursor factories
	 */
	private final void registerObservers() {
		if (contentObserver != null) {
			ContentResolver resolver = context.getContentResolver();
			// notifyForDescendants is true, so changes to individual item URIs under each
			// collection also reach the observer.
			resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
			resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
		}
	}

	/**
	 * Unregisters observer on all cursor factories
	 */
	private final void unregisterObservers() {
		if (contentObserver != null) {
			ContentResolver resolver = context.getContentResolver();
			resolver.unregisterContentObserver(contentObserver);
			resolver.unregisterContentObserver(contentObserver);

			// If there are pending runnables - remove it to
			// prevent double runs.
			if (callbackHandler != null && callback != null) {
				// Also cancels a queued refresh so that it cannot run while the observer is
				// detached or after close().
				callbackHandler.removeCallbacks(callback);
			}
		}

	}

	/**
	 * close cursors
	 */

	public final void close() {
		// Nulling the field makes ready() return false and the accessors return their defaults
		// until updateCursors() builds a new cursor.
		if (mergedCursor != null) {
			mergedCursor.close();
			mergedCursor = null;
		}

		unregisterObservers();
	}

	/**
	 * Queries the image store, ordered by the image sort column
	 */
	public final Cursor queryImages() {
		Cursor cursor = null;

		// Sorts ascending by the sort column, then by _ID and by file path, so rows with equal
		// dates still come back in a fixed order.
		String orderBy = new StringBuilder(200).append(imageSortOrder).append(" ASC").append(",")
				.append(MediaStore.Images.Media._ID).append(" ASC").append(",").append(MediaStore.Images.Media.DATA)
				.toString();

		// when the filter is off, no selection is applied
		cursor = context.getContentResolver().query(imageUri, imageQueryColumns, addFilter ? imageFilter.toString() : null,
				null, orderBy);
		if (cursor == null) {
			Log.e("MediaManager", "Query Image failure");
		}
		// May be null; updateCursors() treats null as failure.
		return cursor;
	}

	/**
	 * Queries the video store, ordered by the video sort column
	 */
	public final Cursor queryVideos() {
		// Same ordering scheme as queryImages(), using the video sort column.
		String orderBy = new StringBuilder(200).append(videoSortOrder).append(" ASC").append(",")
				.append(MediaStore.Video.Media._ID).append(" ASC").append(",").append(MediaStore.Video.Media.DATA)
				.toString();
		Cursor vid = context.getContentResolver().query(videoUri, videoQueryColumns, addFilter ? videoFilter.toString() : null,
				null, orderBy);
		if (vid == null) {
			Log.e("MediaManager", "Query Video failure");
		}

		return vid;
	}

	private static final String[] idProjection = { MediaStore.Images.Media._ID };

	/**
	 * Type 1 queries images and any other value queries videos; key is compared with
	 * MediaCache.getKey() of the row's date-taken value.
	 */
	public final boolean checkMediaItem(long id, int type, int key) {
		Cursor cursor = null;
		String where = "_ID=" + id;
		String[] originCols = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN };

		// provider type 1 = image
		if (type == 1) {
			cursor = this.context.getContentResolver().query(imageUri, originCols, where, null, null);
		} else {
			cursor = this.context.getContentResolver().query(videoUri, originCols, where, null, null);
		}

		if (cursor == null) {
			// A failed query counts as no match.
			return false;
		}

		// Do simple count to see if we have a match

		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// We can have the same id & media type with different dates
			long itemDate = cursor.getLong(1);
			int dateKey = MediaCache.getKey(itemDate);
			// A row with the same id but a different date key is treated as a different item and
			// rejected.
			if (dateKey != key) {
				Log.i("MediaManager", "Differ by suffix, key=" + key + ", mediaKey=" + dateKey);
				cursor.close();
				return false;
			}

		}
		cursor.close();
		// Also reached when no row has this id, so only a failed query or a date-key mismatch
		// gives false.
		return true;
	}

	/**
	 * Existence check only: true when the chosen store has at least one row with this id.
	 */
	public final boolean checkMediaItem(long id, int type) {
		Cursor cursor = null;
		String where = "_ID=" + id;

		// provider type 1 = image
		if (type == 1) {
			cursor = this.context.getContentResolver().query(imageUri, idProjection, where, null, null);
		} else {
			cursor = this.context.getContentResolver().query(videoUri, idProjection, where, null, null);
		}

		if (cursor == null) {
			return false;
		}

		// Do count to see if we have a match
		int result = cursor.getCount();
		cursor.close();
		if (result > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads full metadata for one item straight from the provider, independent of the merged
	 * cursor's position.
	 */
	public final MediaItem loadMediaInfo(long id, int type) {
		MediaItem mediaItem = new MediaItem();

		Cursor cursor = null;
		String where = "_ID=" + id;

		// Retrieve media metadata for the given id; provider type 1 = image
		if (type == 1) {
			cursor = this.context.getContentResolver().query(imageUri, imageProjection, where, null, null);
		} else {
			cursor = this.context.getContentResolver().query(videoUri, videoProjection, where, null, null);
		}

		if (cursor == null) {
			return null;
		}

		// Check if item is unique
		if (cursor.getCount() != 1) {
			cursor.close();
			return null;
		}

		cursor.moveToNext();
		int isIndex = -1;
		int idxDate = -1;
		int idxCreated = -1;
		int miniThumbId = -1;
		int idxLat = -1;
		int idxLng = -1;
		int idxType = -1;
		int idxDesc = -1;
		int idxModify = -1;
		int idxPath = -1;

		// NOTE: the video projection has no thumbnail or orientation column
		if (type == 1) {
			// Get metadata field indices
			idxDesc = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION);
			// getColumnIndexOrThrow throws if a column is missing from the projection, so every
			// name looked up here must be in the matching projection array.
			idxDate = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
			// dateTaken follows the current sort column, while dateReallyTaken below always reads
			// DATE_TAKEN.
			isIndex = cursor.getColumnIndexOrThrow(imageSortOrder);
			idxCreated = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);

			idxModify = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);

			idxType = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
			idxLat = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LATITUDE);
			idxLng = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.LONGITUDE);
			idxPath = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			miniThumbId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MINI_THUMB_MAGIC);
		} else {
			idxDate = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN);
			isIndex = cursor.getColumnIndexOrThrow(videoSortOrder);
			idxType = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
			idxDesc = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DESCRIPTION);
			idxLat = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.LATITUDE);
			idxLng = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.LONGITUDE);
			idxPath = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			idxCreated = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
			idxModify = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
		}

		// Retrieve mediastore metadata from cursor
		mediaItem.id = cursor.getLong(0);
		mediaItem.providerType = (short) type;
		mediaItem.description = cursor.getString(idxDesc);
		// Scaled by dateMultiplier so that a seconds-based sort column comes out in milliseconds.
		mediaItem.dateTaken = this.dateMultiplier * cursor.getLong(isIndex);
		mediaItem.mimeType = cursor.getString(idxType);
		if (mediaItem.mimeType == null) {
			// Force string to non-null to avoid downstream bugs
			mediaItem.mimeType = "";
		}

		// Computed from the non-null string, so encodeMimeType() always receives a value.
		mediaItem.mtype = (short) EyeFiMediaInfo.encodeMimeType(mediaItem.mimeType);

		mediaItem.latitude = cursor.getDouble(idxLat);
		mediaItem.longitude = cursor.getDouble(idxLng);
		mediaItem.dateAdded = cursor.getLong(idxCreated);
		mediaItem.dateModified = cursor.getLong(idxModify);
		mediaItem.dateReallyTaken = cursor.getLong(idxDate);
		if (miniThumbId != -1) {
			mediaItem.thumbid = (int) cursor.getLong(miniThumbId);
		}

		// A position of exactly 0,0 is treated as no location.
		if (mediaItem.latitude == 0 && mediaItem.longitude == 0) {
			mediaItem.hasGeo = false;
		} else {
			mediaItem.hasGeo = true;
		}

		if (mediaItem.providerType == 1) {
			int orientInt = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));
			mediaItem.orient = (short) orientInt;
		} else {
			mediaItem.orient = 0;
		}

		mediaItem.path = cursor.getString(idxPath);
		// -1 until a caller that knows the merged-cursor position fills it in, as
		// getFullMediaItem() does.
		mediaItem.position = -1;
		cursor.close();
		return mediaItem;
	}

	/**
	 * Reads the row at the merged cursor's current position; callers are expected to have
	 * positioned it first.
	 */
	public final BasicMediaItem loadBasicMediaInfo() {
		if (mergedCursor == null)
			return null;
		else
			return mergedCursor.getPositionInfo();
	}

	public final synchronized BasicMediaItem getBasicMediaItem(int position) {

		// Only the upper bound is checked here; a negative position is passed on to
		// moveToPosition().
		if (mergedCursor == null || position >= mergedCursor.getCount())
			return null;

		// Moves the shared cursor, so the caller's current position changes as a side effect.
		mergedCursor.moveToPosition(position);
		return loadBasicMediaInfo();
	}

	public final synchronized BasicMediaItem getBasicMediaItem() {
		// Guards against reading while the cursor sits before the first or after the last row.
		if (mergedCursor == null || mergedCursor.isAfterLast() || mergedCursor.isBeforeFirst()) {
			Log.e("MediaManager", "isAfterLast or beforeFirst");
			return null;
		}
		return loadBasicMediaInfo();
	}

	public final synchronized MediaItem getFullMediaItem(int position) {

		if (mergedCursor == null || position >= mergedCursor.getCount())
			return null;

		mergedCursor.moveToPosition(position);

		BasicMediaItem basic = this.getBasicMediaItem();
		if (basic == null) {
			Log.e("MediaManager", "No basic item");
			return null;
		}

		// Get complete metadata from provider
		MediaItem item = this.loadMediaInfo(basic.id, basic.providerType);
		if (item == null) {
			Log.e("MediaManager", "Unable to find full media info: pos=" + position + ", type=" + basic.providerType);
		} else {
			// The position and provider type from the merged row replace the values
			// loadMediaInfo() set.
			item.position = basic.position;
			item.providerType = basic.providerType;
		}
		return item;
	}

	public final MediaItem getFullMediaItem() {
		if (mergedCursor == null) {
			return null;
		}

		// A position of -1 leaves the cursor before the first row, so getBasicMediaItem() returns
		// null and so does this call.
		return this.getFullMediaItem(mergedCursor.getPosition());
	}

	/**
	 * Position on cursor of item based on fileId
	 * 
	 * @param fileId
	 *            - total file id (type added, etc)
	 */
	public final synchronized MediaItem getMediaItemByFileId(long fileId) {
		MediaItem result = null;

		// mergedCursor may not be ready yet; return null then
		if (mergedCursor != null) {
			// Null when no row has that file id; otherwise the cursor is moved there by
			// getFullMediaItem().
			Integer position = mergedCursor.getPositionByFileId(fileId);
			if (position != null) {
				result = this.getFullMediaItem(position);
			}
		}
		return result;
	}

	public final synchronized MediaItem getMediaItemByFileId(long imageId, int mediaType) {
		// Combines the provider id and the media type into the single file id the merged cursor is
		// keyed on.
		long fileId = MimeType.encodeFileId(imageId, (char) mediaType);
		return getMediaItemByFileId(fileId);
	}

	/**
	 * Get intent to launch ViewImage for media item
	 */
	public synchronized Intent getMediaIntentByFileId(long fileId) {
		Intent intent = null;

		// mergedCursor may not be ready yet; return null then
		if (mergedCursor != null) {
			Integer position = mergedCursor.getPositionByFileId(fileId);

			if (position != null) {
				MediaItem itemInfo = this.getFullMediaItem(position);

				if (itemInfo != null) {
					// create intent to view the item
					intent = new Intent(context, ViewImage.class);
					intent.putExtra("filename", itemInfo.path);
					intent.putExtra("imageid", itemInfo.id);
					intent.putExtra("thumbid", "");
					intent.putExtra("position", itemInfo.position);
					intent.putExtra("count", this.getCount());
					intent.putExtra("date", itemInfo.dateTaken);
					intent.putExtra("mimetype", itemInfo.mimeType);
					intent.putExtra("description", itemInfo.description);
					intent.putExtra("lat", itemInfo.latitude);
					intent.putExtra("long", itemInfo.longitude);
					intent.putExtra("orient", itemInfo.orient);
				}
			}
		}

		return intent;
	}

	public static Bitmap getBitmap(MediaItem mediaItem) {
		// Looks up the thumbnail by provider type, id and thumbnail id.
		return ImageLoader.findThumbBitmap(EyeFiAndroid.mContext, (char) mediaItem.providerType, mediaItem.id,
				8, mediaItem.thumbid, null, null, true);
	}

	public MediaItem getPrevMedia() {
		return null;
	}

	public boolean moveToFirst() {
		if (mergedCursor == null)
			return false;
		// Returns true whenever a merged cursor exists, whatever moveToFirst() reports.
		mergedCursor.moveToFirst();
		return true;
	}

	public boolean moveBeforeFirst() {
		return mergedCursor == null ? false : mergedCursor.moveBeforeFirst();
	}

	public boolean moveAfterLast() {
		return mergedCursor == null ? false : mergedCursor.moveAfterLast();
	}

	public boolean isLast() {
		return mergedCursor == null ? false : mergedCursor.isLast();
	}

	public boolean isFirst() {
		return mergedCursor == null ? false : mergedCursor.isFirst();
	}

	public synchronized boolean moveToNext() {
		return mergedCursor == null ? false : mergedCursor.moveToNext();
	}

	public synchronized boolean moveToPrevious() {
		return mergedCursor == null ? false : mergedCursor.moveToPrevious();
	}

	public int getCount() {
		return mergedCursor == null ? 0 : mergedCursor.getCount();
	}

	public boolean isAfterLast() {
		return mergedCursor == null ? false : mergedCursor.isAfterLast();
	}

	public boolean isBeforeFirst() {
		return mergedCursor == null ? false : mergedCursor.isBeforeFirst();
	}

	public boolean moveToLast() {
		return mergedCursor == null ? false : mergedCursor.moveToLast();
	}

	public synchronized boolean moveToPosition(int position) {
		return mergedCursor == null ? false : mergedCursor.moveToPosition(position);
	}

	public final int getPosition() {
		// -1 when no cursor is loaded.
		return mergedCursor == null ? -1 : mergedCursor.getPosition();
	}

	public int getImageCount() {
		// Counts from the last successful load; close() does not reset them.
		return imageCount;
	}

	public int getVideoCount() {
		return videoCount;
	}

	// debug methods
	public void dumpMediaItemShort(MediaItem mi) {
		if (mi == null) {
			return;
		}
		String.format("Filename: %s, position %d, imageid: %d, orient= %d, mimeType=%s\n", mi.path, mi.position,
				mi.id, mi.orient, mi.mimeType);
	}

	public void dumpMediaItem(MediaItem mi) {
		if (mi == null) {
			return;
		}

		SimpleDateFormat f = new SimpleDateFormat("MMMM d, yyyy '@' h:mm:ss a z");
		try {
			String.format("filename: %s, position %d, imageid: %d, orient= %d, mimeType=%s\n", mi.path,
					mi.position, mi.id, mi.orient, mi.mimeType);
			String.format("mediaType: %d, providerType %d", mi.mtype, mi.providerType);

			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(mi.dateTaken);
			String.format("   dateTaken (order): %s, raw: %d", f.format(c.getTime()), mi.dateTaken);
			// dateAdded and dateModified are stored in seconds, so they are scaled by 1000 before
			// being set on the Calendar, while dateTaken and dateReallyTaken are used as
			// milliseconds.
			c.setTimeInMillis(1000L * mi.dateAdded);
			String.format("   dateAdded: %s, raw: %d", f.format(c.getTime()), 1000L * mi.dateAdded);
			c.setTimeInMillis(mi.dateReallyTaken);
			String.format("   dateReallyTaken: %s, raw: %d", f.format(c.getTime()), mi.dateReallyTaken);
			c.setTimeInMillis(1000L * mi.dateModified);
			String.format("   dateModified: %s, raw: %d", f.format(c.getTime()), 1000L * mi.dateModified);

			String.format("   lat: %f, lng: %f", mi.latitude, mi.longitude);
			String.format("   description: %s", mi.description);
			// masked media type 1 is an image
			short mediaType = (short) (mi.mtype & 0x7fff);
			if (mediaType == 1) {
				// EXIF values are read from the file itself for image types.
				String dateTaken = "DateTaken: " + ExifUtils.getDateTaken(mi.path);
				String dateTakenMillis = "DateTakenMillis: " + ExifUtils.getDateTakenMillis(mi.path);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Bitmap filmstrip;
	public Bitmap brokenImage;
	public Bitmap graybox;
}
