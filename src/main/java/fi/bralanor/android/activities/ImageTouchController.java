/*
 * Turns raw touch events on an image view into zoom, drag and tap actions that an ActionListener
 * carries out. onTouchEvent() first offers each event to a GestureDetector. Its handler maps a
 * single tap to toggling controls, a double tap to zooming in or recentring, and scrolls to drags
 * of a zoomed image. Events the detector does not take drive a small state machine in touchMode
 * that handles pinch zoom. Both paths share matrix, savedMatrix and dragStart: the start of a
 * gesture snapshots the matrix, and each move reapplies from that snapshot. After a gesture ends,
 * a runnable posted with a delay on the creating thread's Handler asks the listener to realign an
 * off-screen picture; close() removes it.
 */
package fi.bralanor.android.activities;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

import fi.bralanor.android.EyeFiAndroid;

/**
 * Handles touch events (zoom, drag, double tap) for an image view.
 */
public class ImageTouchController {
	public static final String TAG = "ImageTouchController";

	ActionListener listener;
	private GestureDetector gestureDetector;
	/**
	 * setMatrix() replaces this reference without copying, unlike setOrigMatrix() and
	 * setSavedMatrix(), which copy values into their own instances.
	 */
	Matrix matrix = new Matrix();
	Matrix origMatrix = new Matrix();
	/**
	 * Snapshot of matrix taken at ACTION_DOWN and at the start of a pinch; every drag or zoom move
	 * restarts from it, so the steps do not accumulate.
	 */
	Matrix savedMatrix = new Matrix();
	ImageView imageView;

	private ImageTouchController() {
	}

	public ImageTouchController(ActionListener listener, Activity activity) {
		this.listener = listener;
		gestureDetector = new GestureDetector(activity, new GestureHandler());
	}

	public void close() {
		// Drops any pending realign so it cannot run after the owner is finished with this
		// controller.
		handler.removeCallbacks(alignRunnable);
	}

	public Matrix getOrigMatrix() {
		return origMatrix;
	}
	public void setOrigMatrix(Matrix origMatrix) {
		this.origMatrix.set(origMatrix);
	}
	public void setSavedMatrix(Matrix savedMatrix) {
		this.savedMatrix.set(savedMatrix);
	}

