package fi.bralanor.android.media;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import fi.bralanor.android.domain.MediaItem;
import fi.bralanor.android.providers.EyeFiViewProvider;
import fi.bralanor.android.utils.EyeFiMediaInfo;

public class OnlineMediaManager extends MediaManager
{
	private static final Uri contentUri = EyeFiViewProvider.CONTENT_URI;

	private static String[] fullProjection = new String[] {
			MediaColumns._ID,
			MediaStore.Images.ImageColumns.DESCRIPTION,
			MediaStore.Images.ImageColumns.DATE_TAKEN,
			MediaStore.Images.ImageColumns.DATE_ADDED,
			MediaStore.Images.ImageColumns.MIME_TYPE,
			MediaStore.Images.ImageColumns.LATITUDE,
			MediaStore.Images.ImageColumns.LONGITUDE,
			MediaStore.Images.ImageColumns.ORIENTATION,
			MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC,
			MediaStore.Images.ImageColumns.DATA,
			MediaStore.MediaColumns.DATE_MODIFIED,
			"signature",
	};

	private static String[] reducedProjection = new String[] {
			MediaColumns._ID,
			MediaStore.Images.ImageColumns.DESCRIPTION,
			MediaStore.Images.ImageColumns.DATE_TAKEN,
			MediaStore.Images.ImageColumns.DATE_ADDED,
			MediaStore.Images.ImageColumns.MIME_TYPE,
			MediaStore.Images.ImageColumns.LATITUDE,
			MediaStore.Images.ImageColumns.LONGITUDE,
			MediaStore.Images.ImageColumns.DATA,
			MediaStore.MediaColumns.DATE_MODIFIED,
			"signature",
	};




	public OnlineMediaManager(Context context)
	{
		super(context);

		videoContentUri = imagesContentUri = contentUri;
	}




	protected BSCursor getBSCursorInstance(final Cursor iCursor, final Cursor vCursor, final String imgOrder, final String vidOrder)
	{
		return new BSCursor(iCursor, vCursor, imgOrder, vidOrder, '\u0003', '\u0003');
	}






	protected void switchSortOrder()
	{
		switch (newSortOrder)
		{
		case 1:
			setImageSortOrder(MediaStore.MediaColumns.DATE_ADDED);
			setVideoSortOrder(MediaStore.MediaColumns.DATE_ADDED);
			break;

		case 2:
			setImageSortOrder(MediaStore.Images.ImageColumns.DATE_TAKEN);
			setVideoSortOrder(MediaStore.Images.ImageColumns.DATE_TAKEN);
			break;
		}
		currentSortOrder = newSortOrder;
	}



	public synchronized boolean setSortOrder(int order)
	{
		boolean changed = true;
		if (currentSortOrder == order)
			changed = false;
		else 
		{
			newSortOrder = order;

			refreshOrder = true;
			setDirty();
		}
		return changed;
	}





	protected void setFilterStrings(int mediaType)
	{

	}




	protected void updateSavedMediaStoreDate(long dateAdded) 
	{

	}



	protected void processNewestAddedDate(long dateAdded)
	{

	}


	protected void installObservers()
	{
		if (observer != null)
		{
			Log.i("OnlineMediaManager", "Install observer");
			mContext.getContentResolver().registerContentObserver(contentUri, true, observer);
		}
	}



	protected void removeObservers()
	{
		if (observer != null)
		{
			Log.i("OnlineMediaManager", "Remove observer");
			mContext.getContentResolver().unregisterContentObserver(observer);

			if (contentChangedHandler != null && contentChangedTask != null)
				contentChangedHandler.removeCallbacks(contentChangedTask);
		}
	}



	public void close()
	{
		super.close();
	}



	protected Cursor queryImages()
	{
		Cursor c;
		StringBuilder orderBy = new StringBuilder(200);
		orderBy.append(imageOrder).append(" ASC").append(",").append(MediaColumns._ID).append(" ASC").
		append(",").append(MediaStore.Images.ImageColumns.DATA);

		c = mContext.getContentResolver().query(contentUri,
				shortImageProj,
				"media_type in (1,2,4)",
				null,
				orderBy.toString());

		if (c == null)
			Log.e("OnlineMediaManager", "Query Image failure");


		return c;
	}



	protected Cursor queryVideos()
	{
		Cursor c;
		StringBuilder orderBy = new StringBuilder(200);
		orderBy.append(videoOrder).append(" ASC").append(",").append(MediaColumns._ID).append(" ASC").
		append(",").append(MediaStore.Images.ImageColumns.DATA);

		c = mContext.getContentResolver().query(contentUri,
				shortImageProj,
				"media_type=999",
				null,
				orderBy.toString());

		if (c == null)
			Log.e("OnlineMediaManager", "Query Image failure");

		return c;
	}






	public  MediaItem loadMediaInfo(long key, int mtype) 
	{
		MediaItem media = new MediaItem();


		Cursor c;
		String where = "_ID=" + key;

		if (mtype == 3)
		{
			c = mContext.getContentResolver().query(imagesContentUri, fullProjection, where, null, null);
			if (c == null)
				return null;

			if (c.getCount() != 1) 
			{
				c.close();
				return null;
			} 

			c.moveToNext();

			int dateTakenCol = c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
			int dateAddedCol = c.getColumnIndexOrThrow(imageOrder);
			int mimeTypeCol = c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE);
			int descriptionCol = c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DESCRIPTION);
			int latCol = c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LATITUDE);
			int lonCol = c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.LONGITUDE);
			int dataCol =  c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
			int miniThumbCol =  c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC);
			int signatureCol = c.getColumnIndexOrThrow("signature");

			int dateAdded1Col = c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED);
			int dateModifiedCol = c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);

			media.id = c.getLong(0);
			media.providerType = (short)mtype;
			media.description = c.getString(descriptionCol);
			media.dateTaken = c.getLong(dateAddedCol)*dateTakenScale;
			media.mimeType = c.getString(mimeTypeCol);
			if (media.mimeType == null)
				media.mimeType = "";		// Force to empty string.
			media.mtype = (short)EyeFiMediaInfo.encodeMimeType(media.mimeType);


			media.signature = c.getString(signatureCol);

			media.latitude = c.getDouble(latCol);
			media.longitude = c.getDouble(lonCol);
			media.dateAdded = c.getLong(dateAdded1Col);

			media.dateModified = c.getLong(dateModifiedCol);

			media.dateReallyTaken = c.getLong(dateTakenCol);

			if (miniThumbCol != -1)
				media.thumbid = (int)c.getLong(miniThumbCol);

			if (media.latitude == 0 && media.longitude == 0)
				media.hasGeo = false;
			else
				media.hasGeo = true;




			if (media.providerType == 1 || 
					media.providerType == 3) 
				media.orient = (short)c.getInt(c.getColumnIndexOrThrow(
						MediaStore.Images.Media.ORIENTATION));

			else
				media.orient = 0;

			media.path = c.getString(dataCol);

			media.position = -1;
			c.close();
		}

		else
			media = null;

		return media;
	}



	protected Intent formIntent(MediaItem item)
	{
		return null;
	}



	public void dumpMediaItemShort(MediaItem item)
	{
		super.dumpMediaItemShort(item);
	}




	public void dumpMediaItem(MediaItem item)
	{
		super.dumpMediaItem(item);
	}
}
