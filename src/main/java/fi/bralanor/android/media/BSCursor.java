/*
 * Merges an image cursor and a video cursor into one list of BasicMediaItem records ordered by
 * each cursor's sort column, then lets callers walk that list as if it were a cursor. update()
 * fills the list, so getCount() is zero until it has run. Each record keeps its row position in
 * its source cursor, and the typed getters seek the matching underlying cursor before reading a
 * column. getPositionByFileId replays the same merge to find a row's merged index. Column indices
 * are cached across update() calls and looked up again after a sort order change.
 */
package fi.bralanor.android.media;

import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import fi.bralanor.android.domain.BasicMediaItem;
import fi.bralanor.android.domain.MediaItem;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.MimeType;

import java.util.ArrayList;
import java.util.List;

public class BSCursor {

	
	public static final String TAG = "BSCursor";
	Cursor imageCursor;
	Cursor videoCursor;
	
	private String imageSortOrder = MediaStore.Images.Media.DATE_ADDED;
	private String videoSortOrder = MediaStore.Video.Media.DATE_ADDED;
	
	/**
	 * Index into items, where -1 means before the first entry; update() leaves it there when it
	 * finishes.
	 */
	int currentIndex = -1;
	/**
	 * Source-cursor row of the item last resolved by getCurrentCursor.
	 */
	int cachedRealPosition = -1;
	
	/**
	 * Provider tags copied onto every item from the matching cursor; getCurrentCursor sends 1 and
	 * 3 to the image cursor and 2 to the video cursor, and any other value makes the getters
	 * throw.
	 */
	char imageProviderType;
	char videoProviderType;
	
	
	/**
	 * Merged rows; update() swaps in a new list sized to the combined row count rather than
	 * clearing this one.
	 */
	List<BasicMediaItem> items = new ArrayList<>(100);
	
	/**
	 * The sort order strings must name columns present in their cursors, because update() reads
	 * the sort keys through them.
	 */
	public BSCursor(Cursor imageCursor, Cursor videoCursor, String imageSortOrder, String videoSortOrder, char imagePtype, char videoPtype) {
		this.imageCursor = imageCursor;
		this.videoCursor = videoCursor;
		this.imageSortOrder = imageSortOrder;
		this.videoSortOrder = videoSortOrder;
		this.imageProviderType = imagePtype;
		this.videoProviderType = videoPtype;
		setupColumnNames();
	}

	public synchronized void close() {
		imageCursor.close();
		videoCursor.close();
	}


	public final synchronized void setImageSortOrder(String imageSortOrder) {
		this.imageSortOrder = imageSortOrder;
		// Resetting imageIdCol makes the next update() look up every cached index again, the video
		// ones included, against the new sort column.
		imageIdCol = -1;
	}

	public final synchronized void setVideoSortOrder(String videoSortOrder) {
		this.videoSortOrder = videoSortOrder;
		// imageIdCol is the single flag update() checks, so the video sort order resets it too.
		imageIdCol = -1;
	}

	protected String mediaStoreImage_ID;
	protected String mediaStoreImageDateAdded;
	protected String mediaStoreImageMimeType;
	protected String mediaStoreImageDateModified;
	protected String mediaStoreImageThumbMagic;
	protected String mediaStoreImageOrientation;
	
	protected String mediaStoreVideo_ID;
	protected String mediaStoreVideoDateAdded;
	protected String mediaStoreVideoMimeType;
	protected String mediaStoreVideoDateModified;
	
	
	/**
	 * Called from the constructor; setupColumnIndices later turns these names into column indices.
	 */
	protected void setupColumnNames() {
		mediaStoreImage_ID = MediaStore.Images.Media._ID;
		mediaStoreImageDateAdded = MediaStore.Images.Media.DATE_ADDED;
		mediaStoreImageMimeType = MediaStore.Images.Media.MIME_TYPE;
		mediaStoreImageDateModified = MediaStore.Images.Media.DATE_MODIFIED;
		mediaStoreImageThumbMagic = MediaStore.Images.Media.MINI_THUMB_MAGIC;
		mediaStoreImageOrientation = MediaStore.Images.Media.ORIENTATION;
		
		mediaStoreVideo_ID = MediaStore.Video.Media._ID;
		mediaStoreVideoDateAdded = MediaStore.Video.Media.DATE_ADDED;
		mediaStoreVideoMimeType = MediaStore.Video.Media.MIME_TYPE;
		mediaStoreVideoDateModified = MediaStore.Video.Media.DATE_MODIFIED;		
	}
	
