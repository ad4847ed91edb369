/*
 * Shows one pager page: the image or video at a MediaManager position. The page first loads a
 * screen-sized low-resolution bitmap. Once that is shown and the page is focused, it loads the
 * full image, and losing focus cancels any load still running. Each load runs on an ImageGrabber,
 * whose result is posted to the handler before touching views. Two matrices hold the state:
 * baseMatrix is the fitted placement and imageMatrix is the current zoom and drag.
 * ImageTouchController calls the ActionListener methods to change imageMatrix, and horizontal
 * swipes the image can't use are handed to the pager.
 */
package fi.bralanor.android.activities;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fi.bralanor.android.R;
import fi.bralanor.android.components.EyeFiViewPager;
import fi.bralanor.android.components.SlideImageView;
import fi.bralanor.android.domain.BasicMediaItem;
import fi.bralanor.android.domain.MediaCache;
import fi.bralanor.android.domain.MediaItem;
import fi.bralanor.android.media.ImageLoader;
import fi.bralanor.android.media.MediaManager;
import fi.bralanor.android.utils.ExifUtils;
import fi.bralanor.android.utils.EyeFiAndroidUtils;

/**
 * One page of ViewImageActivity's pager: the image or video at a MediaManager position. It shows
 * the low resolution bitmap first and the full one while the page has the focus; ImageGrabber
 * loads both and ImageTouchController turns touches into zoom and drag.
 */
public class ImageViewFragment extends Fragment implements ImageTouchController.ActionListener {
    public static final String TAG = "ImageViewFragment";

    MediaManager mediaManager;
    int position;
    MediaItem item;
    EyeFiViewPager pager;
    SlideImageView imageView;
    ImageTouchController touchController;
    ImageGrabber grabber;
    /**
     * Set by setFocused. It decides whether a finished low-resolution load goes on to fetch the
     * full image.
     */
    boolean focused = false;
    /**
     * Becomes true once a low-resolution bitmap has been shown. setFocused and switchToLowRes
     * depend on it.
     */
    boolean lowResShown = false;

    // fit-to-screen placement of the shown bitmap, and the current one (zoomed or dragged)
    final Matrix baseMatrix = new Matrix();
    /**
     * The same object is given to the touch controller, so both sides work on one matrix.
     */
    final Matrix imageMatrix = new Matrix();
    /**
     * Created with the fragment, so runnables posted from the grabber's listener run on the thread
     * that built the fragment.
     */
    final Handler handler = new Handler();

    public ImageViewFragment() {
    }

    /**
     * Returns false when the MediaManager has no full item at that position. With a null item,
     * loading and the image/video checks become no-ops.
     */
    public boolean initialize(MediaManager mm, int position) {
        this.mediaManager = mm;
        this.position = position;
        item = mm.getFullMediaItem(position);
        return item != null;
    }

    public void setViewPager(EyeFiViewPager pager) {
        this.pager = pager;
    }

    public MediaItem getMediaItem() {
        return item;
    }

    public boolean isVideo() {
        // Only the low 15 bits of mtype are compared. For example, 0x8001 masks to 1 (image), and
        // 0x0002 gives 2 (video).
        return item != null && (item.mtype & 0x7fff) == 2;
    }

    public boolean isImage() {
        return item != null && (item.mtype & 0x7fff) == 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.viewimage2, container, false);
        imageView = (SlideImageView) root.findViewById(R.id.vimage);

