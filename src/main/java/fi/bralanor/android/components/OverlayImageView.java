/*
 * An ImageView that fits and rotates its bitmap through an image matrix and draws status icons
 * over it. The overlay bitmaps live in static fields, so every instance shares one decoded copy.
 * Each state setter flips a flag and repaints only the icon's corner, and onDraw reads those flags
 * to choose which icons to paint. The matrix is built by configureMatrix, which setFrame calls on
 * each layout. setOrientation calls it directly only once a drawable and a frame exist.
 */
package fi.bralanor.android.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import fi.bralanor.android.R;

import java.lang.ref.SoftReference;

public class OverlayImageView extends ImageView {
	private Uri mImgUri = null;
	private LayoutInflater mInflater;
	/**
	 * Held softly, so getImageBitmap can return null once the collector has reclaimed the bitmap.
	 */
	private SoftReference<Bitmap> mImageBitmap = new SoftReference<Bitmap>(null);
	private boolean mChecked, mUploaded, mQueued, mMultiselect;
	/**
	 * The overlay bitmaps are shared across all instances and filled the first time
	 * loadOverlayBitmaps runs.
	 */
	private static Bitmap mCheckedBitmap = null;
	private static Bitmap mUploadedBitmap = null;
	private static Bitmap mUncheckedBitmap = null;
	private static Bitmap mMovieReelBitmap = null;
	private static Bitmap mGeotagBitmap = null;
	private static Bitmap mQueuedBitmap = null;
	private boolean mCropInside = false;
	private boolean mMovieReel;
	private boolean mGeotag;
	/**
	 * The size of the current bitmap, or 0 and 0 when there is none. configureMatrix returns early
	 * on 0 and 0.
	 */
	private int mImageHeight, mImageWidth;
	private Matrix mMatrix;
	/**
	 * Set by setOrientation and cleared once configureMatrix has applied a matrix.
	 */
	private boolean mMatrixPending = false;
	/**
	 * The rotation in degrees. At 90 or 270, configureMatrix swaps the image's width and height
	 * when it computes the scale.
	 */
	private int mOrientation;
	private ProgressBar mProgressBar;
	private static BitmapDrawable mCheckedDrawable;
	
	public OverlayImageView(Context context) {
		this(context, null, 0);
	}
	
