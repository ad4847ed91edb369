package fi.bralanor.android.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import fi.bralanor.android.CardReceiveInfo;
import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.EyeFiUploadEventProcessor;
import fi.bralanor.android.ISystemEventCallbacks;
import fi.bralanor.android.IUploadEventCallbacks;
import fi.bralanor.android.R;
import fi.bralanor.android.RxUploadInfo;
import fi.bralanor.android.components.ActionItem;
import fi.bralanor.android.components.QuickAction;
import fi.bralanor.android.domain.MediaItem;
import fi.bralanor.android.media.MediaManager;
import fi.bralanor.android.services.ConnectivityTask;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.ImageUtils;
import fi.bralanor.android.utils.MimeType;
import fi.bralanor.card.receiver.IEyeFiCardEventCallbacks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseMediaViewActivity extends BaseActivity implements ISystemEventCallbacks, IUploadEventCallbacks, IEyeFiCardEventCallbacks {
	private int currentNotifyId;
	private View shareButton;
	private View deleteButton;
	AlertDialog.Builder dialogBuilder;
	private EyeFiUploadEventProcessor uploadEventProcessor;

	private ImageView rxImageView;
	private ImageView directModeIconView;
	private TextView filenameView;
	private TextView statusView;
	private ProgressBar progressBar;
	public TextView navTitle;
	private ViewGroup slidingDrawer;
	private boolean thumbnailShown = false;
	private boolean multiSelectMode = false;
	private boolean hasReceiveBar = false;
	protected int noofScans = 0;
	
	private CardReceiveInfo cardReceiveInfo = null;
	private final Runnable scanRunnable = new Runnable() {
		@Override
		public final void run() {
			BaseMediaViewActivity.this.sendBroadcast(new Intent("fi.bralanor.android.events.EyeFiCheckForSoftAP"));
			if (BaseMediaViewActivity.this.noofScans < 10)
				handler.postDelayed(BaseMediaViewActivity.this.scanRunnable, 8000);
			else
				handler.postDelayed(BaseMediaViewActivity.this.scanRunnable, 14000);
			noofScans++;
		}
	};
	final Handler handler = new Handler();
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public final void onClick(final View v) {
			final int id = v.getId();
			if (id == R.id.share) {
				onShareClick(v);
			} else if (id == R.id.delete) {
				onDeleteClick(v);
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityPaused = false;
		cardReceiveInfo = EyeFiAndroid.cardRcvInfo;
	}

	private final void refreshReceiveBar(final CardReceiveInfo cardRcvInfo) {
		if (this.hasReceiveBar) {

			this.rxImageView      = (ImageView)findViewById(R.id.rximage);
			this.filenameView         = (TextView)findViewById(R.id.filename);
			this.statusView       = (TextView)findViewById(R.id.status);
			this.progressBar      = (ProgressBar)findViewById(R.id.progress);

			this.filenameView.setText(getString(R.string.rxidle));
			this.slidingDrawer = (ViewGroup) findViewById(R.id.SlidingDrawer);
			this.directModeIconView = (ImageView)findViewById(R.id.directModeIcon);

			final Bitmap image = cardRcvInfo.getImage();
			final int progressPercent = cardRcvInfo.getProgress();
			final String filename = cardRcvInfo.getFilename();
			final String rxStatusMsg = cardRcvInfo.getStatusMsg();

			String msg = "CR_returnToIdleOrLastState()  progress:"+progressPercent +" status:"+ rxStatusMsg;

			if (image != null && progressPercent == 100) { //leave screen as it was (last data known by cardRcvInfo)

				msg = "CR_ show last_data cardRcvInfo:"+cardRcvInfo.toString();

				this.rxImageView.setImageBitmap(image);
				this.filenameView.setText(filename);
				this.statusView.setText(rxStatusMsg);
				statusView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);

				msg = "transfer complete fileCount=" + cardReceiveInfo.getFileCounter();
			} else { //go to IDLE status

				this.filenameView.setText(getString(R.string.rxidle));
				this.statusView.setText("");

				final Resources res = getApplicationContext().getResources();
				Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.no_image);
				this.rxImageView.setImageBitmap(bm);

				cardReceiveInfo.resetFileCounter();
				this.progressBar.setVisibility(View.GONE);
				this.currentNotifyId = 0;

				msg = "CR_ show idle cardRcvInfo:"+cardRcvInfo.toString();
			}
			final boolean eyeFiCardPresent = ConnectivityTask.isEyefiCardConnected(EyeFiAndroid.mContext);

			if (eyeFiCardPresent) {
				this.directModeIconView.setVisibility(View.VISIBLE);
			} else {
				this.directModeIconView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (unregistered() && !EyeFiAndroid.mobiCardRegistered) {
			Log.i("BaseMediaViewActivity", "Device is unregistered. Sending to AuthActivity mobi");
			final Intent intent = new Intent(this, AboutApplication.class);
			if (EyeFiAndroid.x2_user) {
				Log.i("BaseMediaViewActivity", "Device is unregistered. Sending to AuthActivity");
				intent.putExtra("sign_in_mode", 2);
			}
			startActivity(intent);
			finish();
			return;
		}

		View v = findViewById(R.id.share);
		if (v instanceof ImageButton) {
			((ImageButton) v).setOnClickListener(buttonListener);
		} else {
			shareButton = v;
		}

		if (shareButton != null) {
			shareButton.setOnClickListener(buttonListener);
		}

		v = findViewById(R.id.delete);
		if (v instanceof ImageButton) {
			((ImageButton) v).setOnClickListener(buttonListener);
		} else {
			this.deleteButton = v;
		}

		if (deleteButton != null) {
			deleteButton.setOnClickListener(buttonListener);
		}

		this.refreshReceiveBar(cardReceiveInfo);

		if (this.hasReceiveBar && uploadEventProcessor == null) {
			uploadEventProcessor = new EyeFiUploadEventProcessor(this);
			uploadEventProcessor.initialize(getApplicationContext());
			uploadEventProcessor.setSystemEventCallback(this);
			uploadEventProcessor.setCardEventCallback(this);
		}

		navTitle = (TextView) findViewById(R.id.navtitle);
		
		if (EyeFiAndroid.isSdcardMounted() == true && 
				EyeFiAndroidUtils.isStorageSpaceAvailable(10485760L) == 0) {

			EyeFiAndroid.appState.setMediaState(false, 2);
			
		} else {

			sendBroadcast(new Intent("fi.bralanor.android.events.EyeFiCheckForSoftAP"));
			handler.removeCallbacks(scanRunnable);
			handler.postDelayed(scanRunnable, 11000);
			
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (hasReceiveBar) {
			if (uploadEventProcessor != null)
				uploadEventProcessor.disableEvents(getApplicationContext());
		}
	}

	@Override
	protected void onPause() {
		noofScans = 4;
		handler.removeCallbacks(scanRunnable);
		super.onPause();
		activityPaused = true;
		if (hasReceiveBar && uploadEventProcessor != null) {
			uploadEventProcessor.disableEvents(getApplicationContext());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityPaused = false;
		if (!unregistered() || EyeFiAndroid.mobiCardRegistered) {
			handler.removeCallbacks(scanRunnable);
			handler.postDelayed(scanRunnable, 11000);
			if (hasReceiveBar && progressBar != null) {
				setInMultiSelectMode(multiSelectMode);
			}
			if (uploadEventProcessor != null) {
				uploadEventProcessor.enableEvents(getApplicationContext());
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (uploadEventProcessor != null) {
			uploadEventProcessor.close(getApplicationContext());
			uploadEventProcessor = null;
		}
	}

	protected void onDeleteClick(final View v) {
	}

	protected void handleInfoClick() {
	}

	protected final void handleMultiToggleClick() {
		if (isInMultiSelectMode()) {
			setInMultiSelectMode(false);
		} else {
			setInMultiSelectMode(true);
		}
	}

	//Shows a popup listing the activities able to handle the share intent, Eye-Fi ones last
	protected final void toSharePage(final List<Long> ids, final View anchor) {
		_shareIntent = EyeFiAndroidUtils.getShareIntent(ids, null);
		final PackageManager pm = getApplicationContext().getPackageManager();
		final List<ResolveInfo> activities = pm.queryIntentActivities(_shareIntent != null ? _shareIntent : new Intent(), 0);
		final QuickAction quickAction = new QuickAction(anchor);

		for (ResolveInfo resolveInfo : activities) {
			final ActionItem item = new ActionItem();
			item.icon = resolveInfo.loadIcon(pm);
			item.title = (String) resolveInfo.loadLabel(pm);
			item.componentName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
			item.listener = new QuickAction.OnClickListener() {
				@Override
				public final void onClick(final View v, final ActionItem clicked) {
					onShareItemClick(clicked);
					quickAction.dismiss();
				}
			};

			if (resolveInfo.activityInfo.packageName.indexOf("fi.bralanor.android") != -1)
				quickAction.addActionItem(item);
			else
				quickAction.addActionItemHead(item);
		}

		quickAction.setAnimStyle(3);
		quickAction.enableArrow(false);
		quickAction.show();
	}

	private void onShareItemClick(final ActionItem clicked) {
		if(clicked != null && _shareIntent != null) {

			final Map<String, String> params = new HashMap<String, String>();

			if(clicked.componentName != null) {
				final String pkgName = clicked.componentName.getPackageName();

				if(pkgName != null && pkgName.indexOf("fi.bralanor.android") != -1)
					FlurryAgent.logEvent("ShareToEyeFi");
				else {
					params.put("ShareComponent", pkgName == null ? "Unknown" : pkgName);
					FlurryAgent.logEvent("ShareIntent", params, false);
				}
			} else {
				params.put("ShareComponent", "Unknown");
				FlurryAgent.logEvent("ShareIntent", params, false);
			}

			_shareIntent.setComponent(clicked.componentName);
			startActivity(_shareIntent);
		}
	}


	private Intent _shareIntent;

	public final boolean isInMultiSelectMode() {
		return this.multiSelectMode;
	}

	protected abstract void onMultiselectModeChange(boolean inMultiMode);

	protected abstract void onShareClick(View v);

	public final boolean setInMultiSelectMode(final boolean doMulti) {
		multiSelectMode = doMulti;
		onMultiselectModeChange(multiSelectMode);

		if (this.multiSelectMode) {
			this.slidingDrawer.setVisibility(View.GONE);
		} else {
			this.slidingDrawer.setVisibility(View.VISIBLE);
		}
		return multiSelectMode;
	}
	protected boolean activityPaused;

	protected final boolean unregistered() {
		return EyeFiAndroid.unregistered;
	}

	private final void setupBarForUpload(final RxUploadInfo rxInf,
			final CardReceiveInfo cardReceiveInf) {
		this.currentNotifyId = rxInf.getNotifyId();
		cardReceiveInf.setFilename(rxInf.getFileName());
		cardReceiveInf.setStatusMsg("");
		cardReceiveInf.setProgress(0);
		cardReceiveInf.recycleImage();

		this.filenameView.setText(rxInf.getFileName());
		this.progressBar.setProgress(0);
		this.statusView.setText("");
		this.progressBar.setVisibility(View.VISIBLE);
		this.thumbnailShown = false;
		final Resources res = getApplicationContext().getResources();
		final Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.no_image);
		this.rxImageView.setImageBitmap(bm);
		String msg = "setupBarInfo() for:"+rxInf.getFileName();
	}

	public void processReceiveUploadStart(final RxUploadInfo rxInf) {

		String msg = "processReceiveUploadStart: " + rxInf.getNotifyId() +
				" filename=" + rxInf.getFileName() + " thumbpath=" + rxInf.thumbpath;
		if (this.currentNotifyId == 0) {

			setupBarForUpload(rxInf, cardReceiveInfo);
		}
	}

	public void processReceiveUploadStartBody(final RxUploadInfo rxInf) {
	}

	//Entries with a zero statusCode are successful uploads
	public void processReceiveUploadFinish(final RxUploadInfo rxInf) {

		if (rxInf == null)
			return;

		if (rxInf.isComplete() && rxInf.getStatusCode() == 0) {

			String msg = "CR_processReceiveUploadFinish: incrementing from prevCounter=" + cardReceiveInfo.getFileCounter();
			cardReceiveInfo.incFileCounter();
			int fileCount = cardReceiveInfo.getFileCounter();
			msg = "CR_processReceiveUploadFinish: " + " filename=" + rxInf.getFileName() + " newCounter?:"+fileCount;
		}

		currentNotifyId = 0;
		if (rxInf.isComplete()) {
			progressBar.setVisibility(View.GONE);

			if (rxInf.getStatusCode() == 0) {
				cardReceiveInfo.setProgress(100);
				int fCount = cardReceiveInfo.getFileCounter();
				String rxStatusMsg = null;
				if (fCount == 1)
					rxStatusMsg = getString(R.string.xferOneItem);
				else
					rxStatusMsg = String.format(getString(R.string.xferItems), fCount);

				cardReceiveInfo.setStatusMsg(rxStatusMsg);

				filenameView.setText(rxInf.getFileName());
			} else {
				//Failed upload: keep the file name and an error status message
				Integer statusCode = rxInf.getStatusCode();
				String rxFileName = rxInf.getFileName();
				rxFileName = (rxFileName == null)?"":rxFileName;
				cardReceiveInfo.setFilename(rxFileName);
				String rxStatusMsg = rxInf.getStatusMessage();
				rxStatusMsg = (rxStatusMsg == null) ?
						EyeFiAndroidUtils.translateStatusCode(statusCode.intValue()):
						rxStatusMsg;

				cardReceiveInfo.setStatusMsg(getString(R.string.notifyStatus) + ": " + rxStatusMsg);
			}

			statusView.setText(cardReceiveInfo.getStatusMsg());
			thumbnailShown = false;
			statusView.setVisibility(View.VISIBLE);
		}
	}

	//It could be the first upload notification for this filename
	public void processReceiveUploadUpdate(final RxUploadInfo rxInf) {
		if (rxInf == null)
			return;

		int newNotifyId = rxInf.getNotifyId();

		if (rxInf != null && cardReceiveInfo.checkIfSameFileName(rxInf.getFileName())) {

			if (this.currentNotifyId == 0) {
				String msg = "ResumeUpdate: " + rxInf.getNotifyId() + " filename=" + rxInf.getFileName();
				setupBarForUpload(rxInf, cardReceiveInfo);
			}

			if (this.thumbnailShown == false) {
				Bitmap bitmap = null;
				String thumbpath;
				String path;
				
				//First check if a thumbnail was supplied
				if (rxInf.getThumbpath() != null) {
					bitmap = ImageUtils.getThumbnailBitmap(rxInf);

					//If we failed to get the thumbnail bitmap then use a default bitmap based on video or image type
					if (bitmap == null) {
						thumbpath = rxInf.getThumbpath();
						path = (thumbpath != null)?thumbpath:rxInf.getPath();
						int mimetype = EyeFiMediaInfo.getEncodedMimeTypeFromPath(path);
						if (mimetype == 2) {

							final Resources res = getApplicationContext().getResources();
							bitmap = BitmapFactory.decodeResource(res, R.drawable.film);
						} else {

							final Resources res = getApplicationContext().getResources();
							bitmap = BitmapFactory.decodeResource(res, R.drawable.android_palmtree_1);
						}
					}
					rxImageView.setImageBitmap(bitmap);
					rxImageView.setVisibility(View.VISIBLE);
					cardReceiveInfo.setImage(bitmap);
					thumbnailShown = true;
				} else if (rxInf.getPath() != null){

					path = rxInf.getPath();
					int mimetype = EyeFiMediaInfo.getEncodedMimeTypeFromPath(path);
					switch (mimetype) {
					case 2:

						final Resources res = getApplicationContext().getResources();
						bitmap = BitmapFactory.decodeResource(res, R.drawable.film);
						break;
					case 4:

						final Resources resp = getApplicationContext().getResources();
						bitmap = BitmapFactory.decodeResource(resp, R.drawable.android_palmtree_1);	
						break;
					}

					if (bitmap != null) {
						rxImageView.setImageBitmap(bitmap);
						rxImageView.setVisibility(View.VISIBLE);
						cardReceiveInfo.setImage(bitmap);
						thumbnailShown = true;
					}
				}
			}
			if (this.currentNotifyId == newNotifyId) {
				progressBar.setProgress(rxInf.getPercent());
				cardReceiveInfo.setProgress(rxInf.getPercent());
			}
		} else {
			Log.w("BaseMediaViewActivity", "CR_not rxInf==null or diffenent file name. (skip update).");
		}
	}

	@Override
	public void onUploaderServiceStart() {
	}

	@Override
	public void onUploaderServiceStop() {
	}

	@Override
	public void onUploaderServiceStartUpload(final RxUploadInfo info) {
	}

	public void onUploaderServiceStartBody(final RxUploadInfo rxInfo) {
	}

	@Override
	public void onUploaderServiceProgressUpload(final RxUploadInfo info) {
		if (info != null)
			onUpdateViewStatus(info.getFileId());
	}

	@Override
	public void onUploaderServiceInterruptedUpload(final RxUploadInfo info) {
	}

	@Override
	public void onUploaderServiceFinishUpload(final RxUploadInfo info) {
	}

	@Override
	public void onUploaderServiceUploadSessionComplete() {
	}

	@Override
	public void onUploaderServiceError() {
	}

	@Override
	public void onReceiverServiceStart(){

		if (cardReceiveInfo != null) {
			cardReceiveInfo.resetFileCounter();
		}
	}

	@Override
	public void onReceiverServiceStop(){

		if (cardReceiveInfo != null) {
			String msg = "CR_onReceiverServiceStop ending with total files :" + cardReceiveInfo.getFileCounter();
			cardReceiveInfo.resetFileCounter();
			cardReceiveInfo.recycleImage();
			cardReceiveInfo.setProgress(0);
			this.refreshReceiveBar(cardReceiveInfo);
		}
	}


	@Override
	public void onReceiverServiceStartUpload(final RxUploadInfo info) {

		processReceiveUploadStart(info);
	}


	@Override
	public void onReceiverServiceStartBody(final RxUploadInfo info) {
		processReceiveUploadStartBody(info);
	}


	@Override
	public void onReceiverServiceProgressUpload(final RxUploadInfo info) {

		processReceiveUploadUpdate(info);
	}

	@Override
	public void onReceiverServiceInterruptedUpload(final RxUploadInfo info) {
	}

	@Override
	public void onDownsyncServiceStart() {
	}

	@Override
	public void onDownsyncServiceStop() {
	}

	@Override
	public void onDownsyncServiceStartDownload(final RxUploadInfo info) {
	}

	@Override
	public void onDownsyncServiceProgress(final RxUploadInfo info) {
	}

	@Override
	public void onDownsyncServiceInterrupted(final RxUploadInfo info) {
	}

	@Override
	public void onDownsyncServiceFinishDownload(final RxUploadInfo info) {
	}

	@Override
	public void onDownsyncServiceSessionComplete() {
	}

	@Override
	public void onDownsyncServiceError() {
	}

	
	@Override
	public void onCardAvailable(final int cardCount, final String ssid) {

		if(cardCount == 1) {
			if (dialogBuilder != null || !EyeFiAndroid.listenerEnabled)
				return;

			if(EyeFiAndroid.softapActiveCheck) {
				EyeFiAndroid.enableActiveListening(true);
				return;
			}
		}

		handler.removeCallbacks(scanRunnable);

		final StringBuilder strBuff = new StringBuilder();
		int textId = R.string.connect;
		if(cardCount > 1) {
			textId = R.string.gotoWifiSelect;
			strBuff.append(getString(R.string.cardAvailable));
		} else
			strBuff.append(String.format(getString(R.string.softapConnectWarning), ssid == null ? "Eye-Fi Card" : ssid));

		EyeFiAndroid.softapActiveCheck = true;
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(strBuff.toString());
		if(cardCount > 1) {
			dialogBuilder.setPositiveButton(getString(textId), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int whichButton) {

					final Intent intent = new Intent(BaseMediaViewActivity.this, WifiSelectActivity.class);
					startActivity(intent);

					dialogBuilder = null;
				}
			});
		} else {
			dialogBuilder.setPositiveButton(getString(textId), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int whichButton) {
					EyeFiAndroid.activeListenerEnabled = true;
					EyeFiAndroid.enableActiveListening(true);
					dialogBuilder = null;
				}
			});
		}

		dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int whichButton) {

				handler.postDelayed(scanRunnable, 31000);
				dialogBuilder = null;
			}
		});

		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				handler.postDelayed(scanRunnable, 31000);
				dialogBuilder = null;
			}
		});

		dialogBuilder.show();
	}

	public void onUpdateViewStatus(final long fileId) {
		//Override this
	}

	@Override
	public void onMediaQueued() {
		onUpdateViewStatus(-1);
	}

	@Override
	public void onReceiverServiceFinishUpload(final RxUploadInfo info) {
		final String msg = "onReceiverServiceFinishUpload() :" + info.getFileName();

		onUpdateViewStatus(info.getFileId());

		//Check to see if we need to switch to view the item (only if a Fullscreen viewer)
		if(!activityPaused) {
			MediaManager mgr = EyeFiAndroid.getMediaManager();
			mgr.setDirty();
			mgr.refresh();

			if(EyeFiAndroid.fullScreenMode) {
				MediaLookupTask task = new MediaLookupTask();
				if (android.os.Build.VERSION.SDK_INT >= 11)
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
				else
					task.execute(info);

				Log.i("BaseMediaViewActivity", "TradeShow task scheduled");
			}
		}

		processReceiveUploadFinish(info);
	}

	@Override
	public void onReceiverServiceError() {
	}

	@Override
	public void onReceiverServiceUploadSessionComplete() {

		if (cardReceiveInfo != null) {
			String msg = "CR_onReceiverServiceUploadSessionComplete() total=" + cardReceiveInfo.getFileCounter();
		}
	}

	@Override
	public void onPreferenceUpdate() {
	}

	public final View getDeleteButton() {
		return deleteButton;
	}

	public final View getShareButton() {
		return shareButton;
	}

	public final void setShareButton(final Button shareButton) {
		this.shareButton = shareButton;
	}

	public final boolean isHasReceiveBar() {
		return hasReceiveBar;
	}

	public final void setHasReceiveBar(final boolean hasReceiveBar) {
		this.hasReceiveBar = hasReceiveBar;
	}

	public final View.OnClickListener getButtonListener() {
		return buttonListener;
	}

	public final void setButtonListener(final View.OnClickListener buttonListener) {
		this.buttonListener = buttonListener;
	}

	public final int getCurrentOrientation() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getOrientation();
	}

	public final float getScreenHeight() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getHeight();
	}

	public final float getScreenWidth() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getWidth();
	}

	//Looks up the media item of a finished upload and opens it in the full screen viewer
	final class MediaLookupTask extends AsyncTask<RxUploadInfo, Void, MediaItem> {
		private RxUploadInfo uploadInfo;

		@Override
		protected final MediaItem doInBackground(final RxUploadInfo... params) {
			uploadInfo = params[0];
			if (EyeFiAndroid.fullScreenMode) {
				final String mimeType = EyeFiMediaInfo.getMimeTypeFromPath(uploadInfo.getPath());
				int mediaType;
				if (mimeType != null && mimeType.indexOf("video") != -1)
					mediaType = 2;
				else
					mediaType = 1;

				if (!activityPaused) {
					final MediaManager mgr = EyeFiAndroid.getMediaManager();
					final MimeType type = new MimeType();
					type.type = (char) mediaType;
					final MediaItem item = mgr.getMediaItemByFileId(MimeType.encodeFileId(uploadInfo.getFileId(), type), mediaType);
					if (item != null && EyeFiAndroidUtils.compareFilenames(uploadInfo.getPath(), item.path))
						return item;

					if (mediaType == 2) {
						type.type = '\u0001';
						return mgr.getMediaItemByFileId(MimeType.encodeFileId(uploadInfo.getFileId(), type), 1);
					}
					return null;
				}
			}
			return null;
		}

		@Override
		protected final void onPostExecute(final MediaItem item) {
			if (item != null && !activityPaused) {
				final MediaManager mgr = EyeFiAndroid.getMediaManager();
				Intent intent;
				if (Build.VERSION.SDK_INT >= 11)
					intent = new Intent(getApplicationContext(), ViewImageActivity.class);
				else
					intent = new Intent(getApplicationContext(), ViewImage.class);

				intent.putExtra("position", item.position);
				intent.putExtra("count", mgr.getCount());
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				String msg = "startActivity pos=" + item.position + " count " + mgr.getCount();
				startActivity(intent);
			} else {
				Log.e("BaseMediaViewActivity", "failed media lookup - not viewing this media");
			}
		}
	}
}