        touchController = new ImageTouchController(this, getActivity());
        touchController.setImageView(imageView);
        touchController.setMatrix(imageMatrix);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return touchController.onTouchEvent(event);
            }
        });

        // The first load is always low resolution; showImage moves on to the full image later.
        loadImage(false);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The load is cancelled before imageView is cleared. After that, showImage drops any
        // result that still arrives because imageView is null.
        cancelLoad();
        touchController.close();
        imageView = null;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        // Losing focus stops loading and leaves touch mode. Gaining focus fetches the full image
        // only when the low-resolution one is already shown and the item is not a video; otherwise
        // showImage starts that fetch once the low-resolution bitmap arrives.
        if (!focused) {
            cancelLoad();
            if (touchController != null) {
                touchController.clearTouchMode();
            }
        } else if (lowResShown && !isVideo()) {
            loadImage(true);
        }
    }

    public void switchToLowRes() {
        cancelLoad();
        // Puts the saved low-resolution bitmap back and makes its matrix both the base and the
        // current placement, which undoes any zoom or drag.
        if (imageView != null && lowResShown) {
            imageView.switchToLowRes();
            baseMatrix.set(imageView.getLowResMatrix());
            imageMatrix.set(baseMatrix);
        }
    }

    /** Turns the image file by 90 or 270 degrees and records its new orientation. */
    public void rotateImage(float degrees) {
        if (!isImage() || (degrees != 90.0f && degrees != 270.0f)) {
            return;
        }
        // The boolean passed to rotateImage is true only for 270 degrees. The EXIF orientation it
        // returns is converted to degrees for the MediaStore row.
        int orientation = ExifUtils.exifDecodeOrientationToDegrees(ExifUtils.rotateImage(item.path, degrees == 270.0f));

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        // Updates only the MediaStore row whose _ID matches this item.
        getActivity().getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Images.Media._ID + "=" + item.id, null);

        // Drops the loader's and the disk cache's copies of the image, so the reload reads the
        // rotated file.
        ImageLoader.flushImage(item.id, item.providerType);
        new MediaCache(getActivity()).deleteImage(item.id, (char) item.providerType);
        item.orient = (short) orientation;
        // The list's basic item gets the same orientation, so the gallery and this page agree.
        BasicMediaItem basic = mediaManager.getBasicMediaItem(position);
        if (basic != null) {
            basic.orient = item.orient;
        }
        loadImage(false);
    }

    public boolean onDoubleTap(MotionEvent e) {
        return touchController != null && touchController.onDoubleTap(e);
    }

    // ============================================================
    // = Loading
    // ============================================================

    private void loadImage(final boolean hiRes) {
        // Only one grabber runs per page, because any previous one is interrupted first.
        cancelLoad();
        if (item == null || imageView == null) {
            return;
        }
        grabber = new ImageGrabber();
        grabber.setImageInfo(getActivity().getApplicationContext(), imageView, imageView, item, new Matrix());
        // Both loads are sized to the screen dimensions.
        grabber.setTargetSize(EyeFiAndroidUtils.getScreenWidth(getActivity()), EyeFiAndroidUtils.getScreenHeight(getActivity()));
        grabber.setHiRes(hiRes);
        grabber.setGrabberListener(new ImageGrabber.GrabberListener() {
            public void onImageLoaded(final Bitmap bitmap, final Matrix matrix, PointF midPoint) {
                // The listener may run on the grabber's own thread, so the view update is posted
                // to the handler.
                handler.post(new Runnable() {
                    public void run() {
                        showImage(bitmap, matrix, hiRes);
                    }
                });
            }
        });
        grabber.start();
    }

    private void cancelLoad() {
        if (grabber != null) {
            grabber.interrupt();
            grabber = null;
        }
    }

    private void showImage(Bitmap bitmap, Matrix matrix, boolean hiRes) {
        if (imageView == null) {
            return;
        }
        if (bitmap == null) {
            // no thumbnail to show first: go straight to the full image
            if (!hiRes && !isVideo()) {
                loadImage(true);
            }
            return;
        }
        imageView.setImageBitmap(bitmap);
        // The matrix of each newly shown bitmap becomes the fit-to-screen base that zooming and
        // centerInside go back to.
        baseMatrix.set(matrix);
        setImageMatrix(matrix);
        if (!hiRes) {
            // Stores a copy of the matrix, so later changes to the passed-in one don't affect the
            // low-resolution placement.
            imageView.setLowResBitmap(bitmap, new Matrix(matrix));
            lowResShown = true;
            if (focused && !isVideo()) {
                loadImage(true);
            }
        }
    }

    // ============================================================
    // = ImageTouchController.ActionListener
    // ============================================================

    private static float scaleOf(Matrix m) {
        float[] v = new float[9];
        m.getValues(v);
        // The hypotenuse of the scale-X and skew-Y entries gives the scale even when the matrix is
        // rotated. Example: scale 2 rotated 90 degrees has scale-X 0 and skew-Y 2, so the result
        // is 2.
        return (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
    }

    public void setImageMatrix(Matrix m) {
        imageMatrix.set(m);
        if (imageView != null) {
            imageView.setImageMatrix(imageMatrix);
        }
    }

    public void zoomIn(PointF middlePt, Float forceZoomRatio) {
        // Zooming in starts from the base, so the ratio is relative to the fitted size. Zooming
        // out scales the current matrix.
        imageMatrix.set(baseMatrix);
        scaleImage(forceZoomRatio, middlePt, false);
    }

    public void zoomOut(PointF middlePt, Float forceZoomRatio) {
        scaleImage(forceZoomRatio, middlePt, false);
    }

    public void centerInside() {
        setImageMatrix(baseMatrix);
    }

    /**
     * The zoom point is ignored; the image always returns to the base placement.
     */
    public void centerInside(PointF zoomPt) {
        centerInside();
    }

    public boolean allowAction() {
        return imageView != null && imageView.getImageBitmap() != null;
    }

    public void sendMotionEvent(MotionEvent event) {
        pager.onTouchEvent(event);
    }

    /**
     * Moves the caller's saved matrix by the step difference, then shows it. The distance
     * arguments are not used.
     */
    public boolean onDrag(float xDiff, float yDiff, float xDist, float yDist, Matrix savedMatrix) {
        savedMatrix.postTranslate(xDiff, yDiff);
        setImageMatrix(savedMatrix);
        return true;
    }

    /**
     * Scales around the given point, applied after the current transform. allowOverdrag is not
     * used.
     */
    public void scaleImage(float newScale, PointF zoomCenter, boolean allowOverdrag) {
        imageMatrix.postScale(newScale, newScale, zoomCenter.x, zoomCenter.y);
        setImageMatrix(imageMatrix);
    }

    public boolean shouldDrag(float diffX, float diffY, Matrix savedMatrix) {
        // The image keeps the drag when the view reports it can scroll by diffX, or when the
        // motion is mostly vertical. Otherwise the horizontal swipe is left for the pager.
        return imageView.canScroll((int) diffX, 0, 0) || Math.abs(diffY) > Math.abs(diffX);
    }

    public boolean isZoomed(float fudge) {
        // The extra 1% keeps rounding-level differences from counting as zoom. Example: with a
        // base scale of 0.5 and a fudge of 1, the current scale must exceed 0.505.
        return scaleOf(imageMatrix) > scaleOf(baseMatrix) * fudge * 1.01f;
    }

    /**
     * Assumes the host activity is ViewImageActivity; any other host makes the cast throw
     * ClassCastException. setAllowIntercept below makes the same assumption.
     */
    public void toggleControls() {
        ((ViewImageActivity) getActivity()).togglePreviousNextInfoControls();
    }

    public void setAllowIntercept(boolean state) {
        ((ViewImageActivity) getActivity()).setAllowIntercept(state);
    }

    public void beginFakeDrag() {
        pager.beginFakeDrag();
    }

    public boolean isFakeDragging() {
        return pager.isFakeDragging();
    }

    public void fakeDragBy(float offset) {
        pager.fakeDragBy(offset);
    }

    public void endFakeDrag() {
        pager.endFakeDrag();
    }

    public void restoreMatrix(Matrix toRestore) {
        setImageMatrix(toRestore);
    }

    /** Back to the fitted placement when not zoomed, else closes gaps at the view's edges. */
    public void fixPicIfOffscreen(ImageView view) {
        Bitmap bitmap = imageView == null ? null : imageView.getImageBitmap();
        if (bitmap == null) {
            return;
        }
        if (!isZoomed(1.0f)) {
            centerInside();
            return;
        }
        // Maps the bitmap's bounds through the current matrix to find where its edges lie in view
        // coordinates.
        RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(r);
        imageMatrix.postTranslate(offset(r.left, r.right, view.getWidth()), offset(r.top, r.bottom, view.getHeight()));
        setImageMatrix(imageMatrix);
    }

    private static float offset(float start, float end, float size) {
        // A span that fits is centered. Example: size 1000, start 100, end 700 gives (1000 - 600)
        // / 2 - 100 = 100, which moves the image to 200..800. A wider span only closes a gap:
        // start -200, end 900 gives 1000 - 900 = 100, which moves it to -100..1000.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
