/*
 * Runs a camera preview on a SurfaceView and scans each preview frame for QR codes, handing
 * extracted codes to a QRCodeCallback. initialize must come first: it stores the camera index,
 * rotation and callback and registers CameraPreview on the surface holder, whose callbacks track
 * surfaceReady and restart the preview when the surface changes. startPreview opens the camera
 * lazily, sizes the preview, attaches FramePreviewer and starts autofocus. AutoFocusListener and
 * autoFocusRunnable then refocus every 500 ms while previewing. FramePreviewer decodes frames with
 * the shared QRCodeMultiReader and posts an accepted code through updateRunnable, while
 * stopPreview and release detach everything and free the camera.
 */
package fi.bralanor.android.utils;

import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import fi.bralanor.android.EyeFiAndroid;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraManager {
	public static final String TAG = "CameraManager";
	/**
	 * Volatile because autoFocusRunnable reads it outside the synchronized methods that assign it.
	 */
	volatile Camera camera;
	CameraPreview preview;
	AutoFocusListener autoFocusListener;
	private boolean previewing = false;
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	FramePreviewer framePreviewer;
	/**
	 * Set by setBestPreviewFit and read by FramePreviewer to size each frame; null until a preview
	 * has been set up.
	 */
	private Camera.Size previewSize;
	private boolean surfaceReady = false;
	private boolean surfaceWaiting = false;
	
	private int cameraId;
	/**
	 * These equal the CameraInfo facing values, so they can be passed to findCamera.
	 */
	public static final int CAM_BACK = 0;
	public static final int CAM_FRONT = 1;
	
	private int displayRotation = 0;
	
	private QRCodeCallback codeCallback;

	public void initialize(int camera, SurfaceView view, int displayRotation, QRCodeCallback cb){
		previewing = false;
		this.displayRotation = displayRotation;
		codeCallback = cb;
		this.cameraId = camera;
		Log.i(TAG, "rotation="+displayRotation);
		preview = new CameraPreview();
		framePreviewer = new FramePreviewer();
		surfaceView = view;
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(preview);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	/**
	 * Returns the index of the first camera whose facing equals preferredCam, or -1 when none
	 * does.
	 */
	public int findCamera(int preferredCam){
		Camera.CameraInfo camInfo = new Camera.CameraInfo();
		int numCams = Camera.getNumberOfCameras();
		for (int i=0; i<numCams; i++){
			Camera.getCameraInfo(i, camInfo);
			Log.i(TAG, "camera info facing="+camInfo.facing);
			if (camInfo.facing == preferredCam){
				return i;
			}
		}
		return -1;
	}
	
	public final static boolean macroFocusAvailable(Camera.Parameters cp){
		List<String> modes = cp.getSupportedFocusModes() ;
		for (String s : modes){
			if (s.equals("macro")){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Keeps the first supported size within width x height and replaces it only by one strictly
	 * larger in both dimensions, e.g. after 640x480 an 800x480 size is skipped because the heights
	 * tie. If nothing fits, the last listed size is used; false only for an empty list or rejected
	 * parameters.
	 */
	protected boolean setBestPreviewFit(int height, int width) {
		Camera.Parameters cp = camera.getParameters();
		List<Camera.Size> sizes = cp.getSupportedPreviewSizes();
		previewSize = null;
		Log.i(TAG, "Fit to " + height + " x " +width);
		for (Camera.Size size : sizes ) {
			String s = "Preview size: " + size.width + " x " + size.height;
			if (size.width <= width && size.height <= height) {
				if (previewSize == null)
					previewSize = size;
				else {
					if (previewSize.width < size.width && previewSize.height < size.height)
						previewSize = size;
				}
			}
		}
		
		if (previewSize == null) {
			if (sizes.size() > 0) {
				previewSize = sizes.get(sizes.size() - 1);
			}
			else
				return false;
		}
		
		Log.i(TAG, "Using preview size: " + previewSize.width + " x " + previewSize.height);
		cp.setPreviewSize(previewSize.width, previewSize.height);

		if (macroFocusAvailable(cp)){
			cp.setFocusMode("macro");
		}
		else
			cp.setFocusMode("auto");	
		
		int orientation = EyeFiAndroid.mContext.getResources().getConfiguration().orientation;

		try {
			camera.setParameters(cp);
		}
		catch (Throwable t){
			Log.e(TAG, "Unable to set camera parameters: " + t.getMessage());
			return false;
		}
		return true;
	}
	
	public synchronized boolean startPreview(){
		if (previewing){
			Log.i(TAG, "already previewing");
			return false;
		}
		
		// A created surface is required; once it exists, CameraPreview.surfaceChanged calls this
		// again.
		if (!surfaceReady) {
			Log.i(TAG, "Surface not ready");
			surfaceWaiting = true;
			return false;
		}
		
		if (camera == null){
			try {
				// Camera.open throws RuntimeException when the camera is held elsewhere; the
				// display rotation is applied only on a fresh open.
				camera = Camera.open(cameraId);
			}
			catch (RuntimeException x){
				Log.e(TAG, "Camera already in use, aborting");
				camera = null;
				return false;
			}
			if (camera == null)
				return false;
			camera.setDisplayOrientation(displayRotation);
		}
		
		// Also fixes previewSize, which FramePreviewer needs before the first frame arrives.
		setBestPreviewFit(800, 800);	
		
		try {
			camera.setPreviewDisplay(this.surfaceHolder);
			camera.setPreviewCallback(framePreviewer);
			camera.startPreview();
			autoFocusListener = new AutoFocusListener();
			camera.autoFocus(autoFocusListener);
		}
		catch (IOException x){
			Log.e(TAG, "Unable to start camera preview");
			x.printStackTrace();
			// The camera is released on IOException so the next startPreview opens it again.
			camera.release();
			camera = null;
			return false;
		}

		previewing = true;
		return true;
	}
	
	public synchronized boolean stopPreview(){
		boolean stopped = false;
		if (previewing) {
			if (camera != null) {
				// Focus and frame callbacks are detached before the camera is stopped and
				// released; the next startPreview reopens it.
				camera.cancelAutoFocus();
				camera.setPreviewCallback(null);
				camera.stopPreview();
				stopped = true;
				previewing = false;
				
				if (camera != null) {
					camera.release();
					camera = null;
				}
			}
		}
		
		return stopped;
	}
	
	public boolean isPreviewing() {
		return previewing;
	}
	
	public void release(){
		if (surfaceHolder != null)
			surfaceHolder.removeCallback(preview);
		stopPreview();
		// Drops any pending refocus so autoFocusRunnable does not run after release.
		focusHandler.removeCallbacks(autoFocusRunnable);
	}
	
	public void setRotation(int rotation) {
		displayRotation = rotation;
	}
	
	/* INNER CLASSES */
	public class CameraPreview implements SurfaceHolder.Callback {
		  @Override
		  public void surfaceChanged(SurfaceHolder holder,
		      int name, int v, int h) {
		    Log.i(TAG, "surfaceChanged: " + name + ", " + v + ", " + h);
		    // Restarts only after surfaceCreated; stopPreview releases the camera, so startPreview
		    // reopens it with the current rotation.
		    if (surfaceReady) {
		    	stopPreview();
		    	startPreview();
		    }
		  }

		  @Override
		  public void surfaceCreated(SurfaceHolder holder) {
			  surfaceReady = true;
			  surfaceWaiting = false;
		  }

		  @Override
		  public void surfaceDestroyed(SurfaceHolder holder) {
		    surfaceReady = false;
		  }
	}
	
	public class FramePreviewer implements Camera.PreviewCallback {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			BinaryBitmap bitmap;
			
			try {
				// Reads the frame as luminance at previewSize; the first width x height bytes of
				// the default NV21 preview format are the luminance plane.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
			    bitmap = new BinaryBitmap(new HybridBinarizer(source));
			}
			catch (Exception e){
				Log.e(TAG, "preview source exception");
				return;
			}
			catch (Throwable el){
				Log.e(TAG, "preview source failure");
				return;
			}
			
			String text = null;
			try {			    
			    Result result;
			    Map<DecodeHintType, Object> hintMap = new HashMap<DecodeHintType, Object>();
			    hintMap.put(DecodeHintType.TRY_HARDER, true);
			    result = reader.decode(bitmap, hintMap);
			    
			    text = result.getText();
			    if (text != null){
				    Log.i(TAG, "qr code string: " + text);
				    int idx = text.indexOf("code=");
				    // "code=" must follow at least one character and the rest must exceed nine
				    // characters, e.g. "x?code=ABCDEFGHIJ" gives idx 2, start 7, and an accepted
				    // ten-character code.
				    if (idx > 0) {
				    	idx += 5;
				    	String potential = text.substring(idx);
				    	if (potential != null && potential.length() > 9) {
				    		code = potential;
				    		// Removing before posting leaves one pending update, so a burst of
				    		// frames delivers only the latest code.
				    		mHandler.removeCallbacks(updateRunnable);
				    		mHandler.postDelayed(updateRunnable, 1);
				    	}
				    }
			    }
			    else
			    	return ;
			}
			catch (ChecksumException cx){
				Log.e(TAG, "decode checksum exception");
			}
			catch (NotFoundException ne){
				// A frame without a code is the common case and returns quietly; the finally block
				// still resets the reader.
				return ;
			}
			catch (ReaderException re){
			    re.printStackTrace();
			}
			catch (Exception ex){
			    ex.printStackTrace();
			}
			catch (Throwable el){
				Log.e(TAG, "frame decode error");
			}
			finally {
				// The reader is shared across frames, so it is reset after every decode attempt.
				reader.reset();
			}
		}
	}
						
	private final class AutoFocusListener implements Camera.AutoFocusCallback {
		@Override
		public final void onAutoFocus(boolean success, Camera camera) {
			// Each focus result schedules the next autoFocus 500 ms later while previewing;
			// removing first keeps at most one pending.
			if (isPreviewing()) {
				focusHandler.removeCallbacks(autoFocusRunnable);
				focusHandler.postDelayed(autoFocusRunnable, 500);
			}
		}
	}
	
	public static abstract class QRCodeCallback {
		public abstract void updateCode(String code);
	}
	
	/* INNER RUNNABLES */
	QRCodeMultiReader reader = new QRCodeMultiReader();
	
	private String code;
	/**
	 * new Handler() binds to the Looper of the thread that constructs the CameraManager, so
	 * updateRunnable and autoFocusRunnable run on that thread.
	 */
	private Handler mHandler = new Handler();
	private Handler focusHandler = new Handler();
	
	private Runnable autoFocusRunnable  = new Runnable() {
		@Override
		public final void run() {
			if (camera != null && autoFocusListener != null)
				try {
					camera.autoFocus(autoFocusListener);
				}
				catch (Throwable t){
					Log.e(TAG, "Autofocus exception");
				}
		}
	};
	
	private Runnable updateRunnable = new Runnable() {
		@Override
		public final void run() {
			// codeCallback comes from initialize; code holds the most recently accepted text when
			// this runs.
			codeCallback.updateCode(code);
		}
	};
}
