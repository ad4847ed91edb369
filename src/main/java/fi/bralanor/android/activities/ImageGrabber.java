/*
 * Loads a bitmap for a media item on a background thread and hands it to a listener. Callers set
 * the image info, target size, listener and resolution flag before start(). run() gets a generator
 * from an overridable factory, then asks it for the bitmap and the mid point. A finally block
 * calls the listener whenever one is set. interrupt() cancels the generator and sets a volatile
 * flag, so a bitmap that finishes after cancellation is recycled and null is delivered instead.
 */
package fi.bralanor.android.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;

import fi.bralanor.android.domain.MediaItem;
import fi.bralanor.android.media.BitmapGenerator;
import fi.bralanor.android.media.IBitmapGenerator;

public class ImageGrabber extends Thread {
	public static interface GrabberListener {
		public void onImageLoaded(Bitmap bitmap, Matrix currentMatrix, PointF midPoint);
	}

	View view;
	MediaItem item;
	ImageView imageView;
	Matrix matrix;
	IBitmapGenerator generator;
	Context context;
	GrabberListener listener;
	int targetWidth;
	int targetHeight;
	/**
	 * Written by interrupt() on the caller's thread and read by run(), hence volatile.
	 */
	volatile boolean cancelled = false;
	boolean hiRes = false;

	public void setImageInfo(Context context, View view, ImageView imageView, MediaItem item, Matrix matrix) {
		this.view = view;
		this.item = item;
		this.imageView = imageView;
		this.matrix = matrix;
		this.context = context;
	}

	/**
	 * Factory hook so a subclass can supply its own generator; run() passes the target size as the
	 * width and height.
	 */
	protected IBitmapGenerator getBitmapGeneratorInstance(Context context, String tag,
			MediaItem item, String itemPath, float width, float height) {
		return new BitmapGenerator(context, tag, item, item.path, width, height);
	}

	public void setTargetSize(float width, float height) {
		// Fractions are truncated, e.g. 319.8 becomes 319.
		this.targetWidth = (int)width;
		this.targetHeight = (int)height;
	}

	public void setGrabberListener(GrabberListener listener) {
		this.listener = listener;
	}

	public void setHiRes(boolean hiRes) {
		this.hiRes = hiRes;
	}

	@Override
	public void interrupt() {
		super.interrupt();
		if(generator != null) {
			// generator is only assigned inside run(), so an interrupt that comes before that
			// cancels no generator, but the flag still makes run() drop the result.
			generator.cancel();
		}

		cancelled = true;
	}

	@Override
	public void run() {
		PointF midPoint = null;
		Bitmap bitmap = null;
		try {
			// Without a view nothing is loaded; the listener still gets a null bitmap, the matrix
			// and a null mid point.
			if(view != null) {
				generator = getBitmapGeneratorInstance(context, "ImageGrabber", item, item.path, targetWidth, targetHeight);
				bitmap = generator.getBitmap(view, imageView, item, matrix, !hiRes);
				midPoint = generator.getMidPoint();
			}
		} finally {
			// Runs even if the generator throws, so the listener is still notified with a null
			// bitmap before the exception leaves run().
			if(cancelled) {
				if(bitmap != null)
					bitmap.recycle();
				bitmap = null;
			}
			if(listener != null)
				listener.onImageLoaded(bitmap, matrix, midPoint);
		}
	}
}
