/*
 * Loads gallery thumbnails for media-store images and videos and shows them in OverlayImageView
 * cells. addImage either shows a bitmap at once from the static soft/LRU caches or from
 * MediaCache, or queues the view in imageMap or videoMap. addImageToCache queues background
 * generation in addCache. Started as a thread, run spawns one ImageLoadThread per imageMap entry
 * under a semaphore, while a ViewLoadThread drains videoMap; both call loadImage, which builds a
 * bitmap through findThumbBitmap, caches it and posts an UpdateView to the handler. close ends
 * every loop.
 */
package fi.bralanor.android.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.activities.UpdateView;
import fi.bralanor.android.components.OverlayImageView;
import fi.bralanor.android.dao.IServerUploadDao;
import fi.bralanor.android.domain.MediaCache;
import fi.bralanor.android.utils.ExifUtils;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.ImageUtils;
import fi.bralanor.android.utils.MimeType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * ImageLoader loads thumbs from the native Android content provider (external
 * storage) and keeps them in a soft reference cache and a bounded LRU cache.
 */

public class ImageLoader extends Thread implements IImageLoader {
	public Object mLock = new Object();
	
	/**
	 * Pairs a track with the view that asked for it; queue maps hold these as values.
	 */
	public static class CacheObj {
		public CacheObj(ImageTrack track, View view) {
			this.view = view;
			this.track = track;
		}
		View view;
		ImageTrack track;
	}
	
	/**
	 * Static and shared by all loaders, keyed by the id from MimeType.encodeFileId; bitmaps here
	 * may be reclaimed by the VM. Every access locks on this map, and that lock also guards
	 * lruCache.
	 */
	static Map<Long, SoftReference<Bitmap>> softImageCache = new HashMap<Long, SoftReference<Bitmap>>(400);
	
	/**
	 * controlled vm memory growth.
	 */
	static LRUMap lruCache = new LRUMap(EyeFiAndroid.lruHardMapSize);

	/**
	 * Static decode options; findThumbBitmap reuses them whenever the requested sample size equals
	 * their inSampleSize.
	 */
	static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	protected Context context;

	protected Object uploadDao;

	/**
	 * Views waiting for an image thumbnail; the run loop drains this map.
	 */
	protected Map<View, CacheObj> imageMap;

	/**
	 * Views waiting for a video thumbnail; the ViewLoadThread drains this map.
	 */
	protected Map<View, CacheObj> videoMap;

	/**
	 * Background generation requests keyed by encoded file id, so a later request for the same
	 * file replaces the earlier one.
	 */
	protected Map<Long, CacheObj> addCache;

	protected MediaCache mediaCache;

	protected Handler mHandler;

	public static volatile Bitmap graybox;

	public static volatile Bitmap filmstrip;
	
	/**
	 * Holds the last bitmap that addImage showed for a track at position 0.
	 */
	protected Bitmap position0Bitmap;
	
	protected static class LRUMap extends LinkedHashMap<Long, Bitmap> {
        private static final long serialVersionUID = 1L;
        private final int maxSize;

        public LRUMap(int maxSize) {
            // Access order is true, so get moves an entry to the young end. The capacity of
            // maxSize + 1 with load factor 1.1 keeps the table from rehashing before the first
            // eviction.
            super(maxSize + 1, 1.1f, true);
            this.maxSize = maxSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Bitmap> eldest) {
            // Evicts the least recently accessed bitmap once an insert pushes the size past
            // maxSize; with maxSize 3, the fourth distinct put drops whichever key was touched
            // longest ago.
            return size() > maxSize;
        }
    }

	public final static int genThumbSizeHeight() {
		// Width and height use the same formula, so thumbnails are square: galleryThumbSize plus
		// 24 dips, converted to pixels.
		return EyeFiAndroid.convertDipsToPixels(EyeFiAndroid.galleryThumbSize + 24);
	}

	public final static int genThumbSizeWidth() {
		return EyeFiAndroid.convertDipsToPixels(EyeFiAndroid.galleryThumbSize + 24);
	}

	public void setMediaCache(MediaCache mediaCache) {
		this.mediaCache = mediaCache;
	}

	public ImageLoader(Context context,
			Object uploadDao,
			Handler handler) {
		
		// The delegate runs first, so the static decode options change only after the placeholders
		// are built; the sample size of 6 matches the thumbSizeConst that loadImage passes.
		this(context, uploadDao, handler, 200, 500);
	    decodeOptions.inSampleSize = 6;
	    decodeOptions.inDither=false; 
		decodeOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
		decodeOptions.inScaled = false;
	}