	/**
	 * Android's getColumnIndex returns -1 for a column the cursor does not contain, so each name
	 * must be in the query projection.
	 */
	protected void setupColumnIndices(Cursor images, Cursor videos) {
		imageIdCol = images.getColumnIndex(mediaStoreImage_ID);
		imageDateCol = images.getColumnIndex(imageSortOrder);
		imageAddCol = images.getColumnIndex(mediaStoreImageDateAdded);
		imageMimetypeCol = images.getColumnIndex(mediaStoreImageMimeType);
		imageModifiedCol = images.getColumnIndex(mediaStoreImageDateModified);
		
		thumbIdCol = images.getColumnIndex(mediaStoreImageThumbMagic);
		
		videoIdCol = videos.getColumnIndex(mediaStoreVideo_ID);
		videoDateCol = videos.getColumnIndex(videoSortOrder);  // careful, can't assume these are same.
		videoAddCol = videos.getColumnIndex(mediaStoreVideoDateAdded);
		videoMimetypeCol = videos.getColumnIndex(mediaStoreVideoMimeType);
		videoModifiedCol = videos.getColumnIndex(mediaStoreVideoDateModified);		
		
		orientCol = images.getColumnIndex(mediaStoreImageOrientation);
	}
	
	/**
	 * -1 marks the indices as not yet resolved; update() looks them up on its first call and
	 * after a sort order change.
	 */
	protected int imageIdCol = -1;
	protected int imageDateCol;
	protected int imageAddCol;
	protected int imageMimetypeCol;
	protected int imageModifiedCol;
	protected int thumbIdCol;
	protected int orientCol;


	protected int videoIdCol;
	protected int videoDateCol; 
	protected int videoAddCol;
	protected int videoMimetypeCol;
	protected int videoModifiedCol;

	/**
	 * Merge choices: LEFT takes the next image row, RIGHT the next video row.
	 */
	public static final int LEFT = 1;
	public static final int RIGHT = 2;

