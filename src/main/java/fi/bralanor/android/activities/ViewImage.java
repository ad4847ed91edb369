package fi.bralanor.android.activities;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.flurry.android.FlurryAgent;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.EyeFiUploadEventProcessor;
import fi.bralanor.android.IUploadEventCallbacks;
import fi.bralanor.android.R;
import fi.bralanor.android.RxUploadInfo;
import fi.bralanor.android.components.AnimImageView;
import fi.bralanor.android.components.ExifInfoList;
import fi.bralanor.android.components.SlideImageView;
import fi.bralanor.android.dao.IServerUploadDao;
import fi.bralanor.android.dao.TrackingInfo;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.domain.BasicMediaItem;
import fi.bralanor.android.domain.MediaCache;
import fi.bralanor.android.domain.MediaItem;
import fi.bralanor.android.domain.ServerUpload;
import fi.bralanor.android.media.BitmapGenerator;
import fi.bralanor.android.media.IBitmapGenerator;
import fi.bralanor.android.media.ImageLoader;
import fi.bralanor.android.media.MediaManager;
import fi.bralanor.android.utils.ExifUtils;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.GeoTag;
import fi.bralanor.android.utils.ImageUtils;
import fi.bralanor.android.utils.MimeType;
import fi.bralanor.commons.utils.ExifInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ViewImage extends BaseMediaViewActivity implements
		Animation.AnimationListener, IUploadEventCallbacks {
	public static final int TOUCHMODE_NONE = 0;
	public static final int TOUCHMODE_ZOOM = 1;
	public static final int TOUCHMODE_DRAG = 2;
	public static final float VIEW_IMAGE_ZOOM_IN_DEFAULT = 2.5f;
	public static final float VIEW_IMAGE_ZOOM_OUT_DEFAULT = 0.5f;
	private static final String TAG = "ViewImage";
	private static final float minZoomDistance = EyeFiAndroid
			.convertDipsToPixels(10);

	SimpleDateFormat fullDateFormat = new SimpleDateFormat(
			"MMM d, yyyy '@' h:mm:ss a z");
	SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM d '@' h:mm a");
	private final float defaultScale = 1.0f;
	private volatile boolean infoViewState = false;
	private SoftReference<Bitmap> currentBitmap = new SoftReference<Bitmap>(null);
	private String currentPath;
	protected long imageTakenDate;
	private ViewFlipper viewFlipper;
	private ViewGroup rootLayout;
	private boolean isImage = false;
	private boolean imageOverflows = false;
	private boolean bitmapScaled = false;
	private boolean isLastImage = true;
	private TextView navTitle;
	private int currentPosition;
	private int totalCount;
	private int pendingNavDirection;
	private MediaManager mediaManager;

	/** The animIn from left. */
	private AnimationSet inFromLeftAnimation;

	/** The anim out to right. */
	private AnimationSet outToRightAnimation;

	/** The animIn from right. */
	private AnimationSet inFromRightAnimation;

	/** The anim out to left. */
	private AnimationSet outToLeftAnimation;

	private View firstSlide;
	private View secondSlide;

	private SoftReference<Bitmap> firstSlideBitmap;
	private SoftReference<Bitmap> secondSlideBitmap;
	private GestureDetector gestureDetector;

	protected MediaItem mediaItem;

	private EyeFiUploadEventProcessor viewerEventProcessor;

	private PointF animPivot;
	private AnimImageView animatingView;

	private final Runnable hideControlsRunnable = new Runnable() {
		@Override
		public final void run() {
			// Title bar should be hidden
			setInfoViewAnimated(false);
		}
	};

	final Handler controlsHandler = new Handler();

	public boolean zoomedIn = false;

	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			resetHideTimer();

			switch (v.getId()) {
			case R.id.playme:
				MediaItem item = mediaManager.getFullMediaItem();
				if (item == null) {
					Toast.makeText(ViewImage.this,
							getString(R.string.videoFileError),
							Toast.LENGTH_SHORT).show();
				} else {
					String ext = EyeFiMediaInfo.getExtension(item.path);

					String mimeType = EyeFiMediaInfo.getVideoMimetype(ext);
					Log.i(TAG, "Video file path=" + item.path);
					if (mimeType.indexOf("video") == -1) {
						Toast.makeText(ViewImage.this,
								getString(R.string.notAVideoFile),
								Toast.LENGTH_SHORT).show();
					} else if (item.path != null) {
						Uri uri = Uri.fromFile(new File(item.path));

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, mimeType);
						try {
							startActivity(intent);
							FlurryAgent.logEvent("playMovie");
						} catch (ActivityNotFoundException anf) {
							Toast.makeText(
									ViewImage.this,
									getApplicationContext().getString(
											R.string.playerNotFound),
									Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(ViewImage.this,
								getString(R.string.missingPath),
								Toast.LENGTH_SHORT).show();
					}
				}
				break;

			default:
				break;
			}
		}
	};

	private final View.OnLongClickListener infoLongClickListener = new View.OnLongClickListener() {

		@Override
		public final boolean onLongClick(View v) {
			boolean handled = true;
			switch (v.getId()) {
			case R.id.info:
				FlurryAgent.logEvent("btn_exifinfo");
				showExifInfo(v);
				break;
			default:
				handled = false;
				break;
			}
			return handled;
		}
	};

	protected void showExifInfo(View v) {
		ExifInfo exifInfo = null;
		MediaItem item = mediaManager.getFullMediaItem();
		if (item != null && item.providerType == 1
				&& (item.mtype & ~0x7fff) <= 0
				&& (item.mtype & 4) <= 0) {
			String ext = EyeFiMediaInfo.getExtension(item.path);
			int mType = EyeFiMediaInfo.getMediaType(ext);
			if (mType == 1) {
				exifInfo = ExifUtils.getExifInfo(item.path);
			}
		} else {
			if (item != null && item.path != null) {
				File file = new File(item.path);
				exifInfo = new ExifInfo();
				exifInfo.setMediaName(file.getName());
				exifInfo.setDate(file.lastModified());
				exifInfo.setSize(file.length());
			}
		}

		if (exifInfo != null) {
			ExifInfoList list = new ExifInfoList(v);
			list.setAnimStyle(3);
			list.setExifInfo(exifInfo);
			list.enableArrow(false);
			list.show();
		}
	}

	@Override
	protected void processMoreListSelection(CharSequence s, View v,
			int position, long id) {
		final String text = (String) s;
		if (text.equals(getString(R.string.rotateRight))) {
			FlurryAgent.logEvent("menu_rotateRight");
			rotateCurrentImage(90.0f);
		} else if (text.equals(getString(R.string.rotateLeft))) {
			FlurryAgent.logEvent("menu_rotateLeft");
			rotateCurrentImage(270.0f);
		} else if (text.equals(getString(R.string.slideShow)) == false)
			super.processMoreListSelection(s, v, position, id);
	}

	@Override
	protected ArrayAdapter<CharSequence> getMenuArray() {
		return ArrayAdapter
		.createFromResource(this, R.array.viewMoreList,R.layout.more_item);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		long id = item.getItemId();
		controlsHandler.removeCallbacks(hideControlsRunnable);

		if (R.id.action_menu_rotate_right == id) {
			FlurryAgent.logEvent("menu_rotateRight");
			rotateCurrentImage(90.0f);
		} else if (R.id.action_menu_rotate_left == id) {
			FlurryAgent.logEvent("menu_rotateLeft");
			rotateCurrentImage(270.0f);
		} else if (R.id.action_menu_help == id) {
			EyeFiAndroidUtils.goHelp(this);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private ShareActionProvider shareActionProvider;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.action_detail_menu, menu);

		MenuItem shareItem = menu.findItem(R.id.action_menu_share);
		if (shareItem != null) {
			if (shareActionProvider == null) {
				shareActionProvider = new ShareActionProvider(this);

				shareItem.setActionProvider(shareActionProvider);

				shareActionProvider
				.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
					@Override
					public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
						return false;
					}
				});

			}
			Intent sIntent = createShareIntent();
			if (sIntent != null) {
				shareActionProvider.setShareIntent(sIntent);
			} else {
				Log.e(TAG, "Error creating intent");
			}

		} else {
			shareActionProvider = null;
		}

		MenuItem detailMenu = menu.findItem(R.id.action_menu_details);
		if (detailMenu != null) {
			detailMenu.setActionProvider(new DetailsActionProvider(this));
		}    	

		return true;
	}

	public Intent createShareIntent() {
		Intent intent = null;
		MediaItem media = mediaManager.getFullMediaItem();
		if (media != null) {
			ArrayList<Long> arrayIds = new ArrayList<Long>();
			arrayIds.add(media.id);
			intent = EyeFiAndroidUtils.getShareIntent(arrayIds, media.path);
		} else {
			Log.e(TAG, "Unable to get media item");
		}
		return (intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.action_menu_rotate_left).setVisible(isImage);
		menu.findItem(R.id.action_menu_rotate_right).setVisible(isImage);
		resetHideTimer();
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		boolean res = false;
		View dv = findViewById(R.id.infoView);
		if (dv.isShown() == false) {
			setInfoViewAnimated(true);
			res = true;
		} else {
			res = super.onTrackballEvent(event);
		}
		return (res);
	}

	private final void resetImageMatrix(ImageView iv) {
		imageMatrix = new Matrix();
		imageMatrix.setTranslate(1f, 1f);
		iv.setImageMatrix(imageMatrix);
	}

	private final View setShareOnlineEnabled(boolean previous) {

		View dv;
		zoomedIn = false;
		imageOverflows = false;
		ImageView iv;
		if (viewFlipper.getCurrentView() == firstSlide)
			dv = secondSlide;
		else
			dv = firstSlide;

		if (previous) {
			viewFlipper.setInAnimation(inFromLeftAnimation);
			viewFlipper.setOutAnimation(outToRightAnimation);
			viewFlipper.showPrevious();
		} else {
			viewFlipper.setInAnimation(inFromRightAnimation);
			viewFlipper.setOutAnimation(outToLeftAnimation);
			viewFlipper.showNext();
		}

		iv = (ImageView) dv.findViewById(R.id.vimage);
		resetImageMatrix(iv);
		scrollCount = 0;
		iv.clearAnimation();
		return (dv);
	}

	private final synchronized void showNextImage() {
		fixPicHandler.removeCallbacks(fixPicRunnable);
		mediaManager.moveToPosition(currentPosition);

		if (mediaManager.isLast() || mediaManager.isAfterLast()) {
			mediaManager.moveToFirst();
		} else {
			if (mediaManager.moveToNext() == false) {
				Log.e(TAG, "Invalid next position");
			}
		}
		MediaItem item = mediaManager.getFullMediaItem();
		if (item != null) {
			currentPosition = item.position;
			if (mediaManager.isLast()) {
				isLastImage = true;
			} else {
				isLastImage = false;
			}

			mediaManager.dumpMediaItem(item);
			View dv = setShareOnlineEnabled(false);
			setupView(dv, item);
		} else {
			Log.e(TAG, "Can't find media: curPos " + mediaManager.getPosition());
		}
	}

	private final synchronized void showPreviousImage() {
		fixPicHandler.removeCallbacks(fixPicRunnable);
		mediaManager.moveToPosition(currentPosition);
		if (mediaManager.isFirst() || mediaManager.isBeforeFirst()) {
			mediaManager.moveToLast();
		} else {
			if (mediaManager.moveToPrevious() == false) {
				Log.e(TAG, "Invalid previous position");
			}
		}
		if (mediaManager.isLast()) {
			isLastImage = true;
		} else {
			isLastImage = false;
		}
		MediaItem item = mediaManager.getFullMediaItem();
		if (item != null) {
			currentPosition = item.position;
			mediaManager.dumpMediaItem(item);
			View dv = setShareOnlineEnabled(true);
			setupView(dv, item);
		} else {
			Log.e(TAG, "Can't find media: curPos " + mediaManager.getPosition());
		}
	}

	IServerUploadDao uploadDao;

	protected void addImageInfo(View v, MediaItem item) {
		TextView tView = (TextView) findViewById(R.id.imageTitle);
		TextView infoView = (TextView) findViewById(R.id.imageDateTaken);
		TextView destinationView = (TextView) findViewById(R.id.imageDestination);
		ImageButton geoButton = (ImageButton) findViewById(R.id.imageGeo);
		ViewGroup geoIcon = (ViewGroup) findViewById(R.id.imageGeoIcon);
		File f = new File(currentPath);

		tView.setText(f.getName());

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(imageTakenDate);

		tView.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
				DateFormat.SHORT).format(c.getTime()));

		mediaItem = item;

		if (item.hasGeo) {
			geoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					FlurryAgent.logEvent("menu_gomap");
					onMapsClicked();

				}
			});
			geoIcon.setVisibility(View.VISIBLE);
		} else {
			geoIcon.setVisibility(View.GONE);
		}

		long fileId = MimeType.encodeFileId(item.id, (char) item.providerType);
		if (uploadDao != null) {
			TrackingInfo trackingInfo = uploadDao.getUploadTrackingInfo(fileId);
			if (trackingInfo != null && trackingInfo.city != null) {
				infoView.setText(trackingInfo.city
						+ ((trackingInfo.state != null ? ", "
								+ trackingInfo.state : "")));
				infoView.setVisibility(View.VISIBLE);
			} else {
				infoView.setVisibility(View.GONE);
			}

			if (trackingInfo != null
					&& (trackingInfo.uploaded || trackingInfo.uploadDate != 0L)) {
				
				if (trackingInfo.profileName == null) {
					trackingInfo.profileName = ServerUpload.getSpecialProfileName(getApplicationContext(), trackingInfo.profileId);
				}
				
				if (trackingInfo.profileName != null) {
					c.setTimeInMillis(trackingInfo.uploadDate);
					String cstr = shortDateFormat.format(c.getTime());
					destinationView.setText(String.format(
							getString(R.string.lastUploadedTo),
							trackingInfo.profileName, cstr));
					destinationView.setVisibility(View.VISIBLE);
				} else {
					if (trackingInfo.uploadDate != 0L) {
						c.setTimeInMillis(trackingInfo.uploadDate);
						String cstr = shortDateFormat.format(c.getTime());
						destinationView.setText(String.format(
								getString(R.string.lastUploadedOn), cstr));
						destinationView.setVisibility(View.VISIBLE);
					} else {
						destinationView.setVisibility(View.GONE);
					}
				}
			} else {
				destinationView.setVisibility(View.GONE);
			}
		}
	}

	protected void onMapsClicked() {
		double la, lo;
		controlsHandler.removeCallbacks(hideControlsRunnable);

		GeoTag geo = ExifUtils.getGeoLocation(mediaItem.path);
		if (geo != null) {
			la = geo.lat;
			lo = geo.lng;
		} else {
			la = mediaItem.latitude;
			lo = mediaItem.longitude;
		}

		if (la != 0 || lo != 0) {
			File file = new File(mediaItem.path);
			EyeFiAndroidUtils.openMaps(ViewImage.this, la, lo, file.getName());
		}
	}

	protected Bitmap findThumbBitmap(Context ctx, char providerType, long id,
			int reqThumbType, long thumbId, Map<View, ImageLoader.CacheObj> taskList, View v, boolean usePreviousReq, boolean bigger) {
		Bitmap thumbBm = ImageLoader.findThumbBitmap(ctx, providerType, id,
				reqThumbType, thumbId, taskList, v, usePreviousReq, bigger);
		return (thumbBm);
	}

	public Bitmap createOrGetBitmap(boolean useThumb,
			BitmapFactory.Options bfo, int scale, float sw, float sh) {
		Bitmap bm = null;
		if (useThumb) {
			bm = findThumbBitmap(getApplicationContext(),
					'\u0001', mediaItem.id, MediaStore.Images.Thumbnails.MINI_KIND,
					mediaItem.thumbid, null, null, true, true);

		} else {
			try {
				if (ImageUtils.getImageBounds(currentPath, bfo) == false) {
					bm = BitmapFactory.decodeResource(getResources(),
							R.drawable.broken_image);
				} else {
					long imSize = bfo.outWidth * bfo.outHeight * 4;
					String.format("ImageSize=%d", imSize);

					ImageUtils.setMaximumSampleSize(bfo, sw, sh, false);

					if (scale > 0) {
						bfo.inSampleSize += (1 << scale);
					}

					String info = String
							.format("width=%d, height=%d, scale=%2.1f, sample %d",
									bfo.outWidth, bfo.outHeight,
									EyeFiAndroid.SCALE, bfo.inSampleSize);

					BufferedInputStream is = new BufferedInputStream(
							new FileInputStream(currentPath),
							16 * 1024);
					try {
						bm = BitmapFactory.decodeStream(is, null, bfo);
					} finally {
						is.close();
					}
				}
			} catch (FileNotFoundException e) {
				bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.broken_image);
			} catch (IOException e) {
				e.printStackTrace();
				bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.broken_image);
			}
		}

		return (bm);
	}

	private final void updateNavTitle(int pos, int count) {
		navTitle = (TextView) findViewById(R.id.navtitle);
		navTitle.setText(String.format("%d of %d", pos + 1, count));
	}
	
	private final synchronized void releaseSlideBitmap(View slide,
			ImageView imageView) {
		SoftReference<Bitmap> srb;
		Bitmap bm = null;

		if (slide == firstSlide) {
			srb = firstSlideBitmap;
		} else {
			srb = secondSlideBitmap;
		}

		if (srb != null) {
			bm = srb.get();
			imageView.setImageBitmap(null);
			if (bm != null && bm != mediaManager.filmstrip
					&& bm != mediaManager.graybox) {
				bm.recycle();
			}
		} else {
			imageView.setImageBitmap(null);
		}

		if (slide == firstSlide) {
			firstSlideBitmap = null;
		} else {
			secondSlideBitmap = null;
		}
	}

	public final float getViewHeight() {
		float h = getWindow().getDecorView().getHeight();
		if (h == 0)
			h = EyeFiAndroidUtils.getScreenHeight(getApplicationContext());
		return (h);
	}

	public final float getViewWidth() {
		float w = getWindow().getDecorView().getWidth();
		if (w == 0)
			w = EyeFiAndroidUtils.getScreenWidth(getApplicationContext());
		return (w);
	}

	public Bitmap getBitmap(View dv, 
			ImageView iv, MediaItem item, Matrix matrix, boolean lowQuality) {
		// Resize the image to fit the screen
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		Bitmap bm = null;
		bfo.inSampleSize = 1;
		imageTakenDate = item.dateTaken;
		short mType;

		dv.setTag(item);

		float sh = getViewHeight();
		float sw = getViewWidth();

		// Try two times if there is out of memory
		for (int numberOfTries = 0; numberOfTries < 2 && bm == null; numberOfTries++) {
			currentPath = item.path;
			String jpgPath = null;

			mType = (short) (item.mtype & 0x7fff);

			// SD card files whose extension maps to media type 4 are handled as type 4
			if (mType == 1 && item.providerType == 1
					&& EyeFiMediaInfo.getMediaType(EyeFiMediaInfo.getExtension(currentPath)) == 4) {
				mType = 4;
			}

			switch (mType) {
			case 2:
			case 4:
				isImage = false;
				jpgPath = null;
				if (mType == 2) {
					if ((item.mtype & ~0x7fff) == 0) {
						bm = findThumbBitmap(getApplicationContext(),
								'\u0002',
								item.id,
								MediaStore.Images.Thumbnails.MINI_KIND, 
								item.thumbid, null, null, true, false);
					}
					if (bm == null) {
						bm = mediaManager.filmstrip;
					}
				} else {
					if ((item.mtype & ~0x7fff) == 0) {
						bm = findThumbBitmap(getApplicationContext(),
								(char) item.providerType, 
								item.id, 
								MediaStore.Images.Thumbnails.MINI_KIND,
								item.thumbid, null, null, false, false);
						if (bm == null) {
							long ids = MimeType.encodeFileId(item.id, 
									(char)item.providerType);
							jpgPath = EyeFiMediaInfo.getRawThumbImage(ids);
							if (jpgPath != null && (new File(jpgPath)).exists()) {
								Log.i(TAG, "grabbing thumb file: " + jpgPath);
								currentPath = jpgPath;
							} else {
								jpgPath = null;
							}
						}
					}
					if (bm == null && jpgPath == null) {
						bm = mediaManager.graybox;
					}
				}

				if (jpgPath == null) {
					// Scale the thumbnail or placeholder so that it fills the view
					float scaleFill = Math.max(sw / bm.getWidth(), sh / bm.getHeight());
					bitmapScaled = true;
					if (scaleFill == 0.0f) {
						scaleFill = 1.0f;
					}
					matrix.postScale(scaleFill, scaleFill,
							bm.getWidth() / 2.0f, bm.getHeight() / 2.0f);
					RectF rc = new RectF(0, 0, bm.getWidth(), bm.getHeight());
					matrix.mapRect(rc);
					float aTop = (sh - rc.height()) / 2 - rc.top;
					float aLeft = (sw - rc.width()) / 2 - rc.left;
					matrix.postTranslate(aLeft, aTop);
					continue;
				}
				// A raw thumbnail file was found: decode it below
			case 1:
				isImage = true;
				break;
			case 8:
			case 16:
				jpgPath = null;
				break;
			default:
				continue;
			}

			try {
				// Load image from the SD card
				if (currentPath != null) {
					int degrees2;

					int orient;
					if (jpgPath == null) {
						orient = ExifUtils.getOrientation(currentPath);
					} else {
						orient = item.orient;
					}

					degrees2 = orient;
					float sh2, sw2;

					if (degrees2 == 90
							|| degrees2 == 270) {
						sw2 = sh;
						sh2 = sw;
					} else {
						sh2 = sh;
						sw2 = sw;
					}

					if (!lowQuality && (sw >= 480.0f || sh >= 480.0f)
							|| jpgPath != null) {
						bm = createOrGetBitmap(false, bfo, numberOfTries, sw2, sh2);
					} else {
						bm = createOrGetBitmap(true, bfo, numberOfTries, sw2, sh2);
					}

					if (bm == null) {
						bm = BitmapFactory.decodeResource(getResources(),
								R.drawable.broken_image);
					}

					if (bm != null) {
						float scalex = sw2 / bm.getWidth();
						float scaley = sh2 / bm.getHeight();

						float scaleAdjust = Math.min(scalex, scaley);
						bitmapScaled = true;
						if (scaleAdjust == 0.0f) {
							scaleAdjust = 1.0f;
						}
						String str = "Final scale=" + scaleAdjust 
								+ " degrees=" + degrees2
								+ " bm.w=" + bm.getWidth() 
								+ " bm.h=" + bm.getHeight()
								+ " bfo.w=" + bm.getWidth() * scaleAdjust 
								+ " bfo.h=" + bm.getHeight() * scaleAdjust 
								+ " sw=" + sw
								+ " sh=" + sh;
						matrix.postScale(scaleAdjust, scaleAdjust,
								bm.getWidth() / 2.0f, bm.getHeight() / 2.0f);
						RectF rc = new RectF(0, 0, bm.getWidth(), bm.getHeight());
						matrix.mapRect(rc);
						float aTop = (sh - rc.height()) / 2 - rc.top;
						float aLeft = (sw - rc.width()) / 2 - rc.left;
						matrix.postTranslate(aLeft, aTop);

						if (degrees2 > 0 && bm != null &&
								degrees2 != 0) {
							matrix.postRotate(degrees2, sw / 2, sh / 2);
						}
					}
				}
			} catch (OutOfMemoryError e1) {
				System.gc();
			}
		}
		currentPath = item.path;
		return bm;
	}

	private final synchronized void showBitmap(View dv, ImageView iv,
			Bitmap bm, Matrix matrix) {
		if (bm != null) {
			currentBitmap = new SoftReference<Bitmap>(bm);
			iv.setImageBitmap(bm);

			if (bm != mediaManager.graybox && bm != mediaManager.filmstrip) {
				if (dv == firstSlide) {
					firstSlideBitmap = new SoftReference<Bitmap>(bm);
				} else
					secondSlideBitmap = new SoftReference<Bitmap>(bm);
			}

			iv.setImageMatrix(matrix);
			baseMatrix.set(matrix);

			if (zoomedIn) {
				zoomToPoint(saveZoomPt, VIEW_IMAGE_ZOOM_IN_DEFAULT);
			}
		}
	}

	public synchronized void setupView(View dv, MediaItem item) {

		if (dv != null) {
			if (bitmapTask != null) {
				bitmapTask.cancel(true);
			}
			renderHandler.removeMessages(100);

			ImageView iv = (ImageView) dv.findViewById(R.id.vimage);

			// First release old one if any....
			releaseSlideBitmap(dv, iv);
			currentPath = item.path;
			addImageInfo(dv, item);
			updateNavTitle(item.position, mediaManager.getCount());
			short mtype = (short) (item.mtype & 0x7fff);
            switch (mtype) {
            case 2:
                    setPlayButtonVisibility(true);
                    break;
            case 1:
            case 4:
            case 8:
            case 16:
                    setPlayButtonVisibility(false);
                    break;
            default:
                    break;
			}
			try {
				Log.i(TAG, String
						.format("Viewing: %s, position %d, imageid: %d, orient= %d, mimeType=%s\n    sig=%s\n",
										item.path,
										item.position, 
										item.id,
										item.orient, item.mimeType,
										item.signature == null ? "none"
												: item.signature));
			} catch (Exception e) {
				
			}

			Bitmap bm = this.getBitmap(dv, iv, item, imageMatrix, true);
			((SlideImageView) iv).setLowResBitmap(bm, imageMatrix);

			showBitmap(dv, iv, bm, imageMatrix);
			View secondView = dv == firstSlide ? secondSlide : firstSlide;
			if (secondView != null) {
				View secondImageView = secondView.findViewById(R.id.vimage);
				if (((SlideImageView)secondImageView).switchToLowRes()) {
					Log.i(TAG, "Low res image retrieved");
				}
			}

			// Placeholders and videos only get a full render for ungrouped type 4 items
			boolean placeholder = bm == mediaManager.filmstrip || bm == mediaManager.graybox;
			if ((placeholder || mtype == 2)
					&& ((item.mtype & ~0x7fff) != 0 || mtype != 4)) {
				return;
			}

			Matrix tempMatrix = new Matrix();
			tempMatrix.setTranslate(1f, 1f);
			RenderRequest renderRequest = new RenderRequest(dv, iv, item, tempMatrix);
			Message msg = renderHandler.obtainMessage(100, renderRequest);
			renderHandler.sendMessageDelayed(msg, 500);
		}
	}

	private static final class RenderRequest {
		public Matrix matrix;
		public MediaItem item;
		public View view;
		public ImageView imageView;
		
		public RenderRequest(View view, ImageView imageView, MediaItem item, Matrix matrix) {
			this.view = view;
			this.imageView = imageView;
			this.item = item;
			this.matrix = matrix;
		}
	}
	
	protected IBitmapGenerator getBitmapGeneratorInstance(Context context, String tag, MediaItem item, String path, float w, float h) {
		IBitmapGenerator b = new BitmapGenerator(context, tag, item, item.path, w, h);
		return (b);
	}
	
	private final Handler renderHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			RenderRequest request = (RenderRequest) msg.obj;
			if (request != null) {
				bitmapTask = new BitmapLoadTask();
				bitmapTask.setTaskParams(getApplicationContext(), request.view, request.imageView, request.item, request.matrix);
				bitmapTask.execute();
			}
		}
	};

	private final Runnable countUpdater = new Runnable() {
		@Override
		public final void run() {
			updateNavTitle(currentPosition, mediaManager.getCount());
		}
	};

	private volatile BitmapLoadTask bitmapTask;

	private final class BitmapLoadTask extends AsyncTask {

		private Context context;
		private View dv;
		private ImageView iv;
		private MediaItem item;
		private Matrix matrix;
		private volatile boolean cancelled = false;
		IBitmapGenerator g;

		@Override
		protected Object doInBackground(Object[] arg0) {
			Bitmap bm = null;
			if (dv != null) {
				g = getBitmapGeneratorInstance(context, TAG, item, item.path, 
						getViewWidth(), getViewHeight());
				bm = g.getBitmap(dv, iv, item, matrix, false); 
				if (cancelled && bm != null) {
					if (bm != null && bm != mediaManager.graybox && bm != mediaManager.filmstrip) {
						bm.recycle();
					}
					bm = null;
				}
			}
			return (bm);
		}

		@Override
		protected void onPostExecute(Object obj) {
			Bitmap bm = (Bitmap)obj;
			if (cancelled) {
				if (bm != null && bm != mediaManager.graybox && bm != mediaManager.filmstrip) {
					bm.recycle();
				}	
			} else {
				addImageInfo(dv, item);
				updateNavTitle(item.position, mediaManager.getCount());
				if (bm != null) {
					imageMatrix = matrix;
				}

				showBitmap(dv, iv, bm, matrix);

				if (cancelled == false) {
					bitmapTask = null;
				}
			}
		}

		public final void setTaskParams(Context context, View dv, ImageView iv, MediaItem item,
				Matrix matrix) {
			this.dv = dv;
			this.item = item;
			this.iv = iv;
			this.matrix = matrix;
			this.context = context;
		}
		
		@Override
		protected final void onCancelled() {
			if (g != null) {
				g.cancel();
			}
			cancelled = true;
		}
	}

	private final Handler contentHandler = new Handler();

	protected MediaManager getMediaManager() {
		return (EyeFiAndroid.getMediaManager());
	}
	
	protected MediaCache newMediaCache(Context context) {
		return new MediaCache(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		uploadDao = new SqlServerUploadDao();
		uploadDao.initialize(EyeFiAndroid.mContext);

		mediaManager = getMediaManager();
		gestureDetector = new GestureDetector(this,
				this.new GestureListener());

		requestWindowFeature((long) android.view.Window.FEATURE_ACTION_BAR_OVERLAY);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.viewslider);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);	

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		firstSlide = inflater.inflate(R.layout.viewimage2, null);
		secondSlide = inflater.inflate(R.layout.viewimage2, null);
		viewFlipper.addView(firstSlide);
		viewFlipper.addView(secondSlide);
		viewFlipper.setDisplayedChild(0);

		// We currently use the same duration values for all our animations
		inFromLeftAnimation = getAnimateInFromLeft(0,
				350);
		inFromRightAnimation = getAnimateInFromRight(0,
				350);
		outToLeftAnimation = getAnimateOutToLeft(0,
				350);
		outToRightAnimation = getAnimateOutToRight(0,
				350);

		viewFlipper.setInAnimation(outToLeftAnimation);
		viewFlipper.setOutAnimation(outToRightAnimation);

		currentPosition = 0;
		if (savedInstanceState != null) {
			currentPath = savedInstanceState.getString("filepath");
			currentPosition = savedInstanceState.getInt("position");
			infoViewState = savedInstanceState.getBoolean("infoViewState");
		} else if (extras != null) {
			currentPosition = extras.getInt("position");
			totalCount =
				extras.getInt("count");
		}
		String msg = "onCreate currentPosition=" + currentPosition;
		MediaItem item = mediaManager.getFullMediaItem(currentPosition);

		if (item == null) {
			finish();
		} else {
			mediaManager.dumpMediaItem(item);
			rootLayout = (ViewGroup) findViewById(R.id.viewroot);
			imageTakenDate = item.dateTaken;

			Bitmap bm;

			imageMatrix.setTranslate(1f, 1f);
			ImageButton playButton = (ImageButton) findViewById(R.id.playme);
			playButton.setOnClickListener(clickListener);
			ImageView iv;
			iv = (ImageView) firstSlide.findViewById(R.id.vimage);
			iv.setImageMatrix(imageMatrix);

            if (Build.VERSION.SDK_INT >= 11) {
                    iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
			
			bm = BitmapFactory.decodeResource(getResources(),
					R.drawable.broken_image);
			if (bm != null) {
				iv.setImageBitmap(bm);
			}

			iv = (ImageView) secondSlide.findViewById(R.id.vimage);
			iv.setImageMatrix(imageMatrix);
			
            if (Build.VERSION.SDK_INT >= 11) {
                iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
			
			setupView(viewFlipper.getCurrentView(), item);

			boolean controlsInvisible = savedInstanceState != null ? savedInstanceState
					.getBoolean("controls_invisible") : false;
			if (controlsInvisible && !infoViewState) {
				setControlsVisibility(View.GONE);
			} else {
				setControlsVisibility(View.VISIBLE);
			}
			viewerEventProcessor = new EyeFiUploadEventProcessor(this);
			viewerEventProcessor.initialize(getApplicationContext());

			mediaManager.setContentChangedCallback(contentHandler,
					countUpdater);
		}
	}

	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putString("filepath", currentPath);
		state.putInt("position", currentPosition);
		state.putBoolean("infoViewState", infoViewState);
		state.putBoolean("controls_invisible",
				findViewById(R.id.infoView).isShown() == false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		noofScans = 0;
		isLastImage = true;
		mediaManager.setContentChangedCallback(contentHandler,
				countUpdater);
		if (viewerEventProcessor != null) {
			viewerEventProcessor.enableEvents(getApplicationContext());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		mediaManager.setContentChangedCallback(null, null);
		if (viewerEventProcessor != null) {
			viewerEventProcessor.disableEvents(getApplicationContext());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Bitmap bm;
		if (firstSlide != null) {
			ImageView iv = (ImageView) firstSlide.findViewById(R.id.vimage);
			releaseSlideBitmap(firstSlide, iv);
		}

		if (secondSlide != null) {
			ImageView iv = (ImageView) secondSlide.findViewById(R.id.vimage);
			releaseSlideBitmap(secondSlide, iv);
		}

		bm = currentBitmap.get();
		if (bm != null && bm != mediaManager.filmstrip
				&& bm != mediaManager.graybox) {
			bm.recycle();
		}

		if (viewerEventProcessor != null) {
			viewerEventProcessor.close(getApplicationContext());
			viewerEventProcessor = null;
		}

		if (uploadDao != null) {
			uploadDao.close();
			uploadDao = null;
		}
	}

	public void returnError(String error) {
		Bundle extras = new Bundle();
		extras.putString("error", error);
		Intent intent = new Intent();
		intent.putExtras(extras);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	int scrollCount = 0;

	Matrix imageMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	Matrix baseMatrix = new Matrix();
	PointF dragStart = new PointF();
	public PointF saveZoomPt;
	PointF zoomCenter = new PointF();
	float startPinchDistance = 1.0f;

	int touchMode = TOUCHMODE_NONE;

	private static float pinchDistance(MotionEvent event) {
		float x, y;
		if (event.getPointerCount() < 2) {
			x = y = 0;
		} else {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
		}
		return FloatMath.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		resetHideTimer();

		if (gestureDetector.onTouchEvent(event)) {
			handled = true;
		} else {
			View dv = viewFlipper.getCurrentView();
			ImageView iv = (ImageView) dv.findViewById(R.id.vimage);
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				fixPicHandler.removeCallbacks(fixPicRunnable);
				if (imageOverflows) {
					savedMatrix.set(imageMatrix);
					dragStart.set(event.getX(), event.getY());
					touchMode = TOUCHMODE_DRAG;
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				startPinchDistance = pinchDistance(event);
				fixPicHandler.removeCallbacks(fixPicRunnable);
				if (startPinchDistance > minZoomDistance) {
					savedMatrix.set(imageMatrix);
					dragStart.set(event.getX(), event.getY());
					// Set the point to zoom toward
					PointF point = zoomCenter;
					if (event.getPointerCount() < 2) {
						point.set(event.getX(0), event
								.getY(0));
					} else {
						point.set((event.getX(0) + event.getX(1)) / 2,
								(event.getY(0) + event.getY(1)) / 2);
					}
					touchMode = TOUCHMODE_ZOOM;
					scrollCount = 0;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				float newDist = pinchDistance(event);

				// Check to see how far the fingers have moved. We want a
				// change of a certain number of pixels before we
				// decide we are zooming
				if (touchMode == TOUCHMODE_ZOOM
						&& newDist > minZoomDistance) {
					imageMatrix.set(savedMatrix);
					scaleImage(iv, newDist / startPinchDistance,
							zoomCenter, false);
				}
				break;
			case MotionEvent.ACTION_UP:
				fixPicHandler.removeCallbacks(fixPicRunnable);
				// delay our set to smooth it out a bit
				fixPicHandler.postDelayed(fixPicRunnable, 350);
				touchMode = TOUCHMODE_NONE;
				scrollCount = 0;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				scrollCount = 0;
				savedMatrix.set(imageMatrix);
				fixPicHandler.removeCallbacks(fixPicRunnable);
				// delay our set to smooth it out a bit
				fixPicHandler.postDelayed(fixPicRunnable, 350);
				touchMode = TOUCHMODE_NONE;
				break;
			}

			iv.setImageMatrix(imageMatrix);
		}

		return (handled);
	}

	final class GestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public final void onLongPress(MotionEvent e) {
			View dv = findViewById(R.id.infoView);
			boolean state = dv != null && dv.isShown() == false;
			setInfoViewAnimated(state);
		}

		@Override
		public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			boolean handled = false;
			if (touchMode != TOUCHMODE_ZOOM && imageOverflows) {
				scrollCount++;
				// Keep from changing from slide to drag unexpectedly
				if (scrollCount > 1) {
					fixPicHandler.removeCallbacks(fixPicRunnable);
					imageMatrix.set(savedMatrix);
					imageMatrix.postTranslate(e2.getX() - dragStart.x, e2
							.getY() - dragStart.y);
					View dv2 = ViewImage.this.viewFlipper.getCurrentView();
					ImageView iv = (ImageView) dv2
							.findViewById(R.id.vimage);
					iv.setImageMatrix(imageMatrix);
					handled = true;
				}
			}
			return handled;
		}

		@Override
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			float threshold = imageOverflows ? 1600f : 400.0f;

			int xd = (int) (e2.getX() - e1.getX());
			boolean handled = false;
			if (Math.abs(velocityX) > threshold 
					&& Math.abs(xd) > 40 
					&& Math.abs(velocityX) > Math.abs(velocityY)) {

				if (velocityX > 0.0f) {
					swipeNext();
				} else {
					swipePrevious();
				}
				handled = true;
			} 
			return handled;
		}

		@Override
		public final boolean onDoubleTap(MotionEvent e) {
			if (ViewImage.this.bitmapScaled) {
				ImageView iv = ((ImageView)getCurrentImageView());
				iv.setImageMatrix(ViewImage.this.baseMatrix);
				ViewImage.this.imageMatrix.set(ViewImage.this.baseMatrix);
				saveZoomPt = new PointF(e.getX(), e.getY());
				FlurryAgent.logEvent("zoomIn");
				ViewImage.this.zoomToPoint(saveZoomPt,
						VIEW_IMAGE_ZOOM_IN_DEFAULT);
				ViewImage.this.zoomedIn = true;
			} else {
				// zoom back out
				ImageView iv = ((ImageView)getCurrentImageView());
				iv.setImageMatrix(ViewImage.this.baseMatrix);
				ViewImage.this.imageMatrix.set(ViewImage.this.baseMatrix);
				ViewImage.this.savedMatrix.set(ViewImage.this.baseMatrix);
				if (saveZoomPt == null) {
					ImageView iv2 = (ImageView) getCurrentImageView();
					Bitmap bm = ViewImage.this.currentBitmap.get();
					float targetScale;
					if (bm != null) {
						float sh = getViewHeight();
						float sw = getViewWidth();
						RectF bmRect = new RectF(0, 0, bm.getWidth(),
								bm.getHeight());
						ViewImage.this.imageMatrix.mapRect(bmRect);
						float scalex = sw / bmRect.width();
						float scaley = sh / bmRect.height();

						targetScale = Math.min(scalex, scaley);
						float cy = bmRect.top + bmRect.height() / 2;
						float cx = bmRect.left + bmRect.width() / 2;
						
						String str = "centerInside scale = " + targetScale
								+ " bm.w=" + bmRect.width() + ", bm.h="
								+ bmRect.height() + ", top=" + bmRect.top
								+ ", left=" + bmRect.left;
						scaleImage(iv2, targetScale, new PointF(cx, cy),
								true);
					}
				} else {

					View dv = getCurrentImageView();

					ImageView iv2 = (ImageView) dv;
					Bitmap bm = ViewImage.this.currentBitmap.get();
					float targetScale;
					if (bm != null) {
						float sh = getViewHeight();
						float sw = getViewWidth();
						RectF bmRect = new RectF(0, 0, bm.getWidth(),
								bm.getHeight());
						ViewImage.this.imageMatrix.mapRect(bmRect);

						float scalex = sw / bmRect.width();
						float scaley = sh / bmRect.height();

						targetScale = Math.min(scalex, scaley);

						String str = "centerInside scale = " + targetScale
								+ " bm.w=" + bm.getWidth() + ", bm.h="
								+ bm.getHeight() + " bmrect.w="
								+ bmRect.width() + ", bmrect.h="
								+ bmRect.height() + ", top=" + bmRect.top
								+ ", left=" + bmRect.left;
						scaleImage(iv2, targetScale, saveZoomPt, true);
					}

				}
				ViewImage.this.zoomedIn = false;
			}
			ViewImage.this.bitmapScaled = !ViewImage.this.bitmapScaled ? true
					: false;
			return true;
		}

		@Override
		public final boolean onSingleTapConfirmed(MotionEvent e) {
			View dv = findViewById(R.id.infoView);
			boolean state = dv != null && dv.isShown() == false;
			setInfoViewAnimated(state);
			return false;
		}
	}

	public boolean onDown(MotionEvent event) {
		scrollCount = 0;
		savedMatrix.set(imageMatrix);
		dragStart.set(event.getX(), event.getY());
		return (true);
	}

	private void swipeNext() {
		zoomedIn = false;
		imageOverflows = false;
		pendingNavDirection = 1;
		currentScale = 1.0f;

		showPreviousImage();
	}

	private void swipePrevious() {
		zoomedIn = false;
		imageOverflows = false;
		pendingNavDirection = 2;
		currentScale = 1.0f;

		showNextImage();
	}

	private final ImageView getCurrentImageView() {
		View dv = viewFlipper.getCurrentView();
		ImageView iv = (ImageView) dv.findViewById(R.id.vimage);
		return (iv);
	}

	private void zoomToPoint(PointF point, Float scale) {
		ImageView iv = this.getCurrentImageView();
		Bitmap bm = currentBitmap.get();
		float targetScale;
		if (bm != null) {
			PointF zoomPt = point;
			if (zoomPt == null) {
				zoomPt = new PointF(bm.getWidth() / 2.0f,
						bm.getHeight() / 2.0f);
			}
			targetScale = scale == null ? 1.2f : scale.floatValue();
			scaleImage(iv, targetScale, zoomPt, true);
		}
	}

	public void scaleImage(ImageView iv, float scale, PointF point, boolean animate) {
		
		Bitmap bm = currentBitmap.get();
		if (bm != null) {
			float sh = getViewHeight();
			float sw = getViewWidth();

			RectF bmRect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
			imageMatrix.mapRect(bmRect);
			if (((bmRect.width() * scale) > sw)
					|| ((bmRect.height() * scale) > sh)
					|| bmRect.top < 0.0f
					|| bmRect.left < 0.0f
					|| bmRect.right > sw
					|| bmRect.bottom > sh) {
				imageOverflows = true;
			} else {
				imageOverflows = false;
			}

			float scalex = sw / bmRect.width();
			float scaley = sh / bmRect.height();

			float ratio = Math.min(scalex, scaley);
			if (scale < ratio) {
				scale = ratio;
			}

			if (animate) {
				animateScaling(iv,
						scale,  point);
			} else {
				imageMatrix.postScale(scale, scale, point.x, point.y);
				iv.setImageMatrix(imageMatrix);
				iv.invalidate();
			}
		}
	}

	public void centerImage(ImageView iv) {
		Bitmap bm = currentBitmap.get();
		if (bm != null) {
			Matrix matrix = imageMatrix;

			float sh = getViewHeight();
			float sw = getViewWidth();

			RectF bmRect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
			matrix.mapRect(bmRect);

			float aTop = (sh - bmRect.height()) / 2 - bmRect.top;
			float aLeft = (sw - bmRect.width()) / 2 - bmRect.left;
			matrix.postTranslate(aLeft, aTop);
			iv.setImageMatrix(imageMatrix);
			iv.invalidate();
		}
	}

	private final Runnable fixPicRunnable = new Runnable() {
		@Override
		public final void run() {
			View dv3 = viewFlipper.getCurrentView();
			if (dv3 != null) {
				ImageView iv3 = (ImageView) dv3.findViewById(R.id.vimage);
				if (iv3 != null) {
					Bitmap bm = currentBitmap.get();
					if (bm != null && ViewImage.this.imageMatrix != null) {
						Matrix matrix = ViewImage.this.imageMatrix;

						float sh = getViewHeight();
						float sw = getViewWidth();

						RectF bmRect = new RectF(0, 0, bm.getWidth(), bm
								.getHeight());
						matrix.mapRect(bmRect);
						float xTrans = 0.0f;
						float yTrans = 0.0f;

						float bottomSpace = sh - bmRect.bottom;
						float topSpace = bmRect.top;
						float leftSpace = bmRect.left;
						float rightSpace = sw - bmRect.right;

						// Close gaps at the edges, or center the image when it is
						// smaller than the view

						if (topSpace > 0.0f) {
							if (bmRect.top + sh - bmRect.bottom < 0.0f) {
								yTrans = -bmRect.top;
							} else {
								yTrans = -topSpace + (bmRect.top + sh - bmRect.bottom)
										/ 2.0f;
							}
						} else if (bottomSpace > 0.0f) {
							if (sh + bmRect.top - bmRect.bottom < 0.0f) {
								yTrans = bottomSpace;
							} else {
								yTrans = bottomSpace
										- (sh + bmRect.top - bmRect.bottom)
										/ 2;
							}
						}

						if (leftSpace > 0.0f) {
							if ((sw + bmRect.left - bmRect.right) < 0.0f) {
								xTrans = -bmRect.left;
							} else {
								xTrans = -leftSpace
										+ (sw + bmRect.left - bmRect.right)
										/ 2.0f;
							}
						} else {
							if (rightSpace > 0.0f) {
								float diff = sw + bmRect.left - bmRect.right;
								if (diff < 0.0f) {
									xTrans = rightSpace;
								} else {
									xTrans = rightSpace - diff / 2.0f;
								}
							} else
								xTrans = 0.0f;
						}
						if (xTrans != 0.0f || yTrans != 0.0f) {
							matrix.postTranslate(xTrans, yTrans);
							iv3.setImageMatrix(matrix);
							iv3.invalidate();
							ViewImage.this.imageMatrix = matrix;
						}
					}
				}
			}
		}
	};

	final Handler fixPicHandler = new Handler();

	private float currentScale = 1.0f;

	public void animateScaling(View imageView, float newScale, PointF point) {
		AnimationSet animSet = new AnimationSet(true);

		Animation scaleAnim = new ScaleAnimation(currentScale, newScale,
				currentScale, newScale, point.x, point.y);
		currentScale = newScale;

		scaleAnim.setDuration(400);
		animPivot = point;
		animatingView = (AnimImageView) imageView;
		animatingView.setAnimateOverride(scaleOverride);
		animSet.addAnimation(scaleAnim);
		imageView.startAnimation(animSet);
	}

	private final AnimImageView.AnimateOverride scaleOverride = new AnimImageView.AnimateOverride() {
		@Override
		public final void animateEnd() {
			ImageView iv = ViewImage.this.getCurrentImageView();
			imageMatrix.set(ViewImage.this.baseMatrix);
			imageMatrix.postScale(currentScale, currentScale,
					animPivot.x, animPivot.y);
			iv.setImageMatrix(imageMatrix);
			savedMatrix.set(imageMatrix);
		}
	};

	private final AnimImageView.AnimateOverride translateOverride = new AnimImageView.AnimateOverride() {
		@Override
		public final void animateEnd() {
		}
	};

	public void animateTranslate(View imageView, PointF lastPoint, PointF nextPoint) {
		AnimationSet animSet = new AnimationSet(true);

		Animation translateAnim;

		translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				lastPoint.x, Animation.RELATIVE_TO_PARENT, nextPoint.x,
				Animation.RELATIVE_TO_PARENT, lastPoint.y, Animation.RELATIVE_TO_PARENT,
				nextPoint.y);


		translateAnim.setDuration(400);

		translateAnim.setFillAfter(false);
		translateAnim.setFillEnabled(false);
		animatingView = (AnimImageView) imageView;
		animatingView.setAnimateOverride(translateOverride);
		animSet.addAnimation(translateAnim);
		animSet.setFillAfter(true);
		animSet.setFillEnabled(true);
		imageView.startAnimation(animSet);
	}

	public AnimationSet getAnimation(boolean isOut, float xfrom, float xto,
			int startOffset, int duration) {

		AnimationSet set = new AnimationSet(true);
		Animation anim;

		anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, xfrom,
				Animation.RELATIVE_TO_PARENT, xto, Animation.RELATIVE_TO_PARENT,
				0, Animation.RELATIVE_TO_PARENT, 0);
		anim.setDuration(duration);

		set.addAnimation(anim);
		return set;
	}

	/**
	 * Gets the animation out to left.
	 * 
	 * @param startOffset
	 *            the start offset
	 * @param duration
	 *            the duration
	 * 
	 * @return the animation out to left
	 */
	public AnimationSet getAnimateOutToLeft(int startOffset,
			int duration) {
		return getAnimation(true, 0, -1, startOffset, duration);
	}

	/**
	 * Gets the animation out to right.
	 * 
	 * @param startOffset
	 *            the start offset
	 * @param duration
	 *            the duration
	 * 
	 * @return the animation out to right
	 */
	public AnimationSet getAnimateOutToRight(int startOffset,
			int duration) {
		return getAnimation(true, 0, 1, startOffset, duration);
	}

	/**
	 * Gets the animation in from left.
	 * 
	 * @param startOffset
	 *            the start offset
	 * @param duration
	 *            the duration
	 * 
	 * @return the animation in from left
	 */
	public AnimationSet getAnimateInFromLeft(int startOffset,
			int duration) {
		return getAnimation(false, -1, 0, startOffset, duration);
	}

	/**
	 * Gets the animation in from right.
	 * 
	 * @param startOffset
	 *            the start offset
	 * @param duration
	 *            the duration
	 * 
	 * @return the animation in from right
	 */
	public AnimationSet getAnimateInFromRight(int startOffset,
			int duration) {
		return getAnimation(false, 1, 0, startOffset, duration);
	}

	public void animateView(boolean isOut, float xStart, float xEnd,
			int alphaDuration, int animationDuration) {
		AnimationSet animSet = new AnimationSet(true);
		Animation alphaAnim;
		if (isOut) {
			alphaAnim = new AlphaAnimation(1, 0);
		} else {
			alphaAnim = new AlphaAnimation(0, 1);
		}
		alphaAnim.setDuration(alphaDuration);
		animSet.addAnimation(alphaAnim);

		Animation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 
				xStart, 
				TranslateAnimation.RELATIVE_TO_PARENT,
				xEnd, 
				TranslateAnimation.RELATIVE_TO_PARENT, 
				0, 
				TranslateAnimation.RELATIVE_TO_PARENT, 
				0);
		animation.setDuration(animationDuration);
		animSet.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(animSet, 0.25f);
		rootLayout.setLayoutAnimation(controller);
		rootLayout.startAnimation(animation);
		rootLayout.setLayoutAnimationListener(ViewImage.this);
		rootLayout.requestLayout();
	}


	/**
	 * Animate out to left.
	 * 
	 * @param alphaDuration
	 *            the fade duration
	 * @param animationDuration
	 *            the slide duration
	 */
	public void animateOutToLeft(int alphaDuration,
			int animationDuration) {
		animateView(true, 0, -1, alphaDuration, animationDuration);
	}

	/**
	 * Animate out to right.
	 * 
	 * @param alphaDuration
	 *            the fade duration
	 * @param animationDuration
	 *            the slide duration
	 */
	public void animateOutToRight(int alphaDuration,
			int animationDuration) {
		animateView(true, 0, 1, alphaDuration, animationDuration);
	}

	/**
	 * Animate in from left.
	 * 
	 * @param alphaDuration
	 *            the fade duration
	 * @param animationDuration
	 *            the slide duration
	 */
	public void animateInFromLeft(int alphaDuration,
			int animationDuration) {
		animateView(false, -1, 0, alphaDuration, animationDuration);
	}

	/**
	 * Animate in from right.
	 * 
	 * @param alphaDuration
	 *            the fade duration
	 * @param animationDuration
	 *            the slide duration
	 */
	public void animateInFromRight(int alphaDuration,
			int animationDuration) {
		animateView(false, 1, 0, alphaDuration, animationDuration);
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}

	/**
	 * onAnimationEnd.
	 * 
	 * @param animation
	 *            the animation
	 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationEnd(Animation animation) {

		if (pendingNavDirection == 1) {
			showNextImage();
			pendingNavDirection = 3;
		} else if (pendingNavDirection == 2) {
			showPreviousImage();
			pendingNavDirection = 3;
		}
	}

	private void setControlsVisibility(int visibility) {
		controlsHandler.removeCallbacks(hideControlsRunnable);
		setInfoViewVisibility(visibility == View.VISIBLE);
		((ViewGroup) findViewById(R.id.navbarRoot))
			.setVisibility(visibility);
	}

	private void setInfoViewVisibility(boolean state) {
		View dv2 = findViewById(R.id.infoView);
		if (state) {
			dv2.setVisibility(View.VISIBLE);
		} else {
			dv2.setVisibility(View.GONE);
		}
	}

    private void setPlayButtonVisibility(boolean state) {
            ImageButton playButton = (ImageButton) findViewById(R.id.playme);
            if (state) {
                    playButton.setVisibility(View.VISIBLE);
            } else {
                    playButton.setVisibility(View.INVISIBLE);
            }
    }
	private void setInfoViewAnimated(boolean state) {
		View dv2 = findViewById(R.id.infoView);

		ViewGroup nv = (ViewGroup) findViewById(R.id.navbarRoot);
		List<View> vList = new ArrayList<View> ();
		vList.add(nv);

		if (state) {
			if (dv2 != null) {
				vList.add(dv2);
			}
			stopAnimation(vList);
			fadeIn(vList);
		} else {
			if (dv2 != null && dv2.isShown()) {
				vList.add(dv2);
				stopAnimation (vList);
				fadeOut(vList);
			}
		}
	}

	
	private void resetHideTimer() {
		controlsHandler.removeCallbacks(hideControlsRunnable);
		controlsHandler.postDelayed((hideControlsRunnable), 
				6000L);
	}


	
	@Override
	protected void onMultiselectModeChange(boolean on) {
	}

	
	@Override
	protected void onShareClick(View v) {
		ArrayList<Long> arrayIds;
    	arrayIds = new ArrayList<Long>();
    	if (mediaManager != null) {
    		MediaItem item = mediaManager.getFullMediaItem();
    		if (item != null) {
    			long longId = MimeType.encodeFileId(item.id, 
    					(char) item.providerType); 
    			arrayIds.add(longId);
    			toSharePage(arrayIds, v);
    		}
    	}
	}

	@Override
	public void onReceiverServiceFinishUpload(RxUploadInfo mi) {
		if (mi.getStatusCode() != 0) {
			Log.i(TAG, "Status code == " + 
					mi.getStatusCode()+", not displaying");
		} else if (isLastImage && EyeFiAndroid.fullScreenMode) {
			mediaManager.setDirty();
			mediaManager.refresh();

			MimeType mt = new MimeType();
			if (mi.getMediaType() != 1) {
				mt.type = '\u0002';
			} else {
				mt.type = '\u0001';
			}
			MediaItem item = mediaManager.getFullMediaItem(mediaManager.getCount()-1);
			if (item != null) {
				View dv = setShareOnlineEnabled(false);
				setupView(dv, item);
				currentPosition = item.position;
				Log.i(TAG, "Show newly received image: "+item.path);
			} else {
				Log.e(TAG, "onReceiveServiceFinishUpload: Unable to get media item");
			}
		}
	}

	@Override
	public void onCardAvailable(int reason, String ssid) {
	}

	@Override
	public void onCardConnected() {
	}

	@Override
	public void onCardDisconnected() {
	}

	@Override
	public void onCardSearching() {
	}

	@Override
	public void onCardConnecting() {
	}

	@Override
	public void onCardGone() {
	}

	@Override
	public void onReceiverServiceProgressUpload(RxUploadInfo mi) {
	}

	@Override
	public void onReceiverServiceStartBody(RxUploadInfo mi) {
	}

	@Override
	public void onReceiverServiceStartUpload(RxUploadInfo mi) {
	}

	private void rotateCurrentImage(float degrees) {
		View dv = viewFlipper.getCurrentView();
		if (dv != null) {
			MediaItem item = (MediaItem) dv.getTag();
			String where; 

			int mType = item.mtype & 0x7fff;
			
			if (mType != 1 || !(
					degrees == 0.0f ||
					degrees == 90.0f ||
					degrees == 180.0f ||
					degrees == 270.0f)){
				return;
			}
			boolean right = degrees == 90.0f;  

			int newDegrees = ExifUtils.rotateImage(item.path, !right);

			int orientation = ExifUtils.exifDecodeOrientationToDegrees(newDegrees);

			where = MediaStore.Images.Media._ID + "=" + item.id; 
			ContentResolver cr = getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
			cr.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, where, null);

			ImageLoader.flushImage(item.id, item.providerType);

			MediaCache mc = newMediaCache(getApplicationContext());
			mc.deleteImage(item.id, (char)item.providerType);
			
			BasicMediaItem basic = mediaManager.getBasicMediaItem(item.position);
			basic.orient = (short) orientation;

			fixPicHandler.removeCallbacks(fixPicRunnable);
			// Update item and reload
			mediaManager.moveToPosition(currentPosition);

			item = mediaManager.getFullMediaItem();
			if (item != null) {
				currentPosition = item.position;
				mediaManager.dumpMediaItem(item);
				View dv2 = viewFlipper.getCurrentView();
				ImageView iv = (ImageView) dv2.findViewById(R.id.vimage);
				resetImageMatrix(iv);
				scrollCount = 0;
				iv.clearAnimation();
				currentScale = 1.0f;
				imageOverflows = false;
				setupView(dv2, item);
			} else {
				Log.e(TAG, "Can't find media: curPos " + mediaManager.getPosition());
			}
		}
	}
	
	public class DetailsActionProvider extends
			ActionProvider {
		private final Context context;

		public DetailsActionProvider(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		public boolean onPerformDefaultAction() {
			View av = ViewImage.this.findViewById(R.id.anchorView);
			if (av != null) {
				ViewImage.this.showExifInfo(av);
			} else {
				Log.e(TAG, "No anchor view");
			}
			return (true);
		}

		@Override
		public View onCreateActionView() {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			View view = layoutInflater.inflate(R.layout.details_ap, null);

			ImageButton imageButton = (ImageButton) view
					.findViewById(R.id.button);
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewImage.this.controlsHandler
							.removeCallbacks(ViewImage.this.hideControlsRunnable);
					onPerformDefaultAction();
				}
			});

			return view;
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = true;
		resetHideTimer();

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
		swipeNext();
    	} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
		swipePrevious();
        } else {
        	if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
        		if (infoViewState){
        			infoViewState = false;
        		} else {
        			infoViewState = true;
        		}
        		setControlsVisibility(View.VISIBLE);
        		setInfoViewVisibility(infoViewState);
        	}
        	handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
