/*
 * Loads gallery thumbnails in the background and hands them to views. addImage shows a bitmap
 * already held in the static soft and LRU caches or in mediaCache, or else queues the view in
 * imageQueue or videoQueue, while addImageToCache queues work in trackQueue. run starts a worker
 * for videoQueue, drains imageQueue by starting permit-limited SingleLoadThreads, and drains
 * trackQueue itself. Every path ends in loadImage, which finds or generates a bitmap through
 * findThumbBitmap, fits it to the gallery cell, caches it and posts it through handler. The caches
 * and placeholders are static, so every instance shares them.
 */
package fi.bralanor.android.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.components.OverlayImageView;
import fi.bralanor.android.dao.IServerUploadDao;
import fi.bralanor.android.domain.MediaCache;
import fi.bralanor.android.utils.ImageUtils;
import fi.bralanor.android.utils.MimeType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * background image loader thread
 * 
 * grabs thumbnail images on request from media/content providers
 * 
 * Thumbnail bitmaps are cached in mediaCache
 */
public class ImageLoader extends Thread {

	public static final String TAG = "ImageLoader";

	public Object mLock = new Object();
	/**
	 * Set by close; the loops in run, ViewQueueWorker and SingleLoadThread check it to stop.
	 */
	private boolean closed = false;
	private Context context;

	/**
	 * Kept untyped here, but addImage casts it to IServerUploadDao and post hands it to
	 * UpdateView, so it must be an IServerUploadDao.
	 */
	private Object uploadDao;

	// soft references to loaded thumbnails, keyed by encoded file id
	private static Map<Long, SoftReference<Bitmap>> softCache = new HashMap<Long, SoftReference<Bitmap>>(
			200);
	
	/**
	 * Keeps hard references to the most recently used bitmaps so their soft references in
	 * softCache are not cleared while in use; every access is made under the softCache lock,
	 * because an access-ordered get also reorders the map.
	 */
	private static LruBitmapCache lruCache = new LruBitmapCache(EyeFiAndroid.lruHardMapSize);


	/**
	 * Both queues are keyed by view, so a view has at most one pending load and a new request
	 * replaces the old one. loadImage treats a view still present here as superseded and skips the
	 * work.
	 */
	private Map<View, CacheObj> imageQueue;
	private Map<View, CacheObj> videoQueue;


	private Bitmap positionBitmap; // bitmap for first position of view

	/**
	 * Shared by every instance; set up by the three-argument constructor and reused by
	 * findThumbBitmap whenever the requested sample size equals its inSampleSize.
	 */
	private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	/**
	 * Second-level cache looked up by encoded id and modification date; created once by the first
	 * constructor to run.
	 */
	public static volatile MediaCache mediaCache;

	/**
	 * Placeholder for images without a thumbnail; addImage and loadImage compare bitmaps to it by
	 * identity, so it must stay the same object.
	 */
	public static volatile Bitmap graybox;

	// placeholder for videos
	public static volatile Bitmap filmstrip;

	/**
	 * Runs the UpdateView runnables built by post, so views are updated on the handler's thread,
	 * not on loader threads.
	 */
	private Handler handler;

	// non-blocking work queue
	private Map<Long, CacheObj> trackQueue;

	/**
	 * cache object for UploadView
	 */
	protected static class CacheObj {
		/**
		 * The view's tag is read again at load time, so the track stored here may no longer be the
		 * one the view shows.
		 */
		public CacheObj(ImageTrack imageTrack, View gridImageView) {
			this.view = gridImageView;
			this.track = imageTrack;
		}

		View view;
		ImageTrack track;
	}

	/**
	 * single image loader thread
	 */
	private final class SingleLoadThread extends Thread {

		public Map<View, CacheObj> targetViews;
		public CacheObj cacheObj;

		/**
		 * Holds one loadPermits permit taken by run and gives it back on every path, including the
		 * early exit after close, so the pool never shrinks. The track is read from the view's tag
		 * rather than from cacheObj, so a reused view loads the track it shows now.
		 */
		public final void run() {
			if (closed) {
				loadPermits.release();
				return;
			}
			try {
				// fetch the track currently attached to the view
				ImageTrack loadTrack = (ImageTrack) cacheObj.view.getTag();
				if (loadTrack != null) {
					// load and display the image of the view's current track
					loadImage(targetViews, loadTrack.imageid, cacheObj.view,
							loadTrack);
				}
			} finally {
				loadPermits.release();
			}
		}
	}

	private final class ViewQueueWorker extends Thread {
		private int waitMillis;
		Map<View, CacheObj> queue;
		// 1 = imagequeue, 2 = videoqueue
		int kind = 0;

