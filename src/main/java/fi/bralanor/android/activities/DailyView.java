/*
 * Groups the device's images and videos by month and shows one grid cell per group, with a
 * thumbnail and an item count. On each start it queries both media stores newest first and folds
 * the rows into DayView entries in dayViewList, with images first and videos merged in after.
 * DayAdapter draws the cells from that list and queues thumbnails on an ImageLoader. Tapping a
 * cell opens UploadActivity with that month's bounds. onStart creates the list and the loader;
 * onStop closes the loader and clears it.
 */
package fi.bralanor.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import fi.bralanor.android.R;
import fi.bralanor.android.components.OverlayImageView;
import fi.bralanor.android.dao.IServerUploadDao;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.media.ImageLoader;
import fi.bralanor.android.media.ImageTrack;
import fi.bralanor.android.utils.EyeFiAndroidUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class DailyView extends BaseActivity {

	/**
	 * Abbreviated month name plus a space, in the default locale, so a label reads like "Mar
	 * (12)".
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("MMM ");
	private GridView gridView = null;
	protected DayAdapter dayAdapter;
	public List<DayView> dayViewList;
	private IServerUploadDao serverUploadDao;
	private ImageLoader imageLoader;
	/**
	 * Shared by getView to turn dateTaken into a Date, so it is not allocated per cell.
	 */
	private Calendar calendar;
	private int selectedPosition = 0;

	public DailyView() {
		calendar = Calendar.getInstance(); 
	}

	/**
	 * Bound to the thread that constructs the activity, and handed to each ImageLoader.
	 */
	final Handler handler = new Handler();
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daygrid);
		
		serverUploadDao = new SqlServerUploadDao();
		serverUploadDao.initialize(getApplicationContext());
	}

	/**
	 * One grid cell; id is the media row whose thumbnail is shown and dateTaken is that row's
	 * time.
	 */
	static final class DayView {
		private DayView() {
		}
		long id;			// Image/video id
		long dateTaken;
		int count;			// Number of images/videos for this entry
		int providerType;	// Media provider type
		int mediaType;		// Image, video or other
		boolean added;		// Has been added to list
	}
	
	/**
	 * Expects rows of id, date taken and MIME type sorted newest first. A row that compareDates
	 * places within the current group's month start only raises count; any other row closes the
	 * group and opens a new one. Example: March 20, March 5, Feb 28 gives March (2), then Feb (1).
	 */
	public void addImages(Cursor cur) {
		long cur_img_id = 0;
		long cur_time = 0;
		DayView dayView = null;

		Calendar calDay = Calendar.getInstance();
		Calendar calImg = Calendar.getInstance();
		
		// The count check stops at once on an empty cursor, so no group is created.
		while (cur.getCount() > 0 && cur.moveToNext()) {

			// dayView is not set if it is the first image
			cur_img_id = cur.getLong(0);
			cur_time  = cur.getLong(1);
			calImg.setTimeInMillis(cur_time);

			// Check if retrieved img is in same month
			if (dayView != null && EyeFiAndroidUtils.compareDates(calDay, calImg) <= 0) {
		    	// Collect image id to get day id
				if (dayView.id < 0 && cur.getString(2).indexOf("image") != -1) {
			    	dayView.id = cur_img_id;
		    	}
		    	dayView.count++;
			} else {
				// Add previous entry
				if (dayView != null) {
					if (dayView.added == false) {
						dayView.added = true;
				    	dayViewList.add(dayView);
					}
				}

				dayView = new DayView();
				dayView.count = 1;
				dayView.id = cur_img_id;
				dayView.dateTaken = cur_time;
				// Marks image rows; addVideo uses 2, and getView copies the value into ImageTrack.
				dayView.providerType = 1;

				// Round to the start of the month
				calDay.setTimeInMillis(EyeFiAndroidUtils.getStartOfMonth(cur_time));
				
				// Media type: 1 = image, 2 = video, 4 = other
				if (cur.getString(2).indexOf("image") != -1) {
					dayView.mediaType = 1;
			    } else if (cur.getString(2).indexOf("video") != -1) {
							dayView.mediaType = 2;
				} else {
					dayView.mediaType = 4;
				}

			}
			// The newest-first walk only appends a group when a later row breaks it, so the final
			// group must be appended here or the oldest month would be lost.
			if (cur.isLast()) {
				// Add the last entry (if not added yet)
				if (dayView != null && dayView.added == false) {
						dayView.added = true;
				    	dayViewList.add(dayView);

				}
			}
		}
	}
	
	/**
	 * Linear search for the entry whose dateTaken compareDates reports as equal to calImg. If
	 * there is no match, it returns an unlisted DayView with count 0 and added false, which the
	 * caller appends later.
	 */
	public DayView getDayView(Calendar calImg) {
		Iterator<DayView> itDayViews = dayViewList.iterator();
		Calendar calDay = Calendar.getInstance();
		DayView day;
		
		while (itDayViews.hasNext()) {
			day = itDayViews.next();
			calDay.setTimeInMillis(day.dateTaken);

			if (EyeFiAndroidUtils.compareDates(calDay, calImg) == 0) {
				return day;
			}
		}
		day = new DayView();
		day.added = false;
		day.dateTaken = calImg.getTimeInMillis();
		return day;
	}
	
	/**
	 * Same walk over the video cursor, except that a new group first looks for an existing entry.
	 * Videos therefore merge into a month that images already created, adding to its count.
	 */
	public void addVideo(Cursor cur) {
		long cur_img_id;
		long cur_time;
		DayView dayView = null;

		Calendar calDay = Calendar.getInstance();
		Calendar calImg = Calendar.getInstance();
		
		while (cur.getCount() > 0 && cur.moveToNext()) {
			cur_img_id = cur.getLong(0);
			cur_time  = cur.getLong(1);
			calImg.setTimeInMillis(cur_time);
			
			if (dayView != null && EyeFiAndroidUtils.compareDates(calDay, calImg) <= 0) {
		    	dayView.count++;
			} else {
				// Add previous entry
				if (dayView != null) {
					// Entries found in the list by getDayView already have added set, so they are
					// not appended twice.
					if (dayView.added == false) {
						dayView.added = true;
				    	dayViewList.add(dayView);
					}
				}
				
				cur.getLong(1);

				// Find the existing month entry, or a new one
				calDay.setTimeInMillis(EyeFiAndroidUtils.getStartOfMonth(cur_time));
								
				dayView = getDayView(calDay);
				// Incremented rather than set to 1 so an image count already held by the entry is
				// kept; a fresh entry goes from 0 to 1.
				dayView.count++;
				// These overwrite a merged image entry, so its cell then shows this video's
				// thumbnail.
				dayView.id = cur_img_id;
				dayView.dateTaken = cur_time;
				dayView.providerType = 2;
				dayView.mediaType = 2;
			}
			
			if (cur.isLast()) {
				// Add the last entry (if not added yet)
				if (dayView != null && dayView.added == false) {
						dayView.added = true;
				    	dayViewList.add(dayView);
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Cleared so getView skips thumbnail loading until onStart creates a new loader.
		imageLoader.close();
		imageLoader = null;
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		setContentView(R.layout.daygrid);
        
        Context context = getApplicationContext();

        imageLoader = new ImageLoader(context, null, handler);
        imageLoader.start();

        // Rebuilt on every start, so media added while stopped appears after returning.
        dayViewList = new ArrayList<DayView>();
        Cursor cursor;
        String[] DATA = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE };
	
        // Descending order is required because addImages only compares each row with the current
        // group.
        cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, DATA, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        addImages(cursor);
        cursor.close();
    	
        // The same column array is used for videos; addVideo reads the columns by position.
        cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, DATA, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC");
        addVideo(cursor);
        cursor.close();
        
    	gridView = (GridView) findViewById(R.id.daygrid);
        dayAdapter = new DayAdapter(getApplicationContext());
        gridView.setAdapter(dayAdapter);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent;
				// Show the pictures of the selected month
				DayView day = dayViewList.get(position)	;
				if (day == null) {
				} else {
					long startDate = EyeFiAndroidUtils.getStartOfMonth(day.dateTaken);
					long endDate = EyeFiAndroidUtils.getEndOfMonth(day.dateTaken);
					intent = new Intent(DailyView.this, UploadActivity.class);
					// Month bounds travel as long extras under the keys "startDate" and "endDate".
					intent.putExtra("startDate", startDate);
					intent.putExtra("endDate", endDate);
					DailyView.this.startActivity(intent);
				}
			}
        });
        gridView.setSelection(selectedPosition);
	}

	/**
	 * Reads the outer dayViewList directly, so it must be created before the grid is drawn;
	 * getItem and getItemId simply return the position.
	 */
	public class DayAdapter extends BaseAdapter {

		private Context context;
		
        public DayAdapter(Context context) {
        	this.context = context;
    	}

		@Override
		public int getCount() {
			return dayViewList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			OverlayImageView imageView;
			// A recycled cell is reused as is; only a missing one is inflated from dayitem.
			if (convertView == null) {
				LayoutInflater inf = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				convertView = inf.inflate(R.layout.dayitem, null);
				imageView = (OverlayImageView)convertView.findViewById(R.id.image);
			} else {
				imageView = (OverlayImageView)convertView.findViewById(R.id.image);
			}
			   
    		DayView day = dayViewList.get(position);
			long imageId;
			Uri url = null;
			if (day != null) {
				imageId = day.id;

				// Only media type 1 uses image thumbnails; types 2 and 4 both go to the video
				// thumbnail store.
				if (day.mediaType == 1) {
					url = Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "" + imageId);				
				} else {
					url = Uri.withAppendedPath(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, "" + imageId);
				}
					ImageTrack imageTrack;
					imageTrack = new ImageTrack();
					imageTrack.imageid = imageId;
					imageTrack.thumbid = 0L;
					imageTrack.loaded = false;
					imageTrack.providerType = day.providerType;
			        imageTrack.mimeType = day.mediaType;
					// The request is attached to the view before it is queued on the loader.
					imageView.setTag(imageTrack);

					TextView dayText = (TextView)convertView.findViewById(R.id.day);
					
					// Each cell is labelled with its representative row's month and the group's
					// count.
					calendar.setTimeInMillis(day.dateTaken);
					dayText.setText(dateFormat.format(calendar.getTime()) + " (" + day.count + ")");

					if (imageLoader != null) {
						imageLoader.addImage(imageTrack, imageView);

						// Poke the imageLoader:
						synchronized(imageLoader) {
							imageLoader.notify();
						}
					}
			}
			return convertView;
		}
	}
	
}