	/** Return the distance between two pointers */
	private static float pointerSpacing(MotionEvent event) {
		// With fewer than two pointers the spacing is 0, which stays under any positive
		// zoomThreshold, so such events neither start nor scale a zoom.
		if (event.getPointerCount() < 2) {
			return 0;
		} 

		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		// Euclidean distance, e.g. pointers at (0,0) and (30,40) give 50.
		return (float)Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Touch modes
	 */
	int touchMode = 0;

	// Actions
	public static final int TOUCHMODE_NONE = 0;
	public static final int TOUCHMODE_ZOOM = 1;
	public static final int TOUCHMODE_DRAG_START = 2;
	public static final int TOUCHMODE_DRAG = 3;
	public static final int TOUCHMODE_SCROLL = 4;


	public static final float VIEW_IMAGE_ZOOM_IN_DEFAULT = 2.0f;
	public static final float VIEW_IMAGE_ZOOM_OUT_DEFAULT = 0.5f;

	public MotionEvent _actionDown;
	public MotionEvent _actionUp;
	public PointF _saveZoomPt;

	public static final int MAJOR_MOVE = 40;

	// minimum pointer spacing (in pixels) before a pinch is treated as zoom
	private static final float zoomThreshold = EyeFiAndroid.convertDipsToPixels(10);
	final Handler handler = new Handler();

	PointF dragStart = new PointF();
	PointF zoomCenter = new PointF();
	int moveCount = 0;
	/**
	 * Pointer spacing at the start of a pinch. Each move scales by the current spacing divided by
	 * this, e.g. fingers going from 200 to 300 pixels apart give a scale of 1.5.
	 */
	float zoomBaseDistance = 1f;
	private float zoomStartDistance = 0f;
	public static final int DRAG_MINIMUM = 5;	// minimum distance required in drag before altering matrix
	
	public static interface ActionListener {
		public void setImageMatrix(Matrix m);
		public void zoomIn(PointF middlePt, Float forceZoomRatio);
		public void zoomOut(PointF middlePt, Float forceZoomRatio);
		public void centerInside();
		public boolean allowAction();
		public void sendMotionEvent(MotionEvent event);
		public boolean onDrag(float xDiff, float yDiff, float xDist, float yDist, Matrix savedMatrix);
		public void scaleImage(float newScale, PointF zoomCenter, boolean allowOverdrag);
		public boolean shouldDrag(float diffX, float diffY, Matrix savedMatrix);
		public boolean isZoomed(float fudge);
		public void toggleControls();
		public void setAllowIntercept(boolean state);
		public void beginFakeDrag();
		public boolean isFakeDragging();
		public void fakeDragBy(float offset);
		public void endFakeDrag();
		public void restoreMatrix(Matrix toRestore);
		public void fixPicIfOffscreen(ImageView imageView);
		public void centerInside(PointF zoomPt);
	}

	/**
	 * Posted with a delay when a gesture ends and removed whenever a new one starts, so
	 * realignment waits until touching stops.
	 */
	private final Runnable alignRunnable = new Runnable() {
		public final void run() {
			listener.fixPicIfOffscreen(imageView);
		}
	};

	final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
		@Override
		public final boolean onSingleTapConfirmed(MotionEvent e) {
			listener.toggleControls();
			return false;
		}

		@Override
		public final boolean onDoubleTap(MotionEvent e) {
			return ImageTouchController.this.onDoubleTap(e);
		}

		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2, final float xDistance, final float yDistance) {
			String.format("onScroll: xDist=%2.1f, yDist=%2.1f ", xDistance, yDistance);

			StringBuilder logStr = new StringBuilder();
			logStr.append("zoomed").append("=").append(listener.isZoomed(1.0f)).append(" ");
			logStr.append("touchmode").append("=");
			switch(touchMode) {
				case TOUCHMODE_DRAG: logStr.append("drag"); break;
				case TOUCHMODE_DRAG_START: logStr.append("drag_start"); break;
				case TOUCHMODE_NONE: logStr.append("none"); break;
				case TOUCHMODE_SCROLL: logStr.append("scroll"); break;
				case TOUCHMODE_ZOOM: logStr.append("zoom"); break;
				default: logStr.append("unknown:").append(touchMode); break;
			}
			logStr.append(" dist: ").append(FloatMath.sqrt((e2.getX(0) - dragStart.x) * (e2.getX(0) - dragStart.x) + (e2.getY(0) - dragStart.y) * (e2.getY(0) - dragStart.y)));
			logStr.append(" dist events: ");
			logStr.append(FloatMath.sqrt((e1.getX(0) - e2.getX(0)) * (e1.getX(0) - e2.getX(0)) + (e1.getY(0) - e2.getY(0)) * (e1.getY(0) - e2.getY(0))));
			logStr.toString();

			// if scroll is big enough, decide between drag and scroll
			if( touchMode == TOUCHMODE_DRAG_START &&
			    FloatMath.sqrt((e2.getX(0) - dragStart.x) * (e2.getX(0) - dragStart.x) + (e2.getY(0) - dragStart.y) * (e2.getY(0) - dragStart.y)) > DRAG_MINIMUM ) {
				// Reached once the finger is more than DRAG_MINIMUM pixels from dragStart; a move
				// of (3,4) is exactly 5 and does not qualify. The listener then chooses between
				// dragging the image and scrolling, and the choice holds until touchMode is reset.
				if( !listener.shouldDrag(e2.getX() - dragStart.x, e2.getY() - dragStart.y, matrix)) {
					touchMode = TOUCHMODE_SCROLL;
					zoomStartDistance = 0f;
					return(false);	// we're not handling the event, so onTouch or the overlay can
				}

				touchMode = TOUCHMODE_DRAG;
			}

			// no support to drag/scroll without being zoomed in
			if(touchMode == TOUCHMODE_SCROLL) {
			} else if(touchMode == TOUCHMODE_DRAG &&
					listener.isZoomed(1.0f) && listener.allowAction()) {
				// Each drag step restores savedMatrix and passes the total offset from dragStart
				// plus the step distances, so the listener rebuilds the position from the start of
				// the gesture. The pending realign stays cancelled while the drag goes on.
				moveCount++;

				handler.removeCallbacks(alignRunnable);
				matrix.set(savedMatrix);
				return(listener.onDrag(e2.getX() - dragStart.x, e2.getY() - dragStart.y, xDistance, yDistance, matrix));
			}

			return(false);
		}

		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return(false);
		}

		@Override
		public final void onLongPress(MotionEvent e) {
		}
	}

	public boolean onDoubleTap(MotionEvent e) {
		boolean stopEvent = false;
		// Ignored during an active drag or when the listener disallows actions. When not zoomed,
		// it zooms in by the default factor around the tap and stores that point. When zoomed, it
		// recentres on the point stored by the last zoom-in, which is null if no zoom-in came
		// through here.
		if((touchMode != TOUCHMODE_DRAG) && listener.allowAction()) {
			if(!listener.isZoomed(1.0f)) { //saving current detailed point for zoom in
				_saveZoomPt = new PointF(e.getX(), e.getY());
				FlurryAgent.logEvent("zoomIn");
				listener.zoomIn(_saveZoomPt, VIEW_IMAGE_ZOOM_IN_DEFAULT);
				stopEvent = true;
			} else {
				listener.centerInside(_saveZoomPt);
				touchMode = TOUCHMODE_NONE;
			}
		}
		return(stopEvent);
	}

	public void alignPic(int aliginDelay) {
		// Removing before posting keeps at most one realign pending, and a repeated call restarts
		// the delay.
		handler.removeCallbacks(alignRunnable);
		handler.postDelayed(alignRunnable, aliginDelay);
	}

	public void cancelAlignPic() {
		handler.removeCallbacks(alignRunnable);
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = true;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			_actionDown = event;
			break;
		case MotionEvent.ACTION_UP:
			_actionUp = event;
			break;
		}

		// let the gesture detector handle the event first
		boolean gestureDetected = gestureDetector.onTouchEvent(event);
		// Events the detector consumed skip the state machine. Otherwise, when the listener
		// disallows actions, the event is reported unconsumed so an underlying view can take it.
		if(!gestureDetected) {
			if(!listener.allowAction()) {
				consumed = false;
			} else {

				switch (event.getAction() & MotionEvent.ACTION_MASK){
				case MotionEvent.ACTION_DOWN:
					handler.removeCallbacks(alignRunnable);
					zoomStartDistance = 0f;
					savedMatrix.set(matrix);
					dragStart.set(event.getX(), event.getY());
					// A drag can only begin when the image is zoomed; otherwise touchMode keeps
					// its current value.
					if(listener.isZoomed(1f)) {
						touchMode = TOUCHMODE_DRAG_START;
					}
					break;
				case MotionEvent.ACTION_UP:
					{
						handler.removeCallbacks(alignRunnable);
						// Realigns 350 ms after lift-off; a new touch before then cancels it.
						handler.postDelayed(alignRunnable, 350);
						// if they weren't doing anything, probably a mis-touch, pass on to underlying view
						if(touchMode == TOUCHMODE_NONE) {
							consumed = false;
						} else {
							// Only a touch that put the controller into a mode re-enables
							// intercepting and resets the mode.
							listener.setAllowIntercept(true);
							touchMode = TOUCHMODE_NONE;
						}

						moveCount = 0;
						if(listener.isFakeDragging()) {
							listener.endFakeDrag();
						}
						_actionDown = null;
						_actionUp = event;
						break;
					}
				case MotionEvent.ACTION_MOVE: // move
					{
						float dist = pointerSpacing(event);
						// Only pinch zoom is handled here; drags arrive through onScroll, so other
						// moves are left unconsumed.
						if(touchMode == TOUCHMODE_ZOOM) {
							_actionDown = null;
							// Spacing at or under zoomThreshold is ignored, which also covers
							// moves reported with fewer than two pointers.
							if(dist > zoomThreshold) {
								matrix.set(savedMatrix);
								final float scale;
								scale = dist / zoomBaseDistance;
								listener.scaleImage(scale, zoomCenter, false);
							}							
						} else {
							consumed = false;
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					zoomBaseDistance = pointerSpacing(event);
					handler.removeCallbacks(alignRunnable);
					// A second finger starts a zoom only when the fingers are farther apart than
					// zoomThreshold. The centre is their midpoint, e.g. (100,200) and (300,400)
					// give (200,300).
					if(zoomBaseDistance > zoomThreshold){
						savedMatrix.set(matrix);
						PointF zoomCenter = this.zoomCenter;
						if (event.getPointerCount() < 2) {
							// Falls back to the first pointer when the event reports fewer than
							// two.
							zoomCenter.set(event.getX(0), event.getY(0));
						} else {
							zoomCenter.set((event.getX(0) + event.getX(1))/2, (event.getY(0) + event.getY(1))/2);
						}
						touchMode = TOUCHMODE_ZOOM;
						moveCount = 0;
					}
					_actionDown = null;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// Lifting any finger ends the zoom. With touchMode back at none, onScroll
					// ignores the remaining finger until a new down.
					moveCount = 0;
					handler.removeCallbacks(alignRunnable);
					handler.postDelayed(alignRunnable, 350);
					touchMode = TOUCHMODE_NONE;
					listener.setAllowIntercept(true);
					_actionDown = null;
					consumed = false;
					break;
				}
			}
		} else {
			// handled by gesture detector
			consumed = true;
		}

		return(consumed);
	}

	public void setMatrix(Matrix mtx) {
		this.matrix = mtx;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public void clearTouchMode() {
		this.touchMode = TOUCHMODE_NONE;		
	}
}