		/**
		 * Serves one queue (only videoQueue, as run starts it). Each pass loads every queued view,
		 * then waits on the ImageLoader monitor, first for 100 ms and then in 1000 ms steps until
		 * the queue has entries or close is called.
		 */
		public final void run() {
			while (!closed) {
				waitMillis = 100;
				// load queued items, then sleep
				for (Entry<View, CacheObj> queueEntry : queue.entrySet()) {
					CacheObj cacheObj = queueEntry.getValue();
					View key = queueEntry.getKey();
					// Removal must come before loadImage, which skips any view it still finds in
					// the queue; the concurrent map allows removing entries during this iteration.
					queue.remove(key);
					if (cacheObj != null && cacheObj.view.getTag() != null) {
						ImageTrack imageTrack = (ImageTrack) cacheObj.view
								.getTag();
						loadImage(queue, imageTrack.imageid,
								cacheObj.view, imageTrack);
					}
				}
				try {
					do {

						synchronized (ImageLoader.this) {
							ImageLoader.this.wait(waitMillis);
						}
						// Puts into the queue do not notify, so after the first short wait new
						// work is noticed at most about one second later.
						waitMillis = 1000;
					} while (queue.size() == 0 && !closed);
				} catch (InterruptedException e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * 
	 * @param context
	 * @param uploadDao
	 * @param handler
	 */
	public ImageLoader(Context context, Object uploadDao, Handler handler) {
		// Uses a cache size of 200 and queue size of 500. Only this constructor configures the
		// shared decodeOptions: sample size 6, ARGB_8888, no dithering and no density scaling.
		// Since the options are static, this affects all instances.
		this(context, uploadDao, handler, 200, 500);
		decodeOptions.inSampleSize = 6;
		decodeOptions.inDither = false;
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		decodeOptions.inScaled = false;
	}

	public ImageLoader(Context context, Object uploadDao, Handler handler,
			int cacheSize, int queueSize) {
		this.context = context;
		this.uploadDao = uploadDao;
		// Concurrent maps let addImage on the caller's thread and the loader threads change the
		// queues at the same time.
		this.imageQueue = (Map) new ConcurrentHashMap<View, CacheObj>(queueSize);
		videoQueue = new ConcurrentHashMap<View, CacheObj>(queueSize);
		trackQueue = new ConcurrentHashMap<Long, CacheObj>(queueSize);
		this.handler = handler;
		if (ImageLoader.softCache == null) {
			ImageLoader.softCache = (Map) new HashMap<Long, SoftReference<Bitmap>>(
					cacheSize);
		}
		// The placeholders are decoded and fitted to the gallery cell only once per process, on
		// the first construction.
		if (ImageLoader.graybox == null) {
			ImageLoader.graybox = BitmapFactory.decodeResource(
					context.getResources(),
					R.drawable.android_palmtree_72_72_orig);
			ImageLoader.graybox = ImageLoader.fitImageToView(ImageLoader.graybox);
		}
		if (ImageLoader.filmstrip == null) {
			ImageLoader.filmstrip = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.broken_movie_72_72);
			ImageLoader.filmstrip = ImageLoader.fitImageToView(ImageLoader.filmstrip);
		}
		if (ImageLoader.mediaCache == null) {
			ImageLoader.mediaCache = new MediaCache(context);
		}
	}

	public void close() {
		// The flag is set before notify so the thread that wakes sees it; notify wakes one waiter,
		// and the others exit when their timed wait ends.
		closed = true;
		synchronized (this) {
			notify();
		}
	}

	/**
	 * queue the track to be loaded into the cache
	 * 
	 * @param imageTrack
	 * @param view
	 * @return always true
	 */
	public final boolean addImageToCache(ImageTrack imageTrack, View view) {
		// The key combines imageid with providerType, so the same id from the image and video
		// providers gives two entries; a second request for the same file replaces the first.
		// Nothing is notified, so run finds the entry on its next pass.
		synchronized (imageTrack) {

			long encodedFileId = MimeType.encodeFileId(imageTrack.imageid,
					(char) imageTrack.providerType);
			trackQueue.put(encodedFileId, new CacheObj(imageTrack, view));
		}
		return true;
	}

	/**
	 * fetch bitmap from softcache
	 * 
	 * @param imageTrack
	 *            source of reference imageid and providerType
	 * @return bitmap or null if doesn't exist
	 */
	public final Bitmap getImage(ImageTrack imageTrack) {

		// Checks only the memory caches, not mediaCache. Returns null when the id was never cached
		// or its soft reference was cleared; the lruCache.get call refreshes the entry's access
		// order.
		long encodedFileId = MimeType.encodeFileId(imageTrack.imageid,
				(char) imageTrack.providerType);
		SoftReference<Bitmap> reference = null;
		synchronized (ImageLoader.softCache) {
			reference = ImageLoader.softCache.get(encodedFileId);
			lruCache.get(encodedFileId);
		}
		return ((reference != null) ? reference.get() : null);
	}

	/**
	 * flush the given image from cache
	 * 
	 * @param otherId
	 * @param providerType
	 */
	public final static void flushImage(long otherId, int providerType) {
		// Both caches are changed under the softCache lock so they stay in step.
		synchronized (ImageLoader.softCache) {
			long encodedFileId = MimeType.encodeFileId(otherId,
					(char) providerType);
			ImageLoader.softCache.remove(encodedFileId);
			ImageLoader.lruCache.remove(encodedFileId);
		}
	}
	/**
	 * flush the given image from cache
	 * 
	 * @param encodedFileId
	 */
	public final static void flushImage(long encodedFileId) {
		synchronized (ImageLoader.softCache) {
			ImageLoader.softCache.remove(encodedFileId);
			ImageLoader.lruCache.remove(encodedFileId);
		}
	}

	/**
	 * delete all entries from memory cache
	 */
	public final static void flushCache() {
		// Also called by findThumbBitmap after an OutOfMemoryError to free memory.
		synchronized (ImageLoader.softCache) {
			ImageLoader.softCache.clear();
			ImageLoader.lruCache.clear();
		}
	}

	/**
	 * image generating function for UploadView
	 * 
	 * @param imageTrack
	 *            image/mimetype identifier
	 * @param view
	 *            ImageView to asyncronously draw when thumbnail is ready
	 * @return true if queued for loading, false if shown from cache
	 */
	public final boolean addImage(ImageTrack imageTrack, View view) {

		boolean load = false;
		long encodedFileId = MimeType.encodeFileId(imageTrack.imageid,
				(char) imageTrack.providerType);
		SoftReference<Bitmap> reference = null;

		// Pending loads for this view and this file are dropped first, so older requests cannot
		// overwrite what this call shows or queues.
		imageQueue.remove(view);
		videoQueue.remove(view);

		trackQueue.remove(encodedFileId);

		synchronized (ImageLoader.softCache) {
			reference = ImageLoader.softCache.get(encodedFileId);
			lruCache.get(encodedFileId);
		}
		Bitmap bitmap = (reference != null) ? reference.get() : null;

		if (bitmap == null) {
			// Falls back to mediaCache, matched against the track's modification date.
			bitmap = mediaCache.findImage(encodedFileId, imageTrack.dateModified);
		}

		// default bitmaps of provider type 1 are loaded again
		if (bitmap == null
				|| ((bitmap == ImageLoader.filmstrip || bitmap == ImageLoader.graybox)
						&& imageTrack.providerType == 1 && (imageTrack.mimeType & ~0x7ffb) <= 0)) {

			((ImageView) view).setImageBitmap(null);

			// Only mimeType 1 goes to imageQueue, served by run; any other value, for example 2,
			// goes to videoQueue and the worker thread.
			if (imageTrack.mimeType == 1) {
				imageQueue.put(view, new CacheObj(imageTrack, view));
			} else {
				videoQueue.put(view, new CacheObj(imageTrack, view));
			}
			load = true;

		} else {
			// check if cache contains default bitmap
			if (bitmap == ImageLoader.filmstrip
					|| bitmap == ImageLoader.graybox) {
				((OverlayImageView) view).setOrientation((short) 0);
			} else {
				((OverlayImageView) view).setOrientation(imageTrack.orientation);
			}
			((ImageView) view).setImageBitmap(bitmap);
			// keep a reference to the bitmap of the first position

			if (imageTrack.position == 0) {
				positionBitmap = bitmap;
			}
			UpdateView.updateView((OverlayImageView) view,
					(IServerUploadDao) uploadDao, imageTrack);
		}
		return load;
	}

	/**
	 * pass bitmap to view for display
	 * 
	 * @param imageView
	 * @param bitmap
	 */
	public final void post(final View imageView, final Bitmap bitmap) {
		// Called from loader threads; the handler moves the bitmap update onto its own thread.
		handler.post(new UpdateView(this, (ImageView) imageView, bitmap,
				uploadDao));
	}

	/**
	 * Inserts a thumbnail row into MediaStore: provider type 1 uses the image thumbnail table,
	 * anything else the video one. The insert goes through the application's shared context, not
	 * the context argument.
	 */
	public static void addDefaultThumbnail(Context context, String path, long id, int providerType, Bitmap thumb) {
		ContentValues thumbvals = new ContentValues();
		thumbvals.put(MediaStore.Images.Thumbnails.IMAGE_ID, id);
		thumbvals.put(MediaStore.Images.Thumbnails.HEIGHT, thumb.getHeight());
		thumbvals.put(MediaStore.Images.Thumbnails.WIDTH, thumb.getWidth());
		thumbvals.put(MediaStore.Images.Thumbnails.KIND, 1);
		thumbvals.put(MediaStore.Images.Media.DATA, path);
		String msg = "Insert thumb for " + id;

		ContentResolver cr = EyeFiAndroid.mContext
				.getContentResolver();
		if(providerType == 1) {
			cr.insert(
					MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
					thumbvals);
		}
		else {
			cr.insert(
					MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
					thumbvals);
		}
	}

	public static final boolean isVisible(ImageTrack imageTrack) {
		return true;
	}

	public static final Bitmap findThumbBitmap(Context context,
			char providerType, long imageid, int databaseId,
			long positionId, Map<View, CacheObj> queue, View view,
			boolean allowGenerate) {
		// Same as the full method with allowOriginal true, so the thumbnail is decoded from the
		// original file.
		return findThumbBitmap(context, providerType, imageid, databaseId,
				positionId, queue, view, allowGenerate, true);
	}

	/**
	 * finds or generates a thumbnail bitmap for the given media
	 * 
	 * @param context
	 * @param providerType
	 *            1 = image, 2 = video
	 * @param imageid
	 * @param databaseId
	 *            sample size used for decoding
	 * @param positionId
	 * @param queue
	 *            if it still contains the view, no image is generated
	 * @param view
	 * @param allowGenerate
	 * @param allowOriginal
	 *            if true, the thumbnail is created from the original image
	 * @return bitmap or null
	 */
	public static final Bitmap findThumbBitmap(Context context,
			char providerType, long imageid, int databaseId,
			long positionId, Map<View, CacheObj> queue, View view,
			boolean allowGenerate, boolean allowOriginal) {
		Bitmap thumbBitmap = null;
		BitmapFactory.Options options = null;

		// databaseId is used as the sample size. With 1, options stays null and only the
		// MediaStore branches use it; 6 reuses the shared decodeOptions; other values get new
		// options.
		if (databaseId != 1) {
			if (databaseId == ImageLoader.decodeOptions.inSampleSize) {
				options = ImageLoader.decodeOptions;
			} else {
				options = new BitmapFactory.Options();
				options.inSampleSize = databaseId;
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inScaled = false;
			}
		}

		if (providerType == 1) {

			if (databaseId != 1) {
				try {
					// If the view was queued again while this load waited, a newer request exists,
					// so generation is skipped and null is returned.
					if (queue != null) {
						synchronized (queue) {
							if (queue.containsKey(view)) {
								String str = "Skip imagegen: " + imageid;
								return null;
							}
						}
					}

					// With allowOriginal false, the MediaStore thumbnail file is tried first; the
					// original is decoded only if that fails and allowGenerate is true.
					if (!allowOriginal) {
						thumbBitmap = ImageLoader.createFromMediaThumb(
								context, imageid,
								UploadActivity.galleryCellWidth(),
								UploadActivity.galleryCellHeight());
						if (thumbBitmap == null && allowGenerate) {
							allowOriginal = true;
						}
					}
					if (thumbBitmap == null && allowOriginal) {
						thumbBitmap = ImageLoader.createFromOriginal(context,
								imageid, UploadActivity.galleryCellWidth(),
								UploadActivity.galleryCellHeight());
					}
				} catch (OutOfMemoryError ex) {
					// After an OutOfMemoryError the memory caches are emptied and garbage
					// collection is requested; thumbBitmap stays null, so the caller falls back to
					// a placeholder.
					flushCache();
					System.gc();
					System.gc();
				} catch (Exception e) {
					Log.e(TAG, "Exception processing imageid=" + imageid);
					e.printStackTrace();
					if (thumbBitmap == null && allowGenerate) {
						try {
							if (providerType == 1) {
								// After another failure the original is decoded again, bounded by
								// 512 dip on each side instead of the cell size.
								thumbBitmap = ImageLoader.createFromOriginal(
										context,
										imageid,
										EyeFiAndroid.convertDipsToPixels(512),
										EyeFiAndroid.convertDipsToPixels(512));
							} else {

								thumbBitmap = MediaStore.Images.Thumbnails
										.getThumbnail(context
												.getContentResolver(), imageid,
												MediaStore.Images.Thumbnails.MINI_KIND,
												options);
							}
						} catch (Exception eex) {
						}
					}
				}
			} else {
				// For sample size 1 an image gets a MediaStore mini thumbnail only when generation
				// is allowed; otherwise the result is null.
				if (allowGenerate) {

					try {
						thumbBitmap = MediaStore.Images.Thumbnails.getThumbnail(
								context.getContentResolver(), imageid,
								MediaStore.Images.Thumbnails.MINI_KIND, options);
					} catch (OutOfMemoryError e) {
						flushCache();
						System.gc();
						System.gc();
					} catch (Exception e) {
						Log.e(TAG, "Exception processing imageid=" + imageid);
						e.printStackTrace();
						if (thumbBitmap == null && allowGenerate) {
							try {
								thumbBitmap = ImageLoader.createFromOriginal(
										context,
										imageid,
										EyeFiAndroid.convertDipsToPixels(512),
										EyeFiAndroid.convertDipsToPixels(512));
							} catch (Exception eex) {
							}
						}
					}
				}
			}
		} else if (providerType == 2 && allowGenerate) {

			// Videos get a MediaStore video thumbnail; if that throws, the image thumbnail with
			// the same id is tried. Any other provider type, or generation not allowed, returns
			// null.
			try {
				thumbBitmap = MediaStore.Video.Thumbnails.getThumbnail(context
						.getContentResolver(), imageid,
						MediaStore.Images.Thumbnails.MINI_KIND, options);
			} catch (OutOfMemoryError e) {
				flushCache();
				System.gc();
				System.gc();
			} catch (Exception e) {
				Log.e(TAG, "Exception processing imageid=" + imageid);
				e.printStackTrace();
				if (thumbBitmap == null && allowGenerate) {
					try {
						thumbBitmap = MediaStore.Images.Thumbnails
								.getThumbnail(context.getContentResolver(),
										imageid,
										MediaStore.Images.Thumbnails.MINI_KIND,
										options);
					} catch (Exception eex) {
					}
				}
			}
		}

		return thumbBitmap;
	}

	public static final Bitmap createThumbBitmap(Context context,
			long imageid, String filePath, int neededWidth, int neededHeight,
			BitmapFactory.Options options) {
		Bitmap thumbBitmap = null;

		// Returns null when the file is missing, the decode fails or an IOException occurs; the
		// stream is closed on every path.
		File file = new File(filePath);
		if (file.exists()) {
			BufferedInputStream stream = null;

			try {
				if (options == null) {
					options = new BitmapFactory.Options();
					options.inDither = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					options.inScaled = false;
				}
				// Options is passed to getImageBounds and then to setMaximumSampleSize with the
				// needed size, so the decode uses whatever sample size those leave in it. When the
				// caller passes options, that object is changed.
				ImageUtils.getImageBounds(filePath, options);

				stream = new BufferedInputStream(new FileInputStream(file),
						65536);
				ImageUtils.setMaximumSampleSize(options, neededWidth,
						neededHeight, true);
				thumbBitmap = BitmapFactory.decodeStream(stream, null, options);
				if (thumbBitmap != null) {
					String abm = filePath + ":" + imageid + " bm="
							+ thumbBitmap.getWidth() + " x "
							+ thumbBitmap.getHeight() + " smpl "
							+ options.inSampleSize;
				}
			} catch (IOException e) {
				Log.e(TAG, "decode stream failed for image " + imageid);
			} finally {

				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return thumbBitmap;
	}

	public static final Bitmap createThumbBitmap(Context context, long imageid,
			String filePath, int neededWidth, int neededHeight) {
		return createThumbBitmap(context, imageid, filePath, neededWidth,
				neededHeight, null);
	}

	public static Bitmap createFromOriginal(Context context, long imageid,
			int neededWidth, int neededHeight) {
		Bitmap thumbBitmap = null;
		// Column 1 of imageProjection is the file path (DATA). A null cursor, an empty result or a
		// null path gives null; the cursor is closed before decoding so it is not held during the
		// slow decode.
		Cursor c = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				imageProjection,
				ImageColumns._ID + "=?",
				new String[] { "" + imageid },
				MediaStore.Images.ImageColumns._ID);
		if (c == null) {

		} else if (!c.moveToFirst() || c.getString(1) == null) {
			Log.e(TAG, "Image " + imageid + " not found");
			c.close();
		} else {
			String filePath = c.getString(1);
			long date = c.getLong(2);
			long size = c.getLong(3);

			c.close();

			thumbBitmap = ImageLoader.createThumbBitmap(context, imageid,
					filePath, neededWidth, neededHeight);
		}
		return thumbBitmap;
	}

	public static Bitmap createFromMediaThumb(Context context, long imageid,
			int neededWidth, int neededHeight) {
		Bitmap thumbBitmap = null;
		// Same as createFromOriginal, but it reads the file of the MediaStore thumbnail row for
		// this image id, using the first row ordered by IMAGE_ID.
		Cursor c = context.getContentResolver().query(
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
				thumbProjection, Thumbnails.IMAGE_ID + "=?",
				new String[] { "" + imageid },
				MediaStore.Images.Thumbnails.IMAGE_ID);
		if (c == null) {

		} else if (!c.moveToFirst() || c.getString(1) == null) {
			Log.e(TAG, "Thumbimage " + imageid + " not found");
			c.close();
		} else {
			String filePath = c.getString(1);
			long date = c.getLong(2);
			long size = c.getLong(3);

			c.close();

			thumbBitmap = ImageLoader.createThumbBitmap(context, imageid,
					filePath, neededWidth, neededHeight);
		}
		return thumbBitmap;
	}

	/**
	 * scales the bitmap to the gallery cell size and crops it square
	 * 
	 * @param bitmap
	 * @return the resized bitmap
	 */
	public static final Bitmap fitImageToView(Bitmap bitmap) {
		// Scales by the cell size over the shorter side and passes a square of that side to
		// centerCrop. For example, a 400x300 bitmap in a 100x100 cell takes the landscape branch,
		// with scale 100/300, about 0.33, and a 300x300 crop.
		int dstWidth = UploadActivity.galleryCellWidth();
		int dstHeight = UploadActivity.galleryCellHeight();
		Bitmap resizedBitmap;
		int x = bitmap.getWidth();
		int y = bitmap.getHeight();

		final Matrix matrix = new Matrix();

		if (x > y) {
			float sx = (float) dstHeight / (float) y;
			float sy = sx;
			matrix.postScale(sx, sy);

			resizedBitmap = ImageUtils.centerCrop(TAG, bitmap, y, y, matrix);
		} else {
			float sx = (float) dstWidth / (float) x;
			float sy = sx;
			matrix.postScale(sx, sy);
			resizedBitmap = ImageUtils.centerCrop(TAG, bitmap, x, x, matrix);
		}
		return resizedBitmap;
	}
	
	public static final Bitmap cropImageToView(Bitmap bitmap) {
		// Crops to the cell size with no scaling matrix.
		return ImageUtils.centerCrop(TAG, bitmap, UploadActivity.galleryCellWidth(), UploadActivity.galleryCellHeight());
	}

	public static final Bitmap squareImage(Bitmap bitmap) {
		// Crops to a square of the shorter side; 640x480 gives 480x480.
		return (bitmap.getWidth() > bitmap.getHeight() ? 
				ImageUtils.centerCrop(TAG, bitmap, bitmap.getHeight(), bitmap.getHeight()) : 
					ImageUtils.centerCrop(TAG, bitmap, bitmap.getWidth(), bitmap.getWidth()));
	}

	/**
	 * Fills mediaCache for one track without showing it. The queue is null and the View is a
	 * throwaway, so the skip check in findThumbBitmap never applies. A missing video thumbnail
	 * caches the fitted broken-movie image, while a missing image thumbnail caches nothing. The
	 * bitmap built here is recycled at the end, and the memory caches are never touched.
	 */
	public static final void createEyeFiThumb(Long id, ImageTrack track) {
		Context context = EyeFiAndroid.mContext;
		
		Bitmap bitmap = findThumbBitmap(context, (char) track.providerType,
				track.imageid, 6, track.thumbid, null, new View(context), true,
				true);

		Bitmap tempBitmap = null;

		if (bitmap == null) {
			if ((track.mimeType & 2) > 0) {
				tempBitmap = fitImageToView(BitmapFactory.decodeResource(context
						.getResources(), R.drawable.broken_movie_72_72));
				long encodedFileId = MimeType.encodeFileId(track.imageid,
						(char) track.providerType);
				mediaCache.cacheImage(encodedFileId, track.dateModified,
						tempBitmap);
			} else {
				tempBitmap = BitmapFactory.decodeResource(context
						.getResources(),
						R.drawable.android_palmtree_72_72_orig);
			}
			if (tempBitmap == null)
				return;
		} else {
			tempBitmap = fitImageToView(bitmap);
			// A fitted bitmap is stored and counted only when fitImageToView returned a new
			// object.
			if (bitmap != tempBitmap) {
				long encodedFileId = MimeType.encodeFileId(track.imageid,
						(char) track.providerType);
				mediaCache.cacheImage(encodedFileId, track.dateModified,
						tempBitmap);
				EyeFiAndroid.incrementCachedImageCount();
			}
		}
		tempBitmap.recycle();
	}

	/**
	 * Both projections put the file path at index 1, which createFromMediaThumb and
	 * createFromOriginal read with getString(1).
	 */
	private final static String[] thumbProjection = new String[] {
			Thumbnails.IMAGE_ID, Thumbnails.DATA, Thumbnails.WIDTH,
			Thumbnails.HEIGHT };
	private final static String[] imageProjection = new String[] {
			ImageColumns._ID, ImageColumns.DATA, ImageColumns.TITLE,
			ImageColumns.SIZE };

	/**
	 * @param targetViews
	 * @param imageid
	 * @param view
	 * @param imageTrack
	 */
	public final void loadImage(Map<View, CacheObj> targetViews, Long imageid, View view, ImageTrack imageTrack) {
		Bitmap tempBitmap = null;
		
		if (targetViews != null) {
			synchronized(targetViews) {
				// Stops if the view was queued again or its tag was cleared, since the result
				// would be stale.
				if (targetViews.containsKey(view) || view.getTag() == null) {
					String msg = "skip work for " + imageid;
					return;
				}
			}
		}
		String msg = "Load image " + imageid + ", encoded = "
		+ MimeType.encodeFileId(imageTrack.imageid, (char) imageTrack.providerType) + ", mtype: " + imageTrack.providerType + ", realMtype: " + imageTrack.mimeType;
		
		// Generation runs only when the mimeType mask test here passes; otherwise tempBitmap stays
		// null and a placeholder is used. The sample size is 6, and targetViews lets
		// findThumbBitmap skip the decode if the view is queued again meanwhile.
		if ((imageTrack.mimeType & ~0x7fff) == 0 && ((imageTrack.mimeType & 6) <= 0 || imageTrack.providerType != 1)) {
			tempBitmap = findThumbBitmap(context, (char) imageTrack.providerType,
					imageTrack.imageid, 6, imageTrack.thumbid, targetViews, view, true);
		}
		// genOnly loads are thrown away: the bitmap is recycled and nothing is cached or shown.
		if(imageTrack.genOnly) {
			if(tempBitmap != null){
				tempBitmap.recycle();
			}
			return;
		}
		Bitmap mediaBitmap = null;
		
		if (tempBitmap == null) {

			// A missing thumbnail for mimeType bit 2 stores the filmstrip in mediaCache, so later
			// lookups find it; graybox is only kept in the memory caches.
			if ((imageTrack.mimeType & 2) > 0) {
				mediaBitmap = filmstrip;
				long encodedFileId = MimeType.encodeFileId(imageTrack.imageid,
						(char) imageTrack.providerType);
				mediaCache.cacheImage(encodedFileId, imageTrack.dateModified,
						mediaBitmap);
			} else {
				mediaBitmap = graybox;
			}
		} else {

			mediaBitmap = fitImageToView(tempBitmap);
			if (tempBitmap != mediaBitmap) {
				long encodedFileId = MimeType.encodeFileId(imageTrack.imageid,
						(char) imageTrack.providerType);
				mediaCache.cacheImage(encodedFileId, imageTrack.dateModified,
						mediaBitmap);
			}
		}

		if (mediaBitmap != null) {
			// Both memory caches get the bitmap under the softCache lock, the same lock getImage,
			// addImage and the flush methods use.
			synchronized (softCache) {
				long encodedFileId = MimeType.encodeFileId(imageTrack.imageid,
						(char) imageTrack.providerType);

				softCache.put(encodedFileId,
						new SoftReference<Bitmap>(mediaBitmap));
				lruCache.put(encodedFileId, mediaBitmap);
			}

			if(!imageTrack.cacheOnly) {
				synchronized (view) {
					// post only if the view still shows this track
					if (targetViews != null && !targetViews.containsKey(view) && view.getTag() != null
							&& view.getTag() == imageTrack) {
						imageTrack.loaded = true;
						post(view, mediaBitmap);
					}
				}
			}
		}
	}

	public final void clearList() {
		// trackQueue is left intact; only view requests are dropped.
		imageQueue.clear();
		videoQueue.clear();
	}

	/**
	 * blip image loader
	 */
	public void run() {

		Map<View, CacheObj> queue;

		// With one thread only index 0 is created, so the single ViewQueueWorker serves videoQueue
		// while this thread serves imageQueue.
		int imageCpuQue = 1;
		int threadCount = imageCpuQue;
		
		ViewQueueWorker[] viewQueue = new ViewQueueWorker[threadCount];
		
		// start queue handler threads
		for(int i = 0; i < viewQueue.length; i++) {
			viewQueue[i] = new ViewQueueWorker();
			
			if(i > 0) {
				viewQueue[i].kind = 1;
				viewQueue[i].queue = imageQueue;
			}
			else {
				viewQueue[i].kind = 2;
				viewQueue[i].queue = videoQueue;
			}
			viewQueue[i].setPriority(Thread.MAX_PRIORITY - 2);
			viewQueue[i].start();
		}
		// Created before any SingleLoadThread starts. The pool caps how many run at once: 20 when
		// vmSize is above 41943040, otherwise 10. It is fair, so waiting acquires succeed in
		// order.
		loadPermits = new Semaphore(EyeFiAndroid.vmSize > 41943040l ? 20 : 10, true);
		
		while (!closed) {
			for (Entry<View, CacheObj> queueEntry : imageQueue.entrySet()) {
				CacheObj cacheObj = queueEntry.getValue();
				View key = queueEntry.getKey();
				// remove from queue even if not loaded
				imageQueue.remove(key);
				try {
					// Blocks while all permits are held; an interrupt ends this pass over
					// imageQueue.
					loadPermits.acquire();
				} catch (InterruptedException e) {
					break;
				}
				if (cacheObj != null) {
					SingleLoadThread singleLoadThread = new SingleLoadThread();
					singleLoadThread.setPriority(Thread.MAX_PRIORITY - 2);
					// Provider type 1 uses imageQueue as targetViews, anything else videoQueue, so
					// loadImage skips the load if the view has been queued there again.
					singleLoadThread.targetViews = (cacheObj.track.providerType == 1 ? (Map<View, CacheObj>)imageQueue : (Map<View, CacheObj>)videoQueue);
					singleLoadThread.cacheObj = cacheObj;
					
					singleLoadThread.start();
				}
			}
			/**
			 * trackQueue is UploadView specified fifo queue
			 */
			for (Entry<Long, CacheObj> queueEntry : trackQueue.entrySet()) {
				CacheObj cacheObj = queueEntry.getValue();
				Long key = queueEntry.getKey();
				trackQueue.remove(key);
				if (cacheObj != null) {
					queue = (cacheObj.track.providerType == 1 ? (Map<View, CacheObj>)imageQueue : (Map<View, CacheObj>)videoQueue);
					loadImage(queue, cacheObj.track.imageid, cacheObj.view, cacheObj.track);
				}
				// trackQueue work runs on this thread one entry at a time, and stops as soon as
				// new view requests arrive so they are served first.
				if (imageQueue.size() > 0) {
					break;
				}
			}
			// Skips the sleep while work remains.
			if (imageQueue.size() > 0 || trackQueue.size() > 0) {
				continue;
			}
			int waitMillis = 100;
			try {
				do {
					
					synchronized (this) {
						// Waits grow by 100 ms up to 1000 ms: 100, 200, 300 and so on, capped at
						// 1000. Puts do not notify, so after a long idle spell a new request can
						// wait up to about a second.
						ImageLoader.this.wait(waitMillis);
					}
					if (waitMillis < 1000) {
						waitMillis += 100;
					}
				} while (imageQueue.size() == 0 && trackQueue.size() == 0
						&& !closed);
			} catch (InterruptedException e) {
				// do nothing
			}
		}
		// On shutdown the static memory caches are cleared too, which affects every instance.
		imageQueue.clear();

		synchronized (softCache) {
			softCache.clear();
			lruCache.clear();
		}
		trackQueue.clear();
	}
	
	/**
	 * An access-ordered LinkedHashMap: each get or put moves the entry to the newest end. Once
	 * size exceeds maxSize, removeEldestEntry drops the least recently used entry. For example,
	 * with maxSize 2, putting a, b, c evicts a. The map is not synchronized; callers here hold the
	 * softCache lock.
	 */
	static final class LruBitmapCache extends LinkedHashMap<Long,Bitmap> { 
		private static final long serialVersionUID = 1L;
		private final int maxSize; 

		public LruBitmapCache(int size) {
			super(size + 1, 1.1f, true);
			maxSize = size;
		}

		@Override
		protected final boolean removeEldestEntry(Entry<Long, Bitmap> eldest) {
			return size() > maxSize;
		}
		
	}

	/**
	 * Assigned only in run, before any SingleLoadThread is created, and released by each
	 * SingleLoadThread when it finishes.
	 */
	private Semaphore loadPermits;

}