	/**
	 * Returns the largest date_added value read from either cursor, in the column's own unit, or
	 * -1 when both cursors are empty.
	 */
	public synchronized long update() throws IllegalArgumentException
	{
		int imageCount = imageCursor.getCount();
		int videoCount = videoCursor.getCount();
		int count = imageCount + videoCount;

		long lasttime = -1;
		
		items = new ArrayList<>(count);	
		
		currentIndex = 0;
		
		long ltmpImage = -1, ltmpVideo = -1;
		long addImage = -1, addVideo = -1;

		// Both cursors are rewound here and advanced only by moveToNext in the loop, so afterwards
		// they sit past their last rows and the getters seek them again.
		imageCursor.moveToFirst();
		videoCursor.moveToFirst();

		// Resolved on the first call and again after setImageSortOrder or setVideoSortOrder,
		// which reset imageIdCol.
		if (imageIdCol == -1)
			setupColumnIndices(imageCursor, videoCursor);

			// Primes the first sort key and date_added of each non-empty cursor; an empty side
			// keeps -1.
			if (imageCount > 0) {
				int imageDateColTemp = imageCursor.getColumnIndex(imageSortOrder);
				ltmpImage = imageCursor.getLong(imageDateColTemp);
				addImage = imageCursor.getLong(imageAddCol);
			}
			if (videoCount > 0) {
				int videoDateColTemp = videoCursor.getColumnIndex(videoSortOrder);
				ltmpVideo = videoCursor.getLong(videoDateColTemp);
				addVideo = videoCursor.getLong(videoAddCol);
			}

		// Seeds lasttime from the first rows; the loop raises it as later rows are read.
		if (addImage < addVideo)
			lasttime = addVideo;
		else
			lasttime = addImage;

		// merge both cursors into one list ordered by the sort column
		for (int p = 0; p < count; p++)
		{
			int chosen = 0;
			if (imageCount != 0 && videoCount != 0) {
				// The smaller key wins, which gives ascending order, and ties go to the video row.
				// Example: image keys 10 and 30 with video key 20 give image 10, video 20, image
				// 30, the last taken by the images-only branch once the videos run out.
				if (ltmpImage < ltmpVideo)
					chosen = LEFT;
				else
					chosen = RIGHT;
			} else if (imageCount > 0) {
				chosen = LEFT;
			} else if (videoCount > 0) {
				chosen = RIGHT;
			} else {
				Log.e(TAG, "*** SHOULDN'T GET HERE ***");
				break;
			}
			
			BasicMediaItem item = new BasicMediaItem();
			switch (chosen) {
			case LEFT:
				{
					long id = imageCursor.getLong(imageIdCol);
					item.id = id;					
					// realPosition is the row in the image cursor, which getCurrentCursor seeks
					// back to; position is the merged index.
					item.realPosition = imageCursor.getPosition();
					item.position = currentIndex;
					item.providerType = (short)imageProviderType;
					item.mtype = (short)(EyeFiMediaInfo.encodeMimeType(imageCursor.getString(imageMimetypeCol)));
					item.orient = (short)(imageCursor.getInt(orientCol));
				
					item.dateTaken = imageCursor.getLong(imageDateCol);
					item.dateAdded = imageCursor.getLong(imageAddCol);
					item.dateModified = imageCursor.getLong(imageModifiedCol);
					item.thumbid = (int)imageCursor.getLong(thumbIdCol);
				
					items.add(item);
					// The next row's keys are read only while rows remain, since after the last
					// moveToNext the cursor is past its end.
					imageCursor.moveToNext();
					imageCount--;
					if (imageCount > 0) {
						ltmpImage = imageCursor.getLong(imageDateCol);
						long tmp = imageCursor.getLong(imageAddCol);
						if (tmp > lasttime)
							lasttime = tmp;
					}
				}
				break;
			case RIGHT:
				{
					item.id = videoCursor.getLong(videoIdCol);					
					item.realPosition  = videoCursor.getPosition();
					item.position = currentIndex;
					item.providerType = (short)videoProviderType;
					String mt = videoCursor.getString(videoMimetypeCol);
					item.mtype = (short)(EyeFiMediaInfo.encodeMimeType(videoCursor.getString(videoMimetypeCol)));
					item.dateTaken = videoCursor.getLong(videoDateCol);
					item.dateAdded = videoCursor.getLong(videoAddCol);
					item.dateModified = videoCursor.getLong(videoModifiedCol);
					
					items.add(item);
					videoCursor.moveToNext();
					videoCount--;
					if (videoCount > 0) {
						ltmpVideo = videoCursor.getLong(videoDateCol);
						long tmp = videoCursor.getLong(videoAddCol);
						if (tmp > lasttime)
							lasttime = tmp;						
					}
				}
				break;
			}
			// The test looks only at the image sort order, so when it is date_added the video
			// items' dateTaken is scaled as well. Example: 1500000000 seconds becomes
			// 1500000000000 milliseconds.
			if (imageSortOrder.equals(MediaStore.Images.Media.DATE_ADDED)) {
				// date_added is in seconds; convert to milliseconds
				item.dateTaken *= 1000;
			}
			currentIndex++;
		}	// FOR p=0 to count

		// Leaves the list before its first entry, so callers start with moveToNext or
		// moveToPosition.
		currentIndex = -1;
		
		return lasttime;
	}

	
	/**
	 * Replays the merge from update() with column indices looked up locally and returns the merged
	 * index whose encoded id equals fileid, or null if no row matches. It rewinds and moves both
	 * underlying cursors.
	 */
	public final synchronized Integer getPositionByFileId(long fileid) {
		int imageCount = imageCursor.getCount();
		int videoCount = videoCursor.getCount();
		int count = imageCount + videoCount;
		
		int imageIdCol = -1, videoIdCol = -1, imageDateCol = -1, videoDateCol = -1;

		long ltmpImage = -1, ltmpVideo = -1;

		imageCursor.moveToFirst();
		videoCursor.moveToFirst();

		imageIdCol = imageCursor.getColumnIndex(mediaStoreImage_ID);
		imageDateCol = imageCursor.getColumnIndex(imageSortOrder);
		videoIdCol = videoCursor.getColumnIndex(mediaStoreVideo_ID);
		videoDateCol = videoCursor.getColumnIndex(videoSortOrder);

		if (imageCount > 0)
			ltmpImage = imageCursor.getLong(imageDateCol);
		if (videoCount > 0)
			ltmpVideo = videoCursor.getLong(videoDateCol);

		for (int p = 0; p < count; p++) {
			int chosen = 0;
			if (imageCount != 0 && videoCount != 0) {
				if (ltmpImage < ltmpVideo)
					chosen = LEFT;
				else
					chosen = RIGHT;
			} else if (imageCount > 0) {
				chosen = LEFT;
			} else if (videoCount > 0) {
				chosen = RIGHT;
			} else {
				Log.e(TAG, "*** SHOULDN'T GET HERE ***");
				return null;
			}

			switch (chosen) {
			case LEFT:
				{
					// The row id is combined with the provider tag before comparing, so fileid
					// must be encoded the same way.
					long id = MimeType.encodeFileId(imageCursor.getLong(imageIdCol), imageProviderType);

					if (id == fileid)
					{
						return Integer.valueOf(p);
					}

					ltmpImage = imageCursor.getLong(imageDateCol);
					imageCursor.moveToNext();
					imageCount--;
					if (imageCount > 0)
						ltmpImage = imageCursor.getLong(imageDateCol);
				}
				break;
			case RIGHT:
				{
					long id = MimeType.encodeFileId(videoCursor.getLong(videoIdCol), videoProviderType);

					if (id == fileid)
					{
						return Integer.valueOf(p);
					}

					ltmpVideo = videoCursor.getLong(videoDateCol);
					videoCursor.moveToNext();
					videoCount--;
					if (videoCount > 0)
						ltmpVideo = videoCursor.getLong(videoDateCol);
				}
				break;
			}

		}
		return null;
	}