	public ImageLoader(Context context,
			Object uploadDao,
			Handler handler, int softCacheSize, int mapCapacity) {
		this.context = context;
		this.uploadDao = uploadDao;
		imageMap = new ConcurrentHashMap<View, CacheObj>(mapCapacity);
		videoMap = new ConcurrentHashMap<View, CacheObj>(mapCapacity);
		addCache = new ConcurrentHashMap<Long, CacheObj>(mapCapacity);
		mHandler = handler;
		// The cache is static, so this only creates it when it is still null and never shrinks a
		// cache that already exists.
		if (softImageCache == null) {
			softImageCache = new HashMap<Long, SoftReference<Bitmap>>(softCacheSize);
		}
		
		// The placeholders are static, so only the first loader decodes them; the field briefly
		// holds the raw decode before the fitted copy replaces it.
		if (graybox == null) {
			Bitmap box = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.android_palmtree_72_72_orig);
			graybox = box;
			box = fitImageToView(box);
			graybox = box;
		}

		if (filmstrip == null) {
			Bitmap box = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.broken_movie_72_72);
			filmstrip = box;
			box = fitImageToView(box);
			filmstrip = box;
		}
		
		// Replaces any MediaCache set earlier with a fresh one bound to this context.
		setMediaCache(new MediaCache(context));
	}
	
	private boolean closed = false;
	
	@Override
	public void close() {
		// The flag is set before notifying, so a woken loop sees it when it rechecks. notify wakes
		// one waiter; the others notice the flag when their timed waits expire.
		closed = true;
		synchronized (this) {
			notify();
		}
	}
	
	@Override
	public boolean addImageToCache(ImageTrack track, View view) {
		/*
		 * Queue the track for loading by the run loop.
		 */
		synchronized(track) {

			// Holding the track's lock makes concurrent queue calls for the same track run one at
			// a time.
			long fileid = MimeType.encodeFileId(track.imageid, (char) track.providerType);
			
			addCache.put(fileid, new CacheObj(track, view));
		}
		return true;
	}
	
	@Override
	public Bitmap getImage(ImageTrack track) {
		Bitmap bitmap = null;

		// Reads only the soft cache. It returns null when the bitmap was never cached or has been
		// collected, and it neither consults MediaCache nor queues a load.
		long fileid = MimeType.encodeFileId(track.imageid, (char) track.providerType);
		synchronized (softImageCache) {
			SoftReference<Bitmap> value = softImageCache.get(fileid);
			//primitive lru cache saves vm memory. 
			Bitmap imageBitmap = lruCache.get(fileid);
			if (value != null) {
				bitmap = value.get();
			}
		}
		return bitmap;
	}
	
	/**
	 * Encodes the id with its provider type before removing it from both memory caches.
	 */
	public final static void flushImage(long imageid, int providerType) {
		synchronized (softImageCache) {
		    long fileid = MimeType.encodeFileId(imageid, (char) providerType);
		    
			softImageCache.remove(fileid);
			lruCache.remove(fileid);
		}
	}
	
	/**
	 * Expects a key already built by MimeType.encodeFileId; createFromOriginal passes such an
	 * encoded id.
	 */
	public final static void flushImage(long imageid) {
		synchronized (softImageCache) {
			softImageCache.remove(imageid);
			lruCache.remove(imageid);
		}
	}

	public final static void flushCache() {
		synchronized (softImageCache) {
			softImageCache.clear();
			lruCache.clear();	
		}
	}
	
	/**
	 * Returns true when the view was queued or given a placeholder, and false when a cached bitmap
	 * was shown.
	 */
	@Override
	public boolean addImage(ImageTrack track, View view) {

		Bitmap bitmap = null;

		long fileid = MimeType.encodeFileId(track.imageid, (char) track.providerType);
		
		// Any earlier pending request for this view or file is dropped first, so a recycled view
		// is never left queued for a track it no longer shows.
		if (imageMap.containsKey(view)) {
			imageMap.remove(view);
		}
		if (videoMap.containsKey(view)) {
			videoMap.remove(view);
		}
		if (addCache.containsKey(fileid)) {
			addCache.remove(fileid);
		}

		synchronized (softImageCache) {
			SoftReference<Bitmap> value = softImageCache.get(fileid);
			//primitive lru cache saves vm memory. 
			Bitmap imageBitmap = lruCache.get(fileid);
			if (value != null) {
				bitmap = value.get();
			}
		}
				
		// On a memory-cache miss, falls back to MediaCache, passing dateModified.
		if (bitmap == null) {
			bitmap = mediaCache.findImage(fileid, track.dateModified);
		}
		
		// A placeholder from MediaCache is retried for providers 1 and 3 when the mask test is at
		// most zero. The mask ~0x7FFB keeps bit 2 and bits 15 and up. With mimeType 1 the test
		// gives 0, so it retries; with mimeType 4 it gives 4, so the placeholder stays.
		if (bitmap == null || (
				(bitmap == filmstrip || bitmap == graybox) && 
				(track.providerType == 1 || track.providerType == 3) &&
				(track.mimeType & ~0x7FFB) <= 0)) {
			
			((ImageView)view).setImageBitmap(null);
			String err = "no cached image. mimeType=(1:JPG, 2:VID, 4:OTHER, x8000:NOTHUMB) :" + Integer.toHexString(track.mimeType) + "  " + track.mimeType;
			// True only when every bit from 15 upward is set, as in a sign-extended 0x8000 flag.
			// Such tracks get a placeholder at once and are never queued.
			if ((track.mimeType & ~(0x7FFF)) == -32768) {
				if ((track.mimeType & 0x2) == 2) {
					((ImageView)view).setImageBitmap(filmstrip);
					((OverlayImageView)view).setMovieReel(true);
				}
				else {
					((ImageView)view).setImageBitmap(graybox);
				}
			}
			else if ((track.mimeType & 0x1) == 1) {
				// Bit 1 is tested before bit 2, so a mimeType of 3 is queued as an image in
				// imageMap.
				imageMap.put(view, new CacheObj(track, view));
			}
			else if ((track.mimeType & 0x2) == 2) {
				videoMap.put(view, new CacheObj(track, view));
			}
			else if ((track.mimeType & 0x4) == 4) {
				imageMap.put(view, new CacheObj(track, view));
			}
			else {
				String errMime = "Thumbnail with unhandled mimType = 0x" + Integer.toHexString(track.mimeType);
				
		 		((ImageView)view).setImageBitmap(graybox);
			}
			return true;
		} else {
  		    ((ImageView)view).setImageBitmap(bitmap);
			
		   	// Placeholders and provider 2 bitmaps get no orientation and are not put into the
		   	// memory caches, so the next addImage fetches them again from MediaCache.
		   	if (bitmap == filmstrip || bitmap == graybox || track.providerType == 2) {
			    ((OverlayImageView)view).setOrientation((short)0);
		   	}
		   	else {
		   		synchronized (softImageCache) {
					softImageCache.put(fileid, new SoftReference<Bitmap>(bitmap));
					//primitive lru cache saves vm memory. 
					lruCache.put(fileid, bitmap);
		   		}		
		   	}

		   	if (track.position == 0) {
		   		position0Bitmap = bitmap;
		   	}
		    // The casts to OverlayImageView mean every view passed here must be one, or a
		    // ClassCastException is thrown.
		    UpdateView.updateView((OverlayImageView)view, (IServerUploadDao) uploadDao, track);
		}
		return false;
	}

	@Override
	public void post(View view, Bitmap bitmap) {
		// Wraps the bitmap in an UpdateView runnable so the view is changed on the handler's
		// thread, not on a loader thread.
		mHandler.post(new UpdateView(this, (ImageView) view, bitmap,
				uploadDao));
	}

	public static void addDefaultThumbnail(Context context, String filePath,
			long imageId, int mimeType, Bitmap thumbBitmap) {
		ContentValues v = null;
		v = new ContentValues();
		v.put("image_id", imageId);
		v.put("height", thumbBitmap.getHeight());
		v.put("width", thumbBitmap.getWidth());
		v.put("kind", 1);
		v.put("_data", filePath);
		ContentResolver r = EyeFiAndroid.mContext.getContentResolver();
		// A mimeType of 1 writes the row to the image thumbnail table; every other value writes it
		// to the video thumbnail table.
		if (mimeType == 1) {
			r.insert(
					MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, v);
		} else {
			r
					.insert(
							MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
							v);
		}
	}

	public final static boolean isVisible(ImageTrack track) {
		return true;
	}

	/**
	 * Decodes a sampled down bitmap from the given file. Returns null when the
	 * file does not exist or cannot be decoded.
	 */
	public final static Bitmap createThumbBitmap(Context context, long id,
			String imagePath, int thumbSizeWidth, int thumbSizeHeight, BitmapFactory.Options decodeOptions) {
		Bitmap bm = null;
		File fo = new File(imagePath);
		BufferedInputStream bis = null;
		if (fo.exists()) {
		   try { 
			  // With null options, fresh unscaled ARGB_8888 options are built. When options are
			  // passed in, these same options are used for both the bounds read and the decode.
			  if (decodeOptions == null) {
		          decodeOptions = new BitmapFactory.Options();
		          decodeOptions.inDither=false; 
		          decodeOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
		          decodeOptions.inScaled = false;
			  }
			  // Reads the bounds into the options first, then sets the sample size against the
			  // target width and height before the real decode.
			  ImageUtils.getImageBounds(imagePath, decodeOptions);
			bis = new BufferedInputStream(new FileInputStream(fo), 1024 * 64);

			ImageUtils.setMaximumSampleSize(decodeOptions, thumbSizeWidth, thumbSizeHeight, true);
			bm = BitmapFactory.decodeStream(bis, null, decodeOptions);
			if (bm != null) {
				String s = imagePath + ":" + id + " bm="+bm.getWidth()+" x "+bm.getHeight()+" smpl "+decodeOptions.inSampleSize;
			}

			return bm;
		}  catch (IOException e) {
			Log.e(TAG, "decode stream failed for image " + id);
			return bm;
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "decode stream failed for image " + id);
			
 		    System.gc();
 		    System.gc();
 		    
			return bm;
		}  finally {
			
			// The stream is closed on every exit path, and a failure to close is ignored.
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
		}
		} else {
			return bm;
		}
	}	
	
	public final static Bitmap createThumbBitmap(Context context, long id,
			String imagePath, int thumbSizeWidth, int thumbSizeHeight) {
		return createThumbBitmap(context, id, imagePath, thumbSizeWidth, thumbSizeHeight, null);
	}

	public final static String getImagePath(Uri contentUri, Context context,
			long id) {
		// Sorting by _ID only orders rows; the _ID filter matches at most one row. Column 1 is
		// DATA, as idDataColumns lists it.
		Cursor orientationCursor = context.getContentResolver().query(
				contentUri, idDataColumns, MediaStore.Images.Media._ID + "=?",
				new String[] { id + "" }, MediaStore.Images.Media._ID);
		if (orientationCursor == null) {
			return null;
		} else {
			if (orientationCursor.moveToFirst()) {
				String imagePath = null;
				// The cursor is closed on every non-null path: on success here, and otherwise on
				// the not-found path below.
				if ((imagePath = orientationCursor.getString(1)) != null) {
					orientationCursor.close();
					return imagePath;
				}
			}
			Log.e(TAG, "Image " + id + " not found");
			orientationCursor.close();
			return null;
		}
	}

	public final static long getMediaLastModified(Uri contentUri, Context context,
			long id) {
		Cursor orientationCursor = context.getContentResolver().query(
				contentUri, idDataColumns, MediaStore.Images.Media._ID + "=?",
				new String[] { id + "" }, MediaStore.Images.Media._ID);
		if (orientationCursor == null) {
			return -1L;
		} else {
			if (orientationCursor.moveToFirst()) {
				String imagePath = null;
				if ((imagePath = orientationCursor.getString(1)) != null) {
					File f = new File(imagePath);
					orientationCursor.close();
					String dbg = "uri=" + contentUri + ", mod=" + 
					f.lastModified() + ", path=" + f.getAbsolutePath();
					// File.lastModified returns 0 when the file is missing, so callers can get 0
					// as well as -1.
					return f.lastModified();
				}
			}
			Log.e(TAG, "Image " + id + " not found");
			orientationCursor.close();
			return -1L;
		}
	}

	public static Bitmap getThumbFromExif(Context context, String imagePath) {
		return null;
	}

	public static Bitmap createFromOriginal(Context context, long imageid,
			int thumbSizeWidth, int thumbSizeHeight) {
		
		Bitmap bm = null;

		String imagePath = getImagePath(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, context, imageid);

		if (imagePath == null) {
			return null;
		}

		// Tries ImageUtils.getThumbnailBitmap first; only when it returns null is the file decoded
		// directly.
		bm = ImageUtils.getThumbnailBitmap(imagePath, thumbSizeWidth, thumbSizeHeight, true);

		if (bm == null) {
			Bitmap decoded = createThumbBitmap(context, imageid, imagePath, thumbSizeWidth, thumbSizeHeight);
			if (decoded == null) {
				// Not decodable as a bitmap: extract the embedded jpeg of a RAW file.
				EyeFiMediaInfo.getExtension(imagePath);

			    File f = new File(imagePath);
				// When plain decoding fails, rawCacheThumbBitmap is given the file's modified
				// time, absolute path and name to build a thumbnail.
				bm = ImageUtils.rawCacheThumbBitmap(imageid, f.lastModified(), 
		        								f.getAbsolutePath(), f.getName());			

				if (bm != null) {
					String where = "_id=" + imageid;
					ContentValues v = new ContentValues();
					String x = "image/raw";
					
					// On success, the media-store row is marked image/raw, and orientation is
					// written only when nonzero; a nonzero value also sets the media manager's
					// force-update flag.
					v.put(MediaStore.Images.Media.MIME_TYPE, x);

					/**
					 * Parse and set the orientation flags from the container.
					 */
					int orient = 0;

					long itemid = MimeType.encodeFileId(imageid, (char) 1);

					orient = ExifUtils.getOrientation(EyeFiMediaInfo.getRawFullImage(itemid));

					if (orient != 0) {
					    v.put(MediaStore.Images.Media.ORIENTATION,	orient);
					    
					    EyeFiAndroid.mediaMgr.setForceUpdate();
					}
					
					context.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v, where, null);

					// Removes any bitmap cached under the provider-1 encoded id so the next lookup
					// sees the new thumbnail.
					ImageLoader.flushImage(itemid);
				}
			} else {
				Bitmap src = decoded;
				// Scales to fit the target and then center-crops, so the result is asked for at
				// exactly thumbSizeWidth by thumbSizeHeight.
				bm = ImageUtils.scaleToFit("ImageUtils", src, thumbSizeWidth, thumbSizeHeight, 0);
				String scale = "scale thumb to: " + bm.getWidth() + " x " + bm.getHeight();

				src = bm;
				bm = ImageUtils.centerCrop("ImageLoader", src, thumbSizeWidth, thumbSizeHeight);
				String crop = "crop thumb to: " + bm.getWidth() + " x " + bm.getHeight();
			}
		}
		return bm;
	}
	
	public static Bitmap createFromMediaThumb(Context context, long imageid, int thumbSizeWidth, int thumbSizeHeight) {
		Cursor orientationCursor = null;

		// Looks up the media store's own thumbnail row for the image; its DATA column (index 1) is
		// the file that gets decoded.
		orientationCursor = context.getContentResolver().query(
					MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, THUMB_IMG,
					MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
					new String[] { imageid + "" },
					MediaStore.Images.Thumbnails.IMAGE_ID);
		
		if (orientationCursor == null) {
				return null;
		}
		else {
			// Look in thumbnail store first.
			if (orientationCursor.moveToFirst()) {
				String thumbPath;
				if ((thumbPath = orientationCursor.getString(1)) != null) {
					orientationCursor.close();
					Bitmap thumbBm = createThumbBitmap(context, imageid,
							thumbPath, thumbSizeWidth, thumbSizeHeight);
					return thumbBm;
				}
			}
			Log.e(TAG, "Thumbimage " + imageid + " not found");
			orientationCursor.close();
			return null;
		}
	}

	public static final String TAG = "ImageLoader";

	private Semaphore loadSemaphore;

	/**
	 * The code reads column index 1 as DATA, so the first two entries must keep their order.
	 */
	private static final String[] THUMB_IMG = {
  		MediaStore.Images.Thumbnails.IMAGE_ID, // 0
  		MediaStore.Images.Thumbnails.DATA, //1
  		"width",
  		"height"
	};

	private static final String[] MEDIA_ID = {
  		MediaStore.Images.ImageColumns._ID, // 0
  		MediaStore.Images.ImageColumns.DATA, //1
  		MediaStore.Images.ImageColumns.TITLE, // 2
  		MediaStore.Images.ImageColumns.SIZE

	};

	/**
	 * The path lookups read getString(1), which relies on DATA being second.
	 */
	private static final String[] idDataColumns = {
		MediaStore.Images.ImageColumns._ID, // 0
		MediaStore.Images.ImageColumns.DATA, //1

	};
	
	/**
   * Load thread classes
   */
  
	private final class ViewLoadThread extends Thread {
		
		int waitMillis;
		Map<View, CacheObj> targetMap;
		int mapKind = 0;
		
		@Override
		public final void run() {

			// Each pass removes an entry before loading it. loadImage returns early while its view
			// is still in targetMap, so the removal is needed for the load to proceed.
			while (!closed) {
				waitMillis = 100;
				for (Map.Entry<View, CacheObj> entry : targetMap.entrySet()) {
					CacheObj co = entry.getValue();
					View view = entry.getKey();
					targetMap.remove(view);
					if (co != null && co.view.getTag() != null) {
						// The track is taken from the view's current tag, not from the queued
						// CacheObj, so a view that was rebound loads its newest track.
						ImageTrack track = (ImageTrack) co.view.getTag();
						if (track != null) {
							loadImage(targetMap, track.imageid, co.view, track);
						}
					}
				}

				try {
					// The first wait is 100 ms and later waits are 1000 ms; the thread wakes early
					// on notify and leaves the wait once the map has work or the loader is closed.
					do {
						synchronized (ImageLoader.this) {
							ImageLoader.this.wait(waitMillis);
						}
						waitMillis = 1000; 
					} while (!closed && targetMap.size() == 0);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	private final class ImageLoadThread extends Thread {

		public Map<View, CacheObj> targetMap;

		public CacheObj cacheObj;

		@Override
		public final void run() {
			if (closed) {
				// The permit is released on every path, including when the loader is closed, which
				// balances the acquire in run.
				loadSemaphore.release();
			} else {
				try {
					ImageTrack track = (ImageTrack) cacheObj.view.getTag();
					if (track != null) {
						loadImage(targetMap, track.imageid, cacheObj.view, track);
					}
				} finally {
					loadSemaphore.release();
				}
			}
		}
	}
	
	@Override
	public void loadImage(Map<View, CacheObj> targetMap, Long imageid, View view, ImageTrack track) {
		Bitmap bm = null;
        long runtimeMem = EyeFiAndroid.vmSize; 
		if (targetMap != null) {
			synchronized(targetMap) {
				// Skips the load if the view was queued again after this request was taken, or if
				// it no longer has a track.
				if (targetMap.containsKey(view) || view.getTag() == null) {
					return;
				}
			}
		}

		// Generates a thumbnail only when no bit from 15 upward is set, and never for a video on
		// provider 1; those cases fall through to a placeholder.
		if ((track.mimeType & ~(0x7FFF)) == 0 && !((track.mimeType & 0x2) > 0 && track.providerType == 1)) {
			bm = getThumbBitmap(context, (char) track.providerType, track.imageid, 6, track.thumbid, targetMap, view, true, true);
 		}

		if (track.genOnly) {
			/** 
			 * just a image(nail) generation for the view.
			 */
			if (bm != null) {
 		        // Generation-only requests recycle the bitmap at once and never touch the caches
 		        // or the view.
 		        bm.recycle();
			}
			return;
		}
			
		MediaCache mCache = new MediaCache(context);
		
		boolean value = false;

		if (bm == null) {
			if ((track.mimeType & 0x2) > 0) {
				value = false;
				// A video without a thumbnail gets the filmstrip placeholder, which is also stored
				// in MediaCache; an image without one gets the graybox, which is not stored.
				bm = filmstrip;
				long fileid = MimeType.encodeFileId(track.imageid, (char) track.providerType);
				mCache.cacheImage(fileid, track.dateModified, bm);
		    }
			else {
				value = false;
				bm = graybox;
			}
 		} else {
 			value = true;
 			
 			if (track.imageid != -1L) {
				long fileid = MimeType.encodeFileId(track.imageid, (char) track.providerType);
 				mCache.cacheImage(fileid, track.dateModified, bm);
 			}
		}

		if (bm != null) {
			/**
			 * Add to caches.
			 */
			if (value && track.imageid != -1L) {
				synchronized (softImageCache) {
					long fileid = MimeType.encodeFileId(track.imageid, (char) track.providerType);
					
					softImageCache.put(fileid, new SoftReference<Bitmap>(bm));
					//primitive lru cache saves vm memory. 
					lruCache.put(fileid, bm);
				}
			}

			/**
			 * Post the view update to the main handler thread.
			 */
			if (!track.cacheOnly) {
				// Locks the view and rechecks that it is neither queued again nor showing another
				// track before posting, so a view recycled by scrolling never receives a stale
				// bitmap.
				synchronized (view) {
					/**
					 * Skip views that are queued again or no longer show this track.
					 */
					if (targetMap == null) {
						return;
					}
					
					if (targetMap.containsKey(view)) {
						return;
					}
	
					if (view.getTag() == null) {
						return;
					} else if (view.getTag() != track) {
						/**
						 * case where Views are reallocated through scrolling.
						 */
						return;
					} else {
						track.loaded = true;
						post(view, bm);
					}
				}
			}
		}
	}
	
	/**
     * Run thread methods.
     */

	@Override
	public void clearList() {
		// Drops pending view requests only; addCache and the bitmap caches stay as they are.
		imageMap.clear();
		videoMap.clear();
	}

	@Override
	public void run() {
		/*
		 * Start view loading threads.
		 */
		
		ViewLoadThread loadThread[] = new ViewLoadThread[1];
		// The array has one element, so only index 0 runs, and that single thread serves videoMap
		// with mapKind 2.
		for (int t = 0; t < loadThread.length; t++) {
		    loadThread[t] = new ViewLoadThread();
			if (t > 0) {
			    loadThread[t].mapKind = 1;
			    loadThread[t].targetMap = imageMap;
			} else {
			    loadThread[t].mapKind = 2;
			    loadThread[t].targetMap = videoMap;
			}

			loadThread[t].setPriority(8);
			loadThread[t].start();			
		}
		
		/**
		 * Limit the number of concurrent image load threads.
		 */

		long runtimeMem = EyeFiAndroid.vmSize;
		// Allows 20 concurrent image loads when the VM size exceeds 40 MiB and 10 otherwise; the
		// semaphore is fair, so waiting acquires are served in order.
		if (runtimeMem > (40L * 1024L * 1024L)) {
			loadSemaphore = new Semaphore(20, true);
		} else {
			loadSemaphore = new Semaphore(10, true);			
		}

		
		while (!closed) {
			// Start if there is work to do.
			while (imageMap.size() > 0) {
				Iterator<Map.Entry<View, CacheObj>> i = imageMap.entrySet()
						.iterator();
				/*
				 * Each queued image is loaded in its own thread.
				 */
				if (!i.hasNext()) {
					break;
				}
				try {
					Map.Entry<View, CacheObj> entry = i.next();
					CacheObj co = entry.getValue();
					View view = entry.getKey();
					imageMap.remove(view);
					// Blocks once all permits are out; each ImageLoadThread returns its permit
					// when it finishes.
					loadSemaphore.acquire();
					if (co != null) {
						ImageLoadThread imageLoadThread = new ImageLoadThread();
						imageLoadThread.setPriority(8);
						// Provider type 1 checks against imageMap and every other provider checks
						// against videoMap, which is the map loadImage uses to detect a re-queued
						// view.
						imageLoadThread.targetMap = (co.track.providerType == 1) ? imageMap
								: videoMap;
						imageLoadThread.cacheObj = co;
						imageLoadThread.start();
					}
				} catch (NoSuchElementException e) {
					break;
				} catch (InterruptedException e) {
					break;
				}
			}

			Iterator<Map.Entry<Long, CacheObj>> i = addCache.entrySet()
					.iterator();
			/*
			 * Load the image here.
			 */
			while (i.hasNext()) {
				Map.Entry<Long, CacheObj> entry = i.next();
				CacheObj co = entry.getValue();
				Long imageid = entry.getKey();
				// Requests from addCache load on this thread, not on a spawned one.
				addCache.remove(imageid);
				if (co != null) {
					loadImage((co.track.providerType == 1) ? imageMap : videoMap, co.track.imageid, co.view, co.track);
				}
				/*
				 * Stop after one image when view requests are pending.
				 */
				if (imageMap.size() > 0) {
					// Stops after one background load whenever view requests are waiting, so
					// visible cells come first.
					break;
				}
			}

			if (imageMap.size() > 0 || addCache.size() > 0) {
				continue;
			}
			/*
			 * Wait until new work is ready.
			 */
			
			try {
				// Backs off from 100 ms in steps of 100 ms up to 1000 ms while there is no work:
				// 100, 200, ... 1000, 1000.
				int iwait = 100;
				do {
					synchronized (this) {
						wait(iwait);
					}
					if (iwait < 1000) {
						iwait += 100;
					}
				} while (imageMap.size() == 0 && addCache.size() == 0 && !closed);

			} catch (InterruptedException e) {
			}
		}
		// On close, empties the queues and the static memory caches, which affects every loader
		// instance.
		imageMap.clear();
		synchronized (softImageCache) {
			softImageCache.clear();
			//primitive lru cache saves vm memory. 
			lruCache.clear();
		}
		addCache.clear();
	}

	protected static Bitmap getThumbBitmap(Context context, char providerType, long imageId, int thumbSizeConst, long thumbId, 
			Map<View, CacheObj> targetMap, View view, boolean allowUseMediaThumb, boolean useOrigScaling) {
		return findThumbBitmap(context, providerType, imageId, thumbSizeConst, thumbId, targetMap, view, allowUseMediaThumb, useOrigScaling);
	}

	public final static Bitmap findThumbBitmap(Context context, char providerType, long imageId, int thumbSizeConst, long thumbId, 
			Map<View, CacheObj> targetMap, View view, boolean allowUseMediaThumb) {
		return findThumbBitmap(context, providerType, imageId, thumbSizeConst, thumbId, targetMap, view, allowUseMediaThumb, true);
	}
		
	public final static Bitmap findThumbBitmap(Context context, char providerType, long imageId, int thumbSizeConst, long thumbId, 
			Map<View, CacheObj> targetMap, View view, boolean allowUseMediaThumb, boolean useOrigScaling) {
		
		Bitmap bm = null;
		
		BitmapFactory.Options decodeOptions = null;
        
        // A size constant of 1 means no decode options, the shared static options are used when it
        // equals their sample size, and any other value gets new options with that sample size.
        if (thumbSizeConst == 1) {
        	decodeOptions = null;
        } else if (thumbSizeConst == ImageLoader.decodeOptions.inSampleSize) {
        	decodeOptions = ImageLoader.decodeOptions;
        } else {
        	decodeOptions = new BitmapFactory.Options();
  	        decodeOptions.inSampleSize = thumbSizeConst;
  	        decodeOptions.inDither = false;
  			decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
  			decodeOptions.inScaled = false;
        }

		try {
	        switch(providerType) {
	        
	        case 1: {
        		// Provider 1 with constant 1 asks the media store for a mini thumbnail, if that is
        		// allowed; any other constant builds one from the original at gallery size.
        		if (thumbSizeConst == 1) {
        			if (allowUseMediaThumb == false) {
        				return bm;
        			}
	        		bm = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, decodeOptions);
        		}
        		else {
                	if (targetMap != null) {
                	    synchronized (targetMap) {
                		    // Returns null without decoding when the view was queued again, since
                		    // a newer request will load it.
                		    if (targetMap.containsKey(view)) {
                         	    return null;
                		    }
                	    }
                	}
            	    bm = createFromOriginal(context, imageId, genThumbSizeWidth(), genThumbSizeHeight());
          		}
	    		break;
	        }
	        case 2: {
	        	// Provider 2 uses the video mini thumbnail, scaled and center-cropped to gallery
	        	// size. Other providers fall through with null.
	        	if (allowUseMediaThumb) {
	        		bm = MediaStore.Video.Thumbnails.getThumbnail(
	                       (ContentResolver) context.getContentResolver(),
	                         imageId,
	                          MediaStore.Video.Thumbnails.MINI_KIND, decodeOptions);
	        	
	        		if (bm != null) {
	       		    	int tgt_width = genThumbSizeWidth();
	       		    	int tgt_height = genThumbSizeHeight();

			   		    bm = ImageUtils.scaleToFit("ImageUtils", bm, tgt_width, tgt_height, 0);
			   		    String scale = "scale thumb to: " + bm.getWidth() + " x " + bm.getHeight();

		   		        bm = ImageUtils.centerCrop("ImageLoader", bm, tgt_width, tgt_height);
		   		        String crop = "crop thumb to: " + bm.getWidth() + " x " + bm.getHeight();
	        		}
	        	}
	        	break;
	        }
	        }
	    } catch (OutOfMemoryError e) {
        	 // On OutOfMemoryError, both memory caches are flushed and the GC is hinted; bm is
        	 // returned as it stands, which is null if the decode threw.
        	 flushCache();
       		try {
       	 		System.gc();
       	 		System.gc();
		    } catch (Exception e1) {
		    }
	    } catch (Exception e) {
       		Log.e(TAG, "Exception processing imageid=" + imageId);
       		e.printStackTrace();
       		// After any other exception, an image is decoded from its original at 512 dips when
       		// allowed; other providers try the image mini thumbnail instead.
       		if (bm == null && allowUseMediaThumb) {
       			/** 
        		 * Last resort: decode the original or ask the media store.
        		 */
	    	    try {
	    	    	if (providerType == 1) {
	    	    		bm = ImageLoader.createFromOriginal(context, imageId, EyeFiAndroid.convertDipsToPixels(512), EyeFiAndroid.convertDipsToPixels(512));
	    	    	}
	    	    	else {
	    	    		bm = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, decodeOptions);
	    	    	}
			    } catch (Exception e1) {
			    }
       		}
    	}
		 return bm;
	}

	public static final Bitmap fitImageToView(Bitmap bitmap) {

		int dstWd = genThumbSizeWidth();
		int dstHt = genThumbSizeHeight();
		int bmWd = bitmap.getWidth();
		int bmHt = bitmap.getHeight();
		
		Matrix matrix = new Matrix();
		
		// The scale factor comes from the short side. With the 72×72 placeholder the width is not
		// greater, so the ratio is the target width divided by 72, and a 72×72 square is cropped
		// through the scaled matrix.
		if (bmWd > bmHt) {
			// landscape
			float ratio = (float) (dstHt) / (float) (bmHt);
			matrix.postScale(ratio, ratio);

			bitmap = ImageUtils.centerCrop("ImageLoader", bitmap, bmHt, bmHt, matrix);
		} else {

			float ratio = (float) (dstWd) / (float) (bmWd);
			matrix.postScale(ratio, ratio);

			bitmap = ImageUtils.centerCrop("ImageLoader", bitmap, bmWd, bmWd, matrix);		
		}
		
		String crop = "bm.w=" + bitmap.getWidth() + ", bm.h=" + bitmap.getHeight() + ", dstW=" + dstWd + ", dstH=" + dstHt;
		return bitmap;
	}

	public static final Bitmap cropImageToView(Bitmap bitmap) {
		int dstWd = genThumbSizeWidth();
		int dstHt = genThumbSizeHeight();
		

		// Center-crops straight to the gallery thumbnail size, without scaling first.
		bitmap = ImageUtils.centerCrop("ImageLoader", bitmap, dstWd, dstHt);
		return bitmap;
	}

	public static final Bitmap squareImage(Bitmap bitmap) {
		// Asks centerCrop for a square of the shorter side; a 640×480 bitmap requests a 480×480
		// region.
		if (bitmap.getWidth() > bitmap.getHeight()) {
			bitmap = ImageUtils.centerCrop("ImageLoader", bitmap, bitmap.getHeight(), bitmap.getHeight());							
		} else {
			bitmap = ImageUtils.centerCrop("ImageLoader", bitmap, bitmap.getWidth(), bitmap.getWidth());	
		}
	
		return bitmap;
	}

	
	public final static void createEyeFiThumb(final Long key, final ImageTrack track) {

		Context context = EyeFiAndroid.mContext;
		long runtimeMem = EyeFiAndroid.vmSize;
		
		MediaCache mCache = new MediaCache(context);

		// Look up thumbnail
		Bitmap bm = getThumbBitmap(context, (char)track.providerType, track.imageid, 6, track.thumbid, 
				null, new View(context), true, true);
		if (bm == null) {
			// no thumbnail exists.
			if ((track.mimeType & 0x2) > 0) {
				Bitmap box = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.broken_movie_72_72);
				box = fitImageToView(box);
				bm = box;
				long fileid = MimeType.encodeFileId(track.imageid, (char) track.providerType);
				mCache.cacheImage(fileid, track.dateModified, bm);
 		    }
			else {
				// An image with no thumbnail is skipped; only videos get a fitted placeholder
				// stored.
				return;
			}
		} else if (track.imageid != -1L) {
			long fileid = MimeType.encodeFileId(track.imageid, (char) track.providerType);
 	        mCache.cacheImage(fileid, track.dateModified, bm);
 	        // The cached-image counter is increased only for real thumbnails, not for
 	        // placeholders.
 	        EyeFiAndroid.incrementCachedImageCount();
		}
		
		if (bm != null) {
			// The bitmap is recycled after the cache call returns, because no view or memory cache
			// keeps it.
			bm.recycle();
			bm = null;
		}
	}

}
