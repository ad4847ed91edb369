/*
 * An image view that keeps the bitmap it shows through a soft reference and can switch to a stored
 * low-resolution bitmap and matrix. canScroll maps the bitmap's bounds through the current image
 * matrix and compares them with the screen width to tell whether the image can still move in a
 * direction. setCanScroll turns that check off. Callers store the low-resolution pair with
 * setLowResBitmap and later call switchToLowRes to show it.
 */
package fi.bralanor.android.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.utils.EyeFiAndroidUtils;

import java.lang.ref.SoftReference;

public class SlideImageView extends AnimImageView {

    private Bitmap lowResBitmap;
    private Matrix lowResMatrix;

    private boolean scrollEnabled = true;

    /**
     * A soft reference lets the garbage collector free the bitmap under memory pressure.
     * getImageBitmap can then return null even after setImageBitmap, and canScroll then answers
     * false.
     */
    private SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(null);

    public SlideImageView(Context context) {
        this(context, null);
    }

    public SlideImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return super.onTouchEvent(e);
    }

    public void setCanScroll(boolean scroll) {
        this.scrollEnabled = scroll;
    }


    /**
     * Only the sign of direction matters, and x and y are not used. Example: a 2000-pixel-wide
     * bitmap translated by -100 on a 1080 screen maps to left -100 and right 1900. Direction 1
     * checks -99 < 0 and direction -1 checks 1899 >= 1080, so both give true.
     */
    public boolean canScroll(int direction, int x, int y) {
        boolean canScroll = false;

        final Bitmap bitmap = getImageBitmap();
        final Matrix matrix = getImageMatrix();

        if (this.scrollEnabled && bitmap != null && matrix != null) {
            final float screenWidth = EyeFiAndroidUtils.getScreenWidth(EyeFiAndroid.mContext);

            final RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap
                    .getHeight());
            matrix.mapRect(bounds);

            // Scaled image is wider than our view
            if (bounds.width() - 1 > screenWidth) {
                if (direction > 0) {
                    // The one-pixel margins mean an edge within a pixel of the screen edge counts
                    // as already reached.
                    canScroll = bounds.left + 1 < 0;
                } else {
                    canScroll = bounds.right - 1 >= screenWidth;
                }
            }
        }
        return canScroll;
    }


    public final Bitmap getLowResBitmap() {
        return this.lowResBitmap;
    }

    public final Matrix getLowResMatrix() {
        return this.lowResMatrix;
    }

    public final void setLowResBitmap(Bitmap bitmap, Matrix matrix) {
        this.lowResBitmap = bitmap;
        this.lowResMatrix = matrix;
    }

    public final void setLowResMatrix(Matrix matrix) {
        this.lowResMatrix = matrix;
    }

    /**
     * With no stored bitmap nothing changes, and a null stored matrix keeps the current matrix.
     * The result is false in every case.
     */
    public final boolean switchToLowRes() {
        if (this.lowResBitmap != null) {
            setImageBitmap(this.lowResBitmap);
            if (this.lowResMatrix != null) {
                setImageMatrix(this.lowResMatrix);
            }
        }

        return false;
    }

    public final Bitmap getImageBitmap() {
        return this.bitmapRef.get();
    }

    /**
     * The reference is replaced on every call, so getImageBitmap follows the latest bitmap and
     * null gives an empty reference.
     */
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (bm == null) {
            this.bitmapRef = new SoftReference<Bitmap>(null);
        } else {
            this.bitmapRef = new SoftReference<Bitmap>(bm);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