	public MediaItem getPrevMedia() {
		return null;
	}


	public boolean moveToFirst() {
		currentIndex = 0;
		return true;
	}

	public boolean moveAfterLast() {
		// Sets the index to getCount(), one past the last entry, where isAfterLast is true.
		currentIndex = getCount();
		return true;
	}	

	public boolean moveBeforeFirst() {
		currentIndex = -1;
		return true;
	}
	public final boolean isLast() {
		return currentIndex == getCount() -1;
	}
	public final boolean isFirst() {
		return currentIndex == 0;
	}
	
	/**
	 * Returns false once the index passes the last entry, but the index is still incremented.
	 */
	public final boolean moveToNext() {
		currentIndex++;
		return !isAfterLast();
	}

	public boolean moveToPrevious() {
		currentIndex--;

		return !isBeforeFirst();
	}


	public final int getCount() {
		return items.size();
	}

	public final boolean isAfterLast()
	{
		return (currentIndex >= getCount());
	}
	
	public final boolean isBeforeFirst()
	{
		return (currentIndex < 0);
	}

	public final int getPosition() {
		return currentIndex;
	}

	/**
	 * On an empty list the index is left at 0 and false is returned.
	 */
	public final boolean moveToLast()
	{
		currentIndex = 0;
		if (items.size() == 0)
			return false;

		currentIndex = getCount()-1;
		return true;
	}

	/**
	 * Negative positions clamp to 0. A position equal to getCount() is accepted and leaves the
	 * cursor after the last entry, while larger ones move to the last entry and return false.
	 * Example with 5 items: 5 gives index 5 and true, 7 gives index 4 and false.
	 */
	public final synchronized boolean moveToPosition(int position)
	{
		if (position < 0) {
			currentIndex = 0;
			return true;
		}
		else if (position > getCount()) {
			moveToLast();
			return false;
		}
		
		currentIndex = position;
		
		return true;
	}

	public String[] getColumnNames()
	{
		return null;
	}

	/**
	 * Seeks the item's source cursor to its realPosition; throws when the index is outside the
	 * list.
	 */
	private final Cursor getCurrentCursor() throws IllegalArgumentException {
		if (isBeforeFirst() || isAfterLast())
			throw new IllegalArgumentException("Invalid position: " + currentIndex);
		Cursor c = null;
		BasicMediaItem item = items.get(currentIndex);
		cachedRealPosition = item.realPosition;
		
		switch (item.providerType) {
		case 1:
			imageCursor.moveToPosition(cachedRealPosition);
			c = imageCursor;
			break;
			
		case 2:
			videoCursor.moveToPosition(cachedRealPosition);
			c = videoCursor;
			break;
			
		case 3:
			imageCursor.moveToPosition(cachedRealPosition);
			c = imageCursor;
			break;
		default:
			throw new IllegalArgumentException("Unknown providerType");
		}
		return c;
	}
	
	/**
	 * Unlike the overload, this does no range check, so a before-first or after-last index throws
	 * from List.get.
	 */
	public final BasicMediaItem getPositionInfo() {
		return items.get(currentIndex);
	}
	
	/**
	 * The range check tests position, not the current index.
	 */
	public final BasicMediaItem getPositionInfo(int position) throws IllegalArgumentException {
		if (position < 0 || position >= getCount())
			throw new IllegalArgumentException("Invalid position: " + position);
		return items.get(position);
	}
	/**
	 * Narrows the stored short back to char.
	 */
	public final char getProviderType() throws IllegalArgumentException {
		if (isBeforeFirst() || isAfterLast())
			throw new IllegalArgumentException("Invalid position: " + currentIndex);
		return (char)items.get(currentIndex).providerType;
	}

	/**
	 * Column indices refer to the underlying image or video cursor, so the same index may name
	 * different columns depending on the current item's provider type.
	 */
	public final synchronized double getDouble(int index) {
		return getCurrentCursor().getDouble(index);
	}

	public final synchronized float getFloat(int index) {
		return getCurrentCursor().getFloat(index);
	}

	public final synchronized int getInt(int index) {
		return getCurrentCursor().getInt(index);
	}

	public final synchronized long getLong(int index) {
		return getCurrentCursor().getLong(index);
	}

	public final synchronized short getShort(int index) {
		return getCurrentCursor().getShort(index);
	}

	public final synchronized String getString(int index) {
		return getCurrentCursor().getString(index);
	}

	public final synchronized boolean isNull(int index) {
		return getCurrentCursor().isNull(index);
	}

	/**
	 * Returns the live list; update() replaces it, so a held reference keeps the older rows.
	 */
	public List<BasicMediaItem> getBackingList() {
		return items;
	}
}
