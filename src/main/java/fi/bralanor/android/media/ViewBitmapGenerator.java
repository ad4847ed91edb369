/*
 * An IBitmapGenerator whose methods do no work: the constructor ignores its arguments and only
 * clears cancelled, cancel is empty, and every getter and stream or bitmap method returns null.
 */
package fi.bralanor.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;

import fi.bralanor.android.domain.MediaItem;

import java.io.BufferedInputStream;

public class ViewBitmapGenerator implements IBitmapGenerator {

	/**
	 * Set false in the constructor; no method here changes it.
	 */
	boolean cancelled;

	public ViewBitmapGenerator(Context parentCtx, String path, MediaItem mitem, String cacheDir, float minDim, float maxDim)
	{
		super();
		cancelled = false;
	}



	public PointF getMidPoint()
	{
		return null;
	}


	public synchronized void cancel()
	{
	}



	public synchronized BufferedInputStream setupInputStream(String filePath)
	{
		return null;
	}


	public Bitmap createOrGetBitmap(View view, boolean cache, final BitmapFactory.Options opts, int pass, float newWidth, float newHeight)
	{
		return null;
	}



	public Bitmap getBitmap(View view, ImageView thumbnailView, final MediaItem mi, final Matrix matrix, boolean recycled)
	{
		return null;
	}




}
