package fi.bralanor.android.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;

import fi.bralanor.android.domain.MediaItem;

import java.io.BufferedInputStream;

public interface IBitmapGenerator {

	/**
	 * Returns the bitmap for media and updates matrix to place it within the view.
	 */
	public abstract Bitmap getBitmap(View view, ImageView imageView, MediaItem media, Matrix matrix, boolean firstTime);

	public abstract BufferedInputStream setupInputStream(final String path);
		
	/** 
	 * This method is called by getBitmap as the final stage to either pull a thumbnail bitmap
	 * or use the source image as input to a new bitmap
	 */
	public abstract Bitmap createOrGetBitmap(View v, boolean thumbnail, BitmapFactory.Options opt, int tries,
			float fitW, float fitH);

	public abstract PointF getMidPoint();

	/**
	 * Stops a load in progress; getBitmap may then return null.
	 */
	public abstract void cancel();
	
}
