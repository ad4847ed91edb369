/*
 * Loads online media images through the ImageLoader base, to which most methods delegate
 * unchanged. addImage finds a ready bitmap for a view by encoded id, first in the soft-reference
 * memory cache and then in mediaCache, skipping the filmstrip and graybox placeholders. If one is
 * found, it sets orientation and bitmap on the view and refreshes its overlay. It relies on base
 * fields such as imageMap, videoMap, addCache, the caches, the placeholders and uploadDao.
 */
package fi.bralanor.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.activities.UpdateView;
import fi.bralanor.android.components.OverlayImageView;
import fi.bralanor.android.dao.IServerUploadDao;
import fi.bralanor.android.utils.MimeType;

import java.lang.ref.SoftReference;
import java.util.Map;

public class OnlineImageLoader extends ImageLoader
{
	public static final String TAG = "OnlineImageLoader";


	public OnlineImageLoader(Context context, final Object uploadDao,
			Handler handler, int width, int height)
	{
		super(context, uploadDao, handler, width, height);
	}


  	public void close()
  	{
  		super.close();
  	}



  	public boolean addImageToCache(ImageTrack track, final View view)
  	{
  		return super.addImageToCache(track, view);
  	}



  	public Bitmap getImage(ImageTrack track)
  	{
  		return super.getImage(track);
  	}



  	public boolean addImage(ImageTrack track, final View view)
  	{
  		int mtype = track.providerType;
  		// The cache key joins imageid with providerType, not mimeType, and the same key is used
  		// for every lookup below.
  		long encodedId = MimeType.encodeFileId(track.imageid, (char)mtype);
  		Bitmap bm = null;
  		SoftReference<Bitmap> softRef;

  		// Drops any earlier entry for this view in imageMap and videoMap, and for this key in
  		// addCache, before looking up.
  		imageMap.remove(view);
  		videoMap.remove(view);
  		addCache.remove(Long.valueOf(encodedId));

  		// Check the memory caches first.
  		synchronized (softImageCache)
  		{
  			softRef = softImageCache.get(encodedId);
  			lruCache.get(encodedId);
  		}
  		// The SoftReference may have been cleared by the garbage collector, so get() can be null;
  		// then mediaCache is searched, using dateModified.
  		if (softRef != null)
  			bm = softRef.get();

  		// We might need to check that the bitmap we got is intact..
  		if (bm == null)
  			bm = mediaCache.findImage(encodedId, track.dateModified);

  		// Placeholder bitmaps are not shown here.
  		if (bm != null && bm != filmstrip && bm != graybox)
  		{
  			if (bm != filmstrip && bm != graybox)
  				((OverlayImageView)view).setOrientation(track.orientation);
  			else
  				((OverlayImageView)view).setOrientation((short)0);
  			((ImageView)view).setImageBitmap(bm);
  			if (track.position == 0)
  				position0Bitmap = bm;

  			// Casts assume view is an OverlayImageView and uploadDao an IServerUploadDao; other
  			// types throw ClassCastException.
  			UpdateView.updateView((OverlayImageView)view, (IServerUploadDao)uploadDao, track);
  		}
  		// True is returned whether or not a bitmap was found.
  		return true;
  	}



  	public void post(View view, Bitmap bitmap)
  	{
  		super.post(view, bitmap);
  	}


  	public void loadImage(Map<View, CacheObj> map, Long mapKey, View view, ImageTrack track)
  	{
  		long vmSize = EyeFiAndroid.vmSize;

  		// With a null map the guard is skipped; otherwise it returns under the map's lock when the
  		// view already has an entry or carries no tag.
  		if (map != null)
  		{
  			synchronized(map)
  			{
  				if (map.containsKey(view) || view.getTag() == null)
  				{
  					return;
  				}
  			}
  		}

  		String msg = "Load image " + mapKey + ", encoded = " + MimeType.encodeFileId(track.imageid, (char)track.providerType) +
  				", mtype: " + track.providerType + ", realMtype: " + track.mimeType;
  	}



  	public void clearList()
  	{
  		super.clearList();
  	}
}