	public OverlayImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public OverlayImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mInflater = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mChecked = false;
		mUploaded = false;
		mQueued = false;
		setBackgroundColor(0xff4a4344);
		mMultiselect = false;
		mImageHeight = 0;
		mImageWidth = 0;
		// Only the first construction decodes anything, because later calls find the static fields
		// already set.
		loadOverlayBitmaps(getResources());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
		
	}
	
	/**
	 * It is synchronized so that concurrent constructors cannot decode the same bitmap twice. The
	 * checked drawable gets alpha 70 out of 255.
	 */
	private static synchronized void loadOverlayBitmaps(Resources res) {
		if (null == mCheckedBitmap) {
			mCheckedBitmap = BitmapFactory.decodeResource(res, R.drawable.round_checked);
			mCheckedDrawable = new BitmapDrawable(res, mCheckedBitmap);
			mCheckedDrawable.setAlpha(70);
		}
		if (null == mUploadedBitmap)
			mUploadedBitmap = BitmapFactory.decodeResource(res, R.drawable.item_uploaded);
		if (null == mUncheckedBitmap)
			mUncheckedBitmap = BitmapFactory.decodeResource(res, R.drawable.round_nocheck);
		if (null == mMovieReelBitmap)
			mMovieReelBitmap = BitmapFactory.decodeResource(res, R.drawable.movie_reel);
		if (null == mQueuedBitmap)
			mQueuedBitmap = BitmapFactory.decodeResource(res, R.drawable.upload_pending);
		if (null == mGeotagBitmap)
			mGeotagBitmap = BitmapFactory.decodeResource(res, R.drawable.geotag);
		
	}

	public final void setImgURI(Uri uri) {
		mImgUri = uri;
	
	}
	public final String getImgURI() {
		return (null != mImgUri) ? mImgUri.toString() : null;
	}

	/**
	 * The bitmap is applied only if uri matches the URI last given to setImgURI, so a bitmap that
	 * arrives for a URI the view no longer shows is dropped. uri must not be null.
	 */
	public final void setImage(Uri uri, Bitmap bitmap) {
		if (uri.equals(mImgUri)) {
			System.out.println("mImgURI set to " + mImgUri.toString());
			setImageBitmap(bitmap);
		}
	}
	
	public final boolean isChecked() {
		return mChecked;
	}
	
	public final boolean isQueued() {
		return mQueued;
	}

	// Invalidates the area of an overlay icon: 1 top-left, 2 top-right, 3 bottom-left,
	// 5 bottom-left with a wider margin, anything else bottom-right.
	private final void invalidateOverlay(int position, Bitmap bitmap) {
		int l = 5;
		int t = 5;
		int r = 5;
		int b = 5;
		int padding = 5;
		int cropHeight = 33;
		int width = this.getWidth();
		int height = this.getHeight();
		

		// Example for the default case: on a 200x150 view with a 32x32 icon, the dirty rectangle
		// is 163,113 to 195,145, which is the same spot onDraw paints at.
		switch (position) {
		case 1:
			l = padding;
			t = padding;
			r = padding + bitmap.getWidth();
			b = padding + bitmap.getHeight();
			break;
		case 2:
			l = width - padding - bitmap.getWidth();
			r = width - padding;
			t = padding;
			b = padding + bitmap.getHeight();
			break;
		case 3:
			l = padding;
			r = padding + bitmap.getWidth();
			b = height - padding;
			t = height - padding - bitmap.getHeight();
			break;
		case 5:
			l = cropHeight;
			r = cropHeight + bitmap.getWidth();
			b = height - cropHeight;
			t = height - cropHeight - bitmap.getHeight();
			break;
		default:
			b = height - padding;
			r = width - padding;
			l = width - padding - bitmap.getWidth();
			t = height - padding - bitmap.getHeight();
		}
				
		this.invalidate(l, t, r, b);
	}
	public final void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			// Position 4 falls to the default bottom-right case, where onDraw paints the checked
			// icon.
			invalidateOverlay(4, mCheckedBitmap);
		}
	}
	public final void setMovieReel(boolean movieReel) {
		if (mMovieReel != movieReel) {	
			mMovieReel = movieReel;
			// Bottom-left, which matches where onDraw paints the movie reel.
			invalidateOverlay(3, mMovieReelBitmap);
		}
	}
	public final void setGeotag(boolean geotag) {
		if (mGeotag != geotag) {	
			mGeotag = geotag;
			invalidateOverlay(1, mGeotagBitmap);
		}
	}

	public final void setMultiselect(boolean flag) {
		if (mMultiselect != flag) {
			mMultiselect = flag;
			invalidateOverlay(4, mUncheckedBitmap);
		}
	    
	}

	public final void setUploaded(boolean uploaded) {
		if (mUploaded == uploaded)
			return;
		mUploaded = uploaded;
		invalidateOverlay(4, mUploadedBitmap);
	}

	public final void setQueued(boolean queued) {
		if (mQueued == queued)
			return;
		mQueued = queued;
		invalidateOverlay(4, mQueuedBitmap);
	}

	public final void clearUploaded() {
		setUploaded(false);
	}

	public final boolean isUploaded() { return mUploaded; }

	public final Bitmap getImageBitmap() {	return mImageBitmap.get(); }

	/**
	 * Records the bitmap's size for configureMatrix. A null bitmap resets the size to 0 so that no
	 * matrix is built.
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		if (null == bitmap) {
			mImageBitmap = new SoftReference<Bitmap>(null);
			mImageWidth = 0;
			mImageHeight = 0;
		} else {
			mImageBitmap = new SoftReference<Bitmap>(bitmap);
			mImageWidth = bitmap.getWidth();
			mImageHeight = bitmap.getHeight();
			invalidate();
			// A bitmap of another size brings a fresh layout pass, and setOrientation defers to the
			// next setFrame until then. One of the same size keeps the frame.
			haveFrame = haveFrame && !isLayoutRequested();
		}
	}
	
	/**
	 * Becomes true after the first setFrame. setImageBitmap clears it while a layout is pending.
	 */
	protected boolean haveFrame = false;
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		// Rebuilds the matrix for the new size on each layout pass.
		boolean changed = super.setFrame(l, t, r, b);
		haveFrame = true;
		configureMatrix();
		return changed;
	}
	
	/**
	 * If there is no drawable or no frame yet, the orientation is only stored, and the next
	 * setFrame applies it.
	 */
	public final void setOrientation(short degrees) {
		mMatrixPending = true;
		mOrientation = degrees;
		if (null == this.getDrawable() || !haveFrame)
			return;
		configureMatrix();
	}
	
	/**
	 * True takes the smaller scale, so the whole image fits inside the view. False takes the
	 * larger scale, so the image fills the view and its overflow is cropped.
	 */
	public final void setCropInside(boolean crop) {
		mCropInside = crop;
	}
	/**
	 * The image is scaled about its own center and rotated about the view's center, then moved so
	 * that its mapped bounds sit centered. Example: a 200x100 view with a 100x100 image,
	 * orientation 0 and crop off gives scale max(2, 1) = 2. The bounds map to -50,-50 to 150,150,
	 * so dx = 50 and dy = 0, and the image spans 0,-50 to 200,150. It fills the width and crops 50
	 * px at the top and bottom.
	 */
	public final void configureMatrix() {
		if (null == getDrawable())
			return;
		// The area available after padding.
		int vwidth = getWidth() - this.getPaddingLeft() - this.getPaddingRight();
		int vheight = getHeight() - this.getPaddingTop() - this.getPaddingBottom();
		
		if (mImageWidth == 0 && mImageHeight == 0)
			return;
		
		
		float scale;
		if (mCropInside) {
			// At 90 or 270 the image's height runs along the view's width, so the two dimensions
			// are crossed.
			if (mOrientation == 90 || mOrientation == 270)
				scale = Math.min((float)vwidth/mImageHeight, (float)vheight/mImageWidth);
			else
				scale = Math.min((float)vwidth/mImageWidth, (float)vheight/mImageHeight);
			
		} else {
			if (mOrientation == 90 || mOrientation == 270)
				scale = Math.max((float)vwidth/mImageHeight, (float)vheight/mImageWidth);
			else
				scale = Math.max((float)vwidth/mImageWidth, (float)vheight/mImageHeight);
		}

		mMatrix = new Matrix();
		// At scale 1 with no rotation, only this 1-pixel shift is applied. Otherwise setScale
		// replaces it, because set calls reset the matrix.
		mMatrix.setTranslate(1.0f, 1.0f);
		if (scale != 1.0 || mOrientation > 0) {
			mMatrix.setScale(scale, scale, mImageWidth/2.0f, mImageHeight/2.0f );
			if (mOrientation > 0)
				this.mMatrix.postRotate(mOrientation, vwidth/2.0f, vheight/2.0f);
			
			// Mapping the image bounds through the matrix gives the transformed rectangle. dx and
			// dy then move its center to the view's center.
			RectF dRect = new RectF(0, 0, mImageWidth, mImageHeight);
			float dx, dy;
		
			this.mMatrix.mapRect(dRect);
			dy = (vheight - dRect.height()) / 2 - dRect.top;
			dx = (vwidth - dRect.width()) / 2 - dRect.left;

			this.mMatrix.postTranslate(dx, dy);
		}
		this.setImageMatrix(mMatrix);
		mMatrixPending = false;
					
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		// The checked icon goes in the bottom-right, 5 px in from each edge, whenever the view is
		// checked.
		if (mChecked)
			canvas.drawBitmap(mCheckedBitmap, (width - mCheckedBitmap.getWidth() - 5f), (height - mCheckedBitmap.getHeight() - 5f), null);

		// In multiselect mode any visible progress bar is hidden, and one bottom-right icon is
		// painted: checked first, otherwise uploaded, otherwise unchecked.
		if (mMultiselect) {
			if (null != mProgressBar && mProgressBar.getVisibility() == View.VISIBLE) {
				mProgressBar.setVisibility(View.INVISIBLE);
				mProgressBar.invalidate();
			}
			
			if (mChecked)
				canvas.drawBitmap(mCheckedBitmap, width - mCheckedBitmap.getWidth() - 5f, height - mCheckedBitmap.getHeight() - 5f, null);
			else if (mUploaded)
				canvas.drawBitmap(mUploadedBitmap, width - mUploadedBitmap.getWidth() - 5f, height - mUploadedBitmap.getHeight() - 5f, null);
			else
				canvas.drawBitmap(mUncheckedBitmap, width - mUncheckedBitmap.getWidth() - 5f, height - mUncheckedBitmap.getHeight() - 5f, null);
		} else {
			// Outside multiselect, only the queued state paints a corner icon, and the progress
			// bar is shown again.
			if (mQueued) {
				if (null != mProgressBar && mProgressBar.getVisibility() == View.INVISIBLE) {
					mProgressBar.setVisibility(View.VISIBLE);
					mProgressBar.invalidate();
				}
				canvas.drawBitmap(mQueuedBitmap, width - mQueuedBitmap.getWidth() - 5f, height - mQueuedBitmap.getHeight() - 5f, null);
			}
		}
		
		// The movie reel goes in the bottom-left, whatever the other states are.
		if (mMovieReel)
			canvas.drawBitmap(mMovieReelBitmap, 5f, height - mMovieReelBitmap.getHeight() - 5f, null);
	}
}
