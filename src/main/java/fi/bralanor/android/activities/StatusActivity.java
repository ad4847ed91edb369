/*
 * Lists queued uploads with a thumbnail, target text, size, error and live progress, and keeps
 * both the list and the navigation text current as upload events arrive. onStart opens the DAOs,
 * replaces the ImageLoader thread and runs LoadUploadsTask. That task calls setupList off the UI
 * thread to build UploadItem rows from the upload DAO and the media manager, then hands a new
 * UploadListAdapter to the ListView. Event callbacks either patch progress on the current adapter
 * or request a reload through startLoadTask, which lets only one load run at a time. The destroyed
 * flag and locking on the activity keep a background load from using DAOs after onDestroy releases
 * them.
 */
package fi.bralanor.android.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.EyeFiUploadEventProcessor;
import fi.bralanor.android.IUploadEventCallbacks;
import fi.bralanor.android.R;
import fi.bralanor.android.RxUploadInfo;
import fi.bralanor.android.components.OverlayImageView;
import fi.bralanor.android.dao.IDeviceDao;
import fi.bralanor.android.dao.IServerUploadDao;
import fi.bralanor.android.dao.sql.SqlDeviceDao;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;
import fi.bralanor.android.domain.MediaItem;
import fi.bralanor.android.domain.ServerUpload;
import fi.bralanor.android.domain.Upload;
import fi.bralanor.android.media.ImageLoader;
import fi.bralanor.android.media.ImageTrack;
import fi.bralanor.android.media.MediaManager;
import fi.bralanor.android.services.ConnectivityTask;
import fi.bralanor.android.services.UploaderService;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.MimeType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class StatusActivity extends BaseActivity implements
		IUploadEventCallbacks {

	/**
	 * Non-null while a load is running, and startLoadTask starts nothing while it is set.
	 * onPostExecute clears it only when the activity is not destroyed.
	 */
	private LoadUploadsTask loadTask;
	private IServerUploadDao uploadDao = null;
	private IDeviceDao deviceDao = null;
	private ImageLoader imageLoader;
	/**
	 * Count of type-3 uploads that the last complete setupList skipped. updateNavText reads it to
	 * decide whether to blank the status text.
	 */
	private int hiddenCount = 0;

	/**
	 * Set in onDestroy. It is volatile so the background load thread sees it and stops before
	 * touching DAOs that are being released.
	 */
	private volatile boolean destroyed = false;
	private EyeFiUploadEventProcessor uploadProcessor;
	/**
	 * Adapter currently shown, or null when the last load found no rows. It is replaced whole on
	 * each load and walked by processUploadUpdate.
	 */
	private UploadListAdapter uploadAdapter;
	/**
	 * Keeps the same list that was passed to ArrayAdapter, so getCount here and the inherited
	 * getItem both see the items setupList built.
	 */
	private final class UploadListAdapter extends ArrayAdapter<UploadItem> {
		private final List<UploadItem> items;

		public UploadListAdapter(Context context, List<UploadItem> items) {
			super(context, R.layout.queuelist_item, items);
			this.items = items;
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			String statusTxt = "";
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.queuelist_item, null);
			}

			OverlayImageView thumb = (OverlayImageView) v
					.findViewById(R.id.thumb);
			TextView headline = (TextView) v.findViewById(R.id.headline);
			TextView statusText = (TextView) v.findViewById(R.id.status_text);
			TextView extraText = (TextView) v.findViewById(R.id.extra_text);
			TextView fileSize = (TextView) v.findViewById(R.id.filesize);
			ProgressBar progress = (ProgressBar) v
					.findViewById(R.id.progress_bar);

			// The item is stored as the row's tag so onContextItemSelected can tell which upload a
			// long-pressed row stands for.
			UploadItem uploadItem = items.get(position);
			v.setTag(uploadItem);

			// upload target hint bits in the flags
			boolean toDesktop = (uploadItem.flags & 4) != 0;
			boolean fromOtherWifi = (uploadItem.flags & 2) != 0;
			boolean toStream = (uploadItem.flags & 8) != 0;

			if (uploadItem.fileName != null) {
				headline.setText(uploadItem.fileName);
			} else if (uploadItem.filePath != null) {
				headline.setText(uploadItem.filePath);
			}

			String serverName = getString(R.string.defaultOLS);;

			if (uploadItem.profileName != null) {
				serverName = uploadItem.profileName;
			}

			// Example: flags 12 (desktop and stream) gives two targets, eyefiView then desktop.
			// Flags 6 (desktop and fromOtherWifi) gives desktop then the server name. Flags 10
			// gives eyefiView then the server name.
			if (toDesktop || toStream || fromOtherWifi) {
				int targets = 0;
				if (toDesktop) {
					targets++;
				}
				if (toStream) {
					targets++;
				}
				if (fromOtherWifi) {
					targets++;
				}

				String txt = "";
				String s = "";

				// All three bits set always yields eyefiView, desktop and the server name, in that
				// order.
				if (targets == 3) {
					txt = getString(R.string.uploadingTo3);
					String destination1 = getString(R.string.eyefiView);
					String destination2 = getString(R.string.desktop);
					statusTxt = String.format(txt, destination1, destination2,
							serverName);
				} else if (targets == 2) {
					txt = getString(R.string.uploadingTo2);
					String destination1 = "";
					String destination2 = "";

					if (toStream) {
						destination1 = getString(R.string.eyefiView);
					} else {
						destination1 = getString(R.string.desktop);
					}

					if (toDesktop && toStream) {
						destination2 = getString(R.string.desktop);
					} else {
						destination2 = serverName;
					}
					statusTxt = String.format(txt, destination1, destination2);
				} else {
					// With one target, stream takes precedence over desktop. The
					// fromOtherWifi-only case falls through to the server name.
					txt = getString(R.string.uploadingTo1);
					if (toStream) {
						s = getString(R.string.eyefiView);
					} else {
						if (toDesktop) {
							s = getString(R.string.desktop);
						} else {
							s = serverName;
						}
					}
					statusTxt = String.format(txt, s);
				}
			}

			statusText.setText(statusTxt);
			String msg;
			// An error code of 0 gives empty extra text. Any other code is translated into a
			// message.
			if (uploadItem.lastError == 0) {
				msg = "";
			} else {
				msg = EyeFiAndroidUtils.translateStatusCode(uploadItem.lastError);
			}
			extraText.setText(msg);
			// The extra line is hidden only while an error-free upload shows progress. At progress
			// 0 it stays visible, even when empty.
			if (uploadItem.lastError == 0 && uploadItem.progress > 0) {
				extraText.setVisibility(View.GONE);
			} else {
				extraText.setVisibility(View.VISIBLE);
			}
			
			// Converts bytes to megabytes. For example, 3,145,728 bytes divided by 1,048,576 is
			// 3.00, shown as "3.00 MB".
			float mbFactor = 1024.0f*1024;
			float mbsize = Float.valueOf(uploadItem.fileSize).floatValue();
			mbsize = mbsize / mbFactor;
			
			fileSize.setText(String.format("%2.2f MB", mbsize));
			
			long mediaId = MimeType.encodeFileId(uploadItem.fileId, uploadItem.providerType);

            // Thumbnail request for ImageLoader. The same object becomes the thumb view's tag.
            ImageTrack track = new ImageTrack();

            track.imageid = uploadItem.fileId;
            track.thumbid = -1;
            track.loaded = false;
            track.providerType = uploadItem.providerType;
            track.mimeType = uploadItem.mimeType;
            track.orientation = uploadItem.orientation;
            track.hasGeo = false;
            track.cacheOnly = false;
            track.genOnly = false;
            track.selected = 0;
            track.uploaded = false;
            track.queued = false;
            
            String path = uploadItem.filePath;
            
            String extension = "";
            // The extension is whatever follows the last dot. A path with no dot gives an empty
            // extension.
            int i = path.lastIndexOf('.');
            if (i >= 0) {
                extension = path.substring(i + 1);
            }

            int mediatype = EyeFiMediaInfo.getMediaType(extension);

            // only photos get a thumbnail path
            if (mediatype == 1) {
                String thumbnailPath = null;

                // Example: /sd/IMG_1.JPG becomes /sd/IMG_1_thm.jpg. A dot only at index 0 keeps
                // the whole path. Other media types get a null path.
                int j = path.lastIndexOf(".");
                if (j > 0) {
                    thumbnailPath = path.substring(0, j) + "_thm.jpg";
                } else {
                    thumbnailPath = path;
                }

                path = thumbnailPath;
            } else {
                path = null;
            }
            track.path = path;
			
			thumb.setTag(track);

			// When addImage returns true, the loader thread is woken. notify must be called while
			// holding the loader's own monitor, or it throws.
			if (imageLoader.addImage(track, thumb)) {
				synchronized (imageLoader) {
					imageLoader.notify();
				}
			}
			
			// The bar is shown only once progress is above 0.
			if (uploadItem.progress > 0) {
				progress.setProgress(uploadItem.progress);
				progress.setVisibility(View.VISIBLE);
			} else {
				progress.setVisibility(View.GONE);
			}

			return v;
		}
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// These item ids, 3 and 1, are the ones onContextItemSelected switches on.
		menu.add(Menu.NONE, 3, 0, getString(R.string.deleteAllUploads));
		menu.add(Menu.NONE, 1, 0, getString(R.string.deleteUpload));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Without adapter menu info no row is known, so the base class handles the item.
		if (info == null) {
			return super.onContextItemSelected(item);
		}

		UploadItem uploadItem;
		boolean refresh = false;
		switch (item.getItemId()) {
		case 1:
			// The tag is the UploadItem that getView attached to the long-pressed row.
			uploadItem = (UploadItem) info.targetView.getTag();
			if (uploadItem != null) {
				if (uploadDao != null) {
					refresh = true;

					// Removes just this upload, keyed by its encoded media id, profile and upload
					// type, then reloads the list.
					long mediaId = MimeType.encodeFileId(uploadItem.fileId, uploadItem.providerType);

					uploadDao.deleteUpload(mediaId, uploadItem.profileId, uploadItem.uploadType);
				}

				if (refresh) {
					startLoadTask();
				}
			}
			return true;
		case 3:
			if (uploadDao != null) {

				refresh = true;
				// Removes every upload, then reloads, which leaves the no-uploads view showing.
				uploadDao.clearUploads();
			}
			if (refresh) {
				startLoadTask();
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String navBarTitle;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.queuelist);

		navBarTitle = getString(R.string.menuStatus);

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(navBarTitle);
		}

		// Disable Home key in Action Bar
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}

	/**
	 * Uses the uploader service state when it has its own text. Otherwise it falls back, in order,
	 * to geotagging, running when the server is reachable, no network when the network type is
	 * negative, and waiting.
	 */
	private void updateNavText() {
		int uploaderState = UploaderService.getUploadState();
		String text = "";
		switch (uploaderState) {
			case 1 :
				text = StatusActivity.this
						.getString(R.string.upload_paused_userpref);
				break;
			case 2 :
				text = StatusActivity.this
						.getString(R.string.upload_paused_nonetwork);
				break;
			case 4 :
				text = StatusActivity.this
						.getString(R.string.mediaServicesStopped);
				break;
			case 5 :
				text = StatusActivity.this
						.getString(R.string.upload_paused_unmounted);
				break;
			case 6 :
				text = StatusActivity.this
						.getString(R.string.upload_paused_directmode);
				break;
			default :
				if (UploaderService.isGeoTagging()) {
					text = StatusActivity.this
							.getString(R.string.GeoTagging);
				} else if (ConnectivityTask.isServerAccessible()) {
					text = StatusActivity.this.getString(R.string.Running);
				} else {
					if (ConnectivityTask.getNetworkType() < 0) {
						text = StatusActivity.this
								.getString(R.string.upload_paused_nonetwork);
					} else {
						text = StatusActivity.this
								.getString(R.string.upload_paused_waiting);
					}
				}
		}

		// The text is blanked when nothing is listed and nothing was hidden, so an empty queue
		// shows no status.
		if (hiddenCount == 0
				&& (uploadAdapter == null || uploadAdapter.getCount() == 0)) {
			text = "";
		}

		setNavBarText(text);
	}



	
	public AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public final void onItemClick(AdapterView<?> parent, View v, int pos,
				long id) {
		}
	};

	/**
	 * Bound to the looper of the thread that constructs the activity, the main thread. It is
	 * passed to ImageLoader.
	 */
	private final Handler handler = new Handler();

	
	@Override
	public void onStart() {
		Context appContext = getApplicationContext();
		super.onStart();

		// Creates only the DAOs that are null, so a second onStart reuses the open ones.
		initializeDaos(EyeFiAndroid.mContext);

		// Any loader from an earlier start is closed first, because a Thread can be started only
		// once and a fresh one is needed.
		if (imageLoader != null) {
			imageLoader.close();
		}
		imageLoader = new ImageLoader(getApplicationContext(), uploadDao,
				handler, 20, 20);
		imageLoader.setPriority(Thread.NORM_PRIORITY + 3);
		imageLoader.setName("StatusImageLoader");
		imageLoader
				.setUncaughtExceptionHandler(EyeFiAndroid.genExceptionHandler);
		imageLoader.start();

		ListView queueList = (ListView) findViewById(R.id.queueList);
		queueList.setScrollingCacheEnabled(true);
		// Long-pressing a row opens the delete menu built in onCreateContextMenu.
		registerForContextMenu(queueList);

		startLoadTask();
		uploadProcessor = new EyeFiUploadEventProcessor(this);
		uploadProcessor.initialize(getApplicationContext());
		uploadProcessor.enableEvents(getApplicationContext());

		// check if there is an existing phone upload in progress which we missed when it started
		
		if (EyeFiAndroid.currentPhoneUploadFileName != null)
		{
			// processUploadUpdate does nothing while uploadAdapter is null, so this progress only
			// shows if an adapter from an earlier load exists.
			processUploadUpdate(EyeFiAndroid.currentPhoneUploadFileName, EyeFiAndroid.currentPhoneUploadProgress, EyeFiAndroid.currentPhoneUploadProfileId);
		}
		
	}
	
	/**
	 * Runs on the load task's worker thread. It skips type-3 uploads, counting them as hidden, and
	 * skips uploads whose media item and alternate path are both missing. It returns null as soon
	 * as destroyed is seen.
	 */
	public List<UploadItem> setupList() {
        List<UploadItem> uploadItems = new ArrayList<UploadItem>();
		final MediaManager mediaManager = EyeFiAndroid.getMediaManager();

		List uploads = uploadDao.getUploadList(
                new ArrayList(), 0);
        String msg= "Found " + uploads.size() + " items";
        int hidden = 0;
		for (Upload listed : (List<Upload>) uploads) {
			ServerUpload upload = (ServerUpload) listed;
			// upload type 3 is not shown in the list
			if (upload.getUploadType() == 3) {
				++hidden;
				continue;
			}
			UploadItem uploadItem = new UploadItem();
			uploadItem.fileId = upload.getFileId();
			
			uploadItem.mimeType = (char) upload.getMimeType();
			
			// mime type 2 is video, provider types: 2 video, 1 photo
			if (uploadItem.mimeType == 2) {
				uploadItem.providerType = 2;
			} else {
				uploadItem.providerType = 1;
			}

			// Path and orientation come from the media manager while it still knows the file.
			// Otherwise the upload's stored alternate path is used, and orientation stays 0.
			MediaItem mediaItem = mediaManager
					.getMediaItemByFileId(uploadItem.fileId, uploadItem.providerType);
			if (mediaItem != null) {
				uploadItem.filePath = mediaItem.path;
				uploadItem.orientation = mediaItem.orient;
				
			} else {
				uploadItem.filePath = upload.getAltFilePath();
				if (uploadItem.filePath == null) {
					Log.i("StatusActivity", "media item deleted or missing");
					continue;
				} else {
					Log.i("StatusActivity", "media path found: " + uploadItem.filePath);
				}
			}

			if (uploadItem.filePath != null) {
				// Name and size are read from disk. File.length returns 0 for a file that does not
				// exist.
				File file = new File(uploadItem.filePath);
				uploadItem.fileName = file.getName();
				uploadItem.fileSize = file.length();
			}

			uploadItem.flags = upload.getFlags();
			uploadItem.lastError = upload.getLastError();
			uploadItem.profileId = upload.getProfileId();
			uploadItem.uploadType = upload.getUploadType();

			// Checked under the activity lock, which releaseDaos also takes, so uploadDao cannot
			// be closed between this check and getProfileName.
			synchronized (this) {
				if (destroyed) {
					uploadItems = null;
					return uploadItems;
				}

				// A positive profile id is looked up in the DAO. A zero or negative id gets a
				// special name instead.
				if (uploadItem.profileId > 0) {
					uploadItem.profileName = uploadDao.getProfileName(uploadItem.profileId);
				} else {
					uploadItem.profileName = ServerUpload.getSpecialProfileName(getApplicationContext(), uploadItem.profileId);
				}
			}
			
			uploadItems.add(uploadItem);
		}
		// Written only when the loop runs to the end, so an aborted load leaves the previous
		// count.
		hiddenCount = hidden;
		return uploadItems;
	}
    
    public void initializeDaos(Context context) {
    	if (deviceDao == null) {
			deviceDao = new SqlDeviceDao();
			deviceDao.initialize(context);
		}

		if (uploadDao == null) {
			uploadDao = new SqlServerUploadDao();
			uploadDao.initialize(context);
		}
    }

	/**
	 * Holds the same lock as setupList's profile lookup, so a running load never uses a DAO that
	 * is being closed.
	 */
	public void releaseDaos() {
		synchronized (this) {
			if (deviceDao != null) {
				deviceDao.close();
				deviceDao = null;
			}

			if (uploadDao != null) {
				uploadDao.close();
				uploadDao = null;
			}
		}
	}

	public void onPause() {
		super.onPause();
		// Events stop while paused and restart in onResume. onStart has already enabled them once
		// after creating the processor.
		if (uploadProcessor != null) {
			uploadProcessor.disableEvents(getApplicationContext());
		}
	}

	public void onResume() {
		super.onResume();
		if (uploadProcessor != null) {
			uploadProcessor.enableEvents(getApplicationContext());
		}
	}
	
	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
		// Set before anything is released, so a running load stops at its next check instead of
		// reaching closed DAOs.
		destroyed = true;

		imageLoader.close();
		imageLoader = null;

		if (uploadProcessor != null) {
			uploadProcessor.close(getApplicationContext());
			uploadProcessor = null;
		}

		releaseDaos();
	}

	/**
	 * doInBackground runs buildAdapter on a worker thread. onPostExecute then applies the result
	 * on the UI thread.
	 */
	private final class LoadUploadsTask extends AsyncTask {
		
		protected final Object doInBackground(Object args[]) {
			return buildAdapter();
		}

		protected final void onPostExecute(Object args) {
			final UploadListAdapter adapter = (UploadListAdapter) args;
			// Once destroyed, loadTask is left set, so no further load can start.
			if (!destroyed) {
				ListView contentContainer = (ListView) findViewById(R.id.queueList);
				TextView noUploadsContainer = (TextView) findViewById(R.id.no_uploads);

				// A null result shows the no-uploads view. That covers both an empty queue and a
				// load cut short by destruction.
				if (adapter != null) {
					noUploadsContainer.setVisibility(View.GONE);
					contentContainer.setVisibility(View.VISIBLE);
					contentContainer.setOnItemClickListener(mItemListener);
					contentContainer.setAdapter(adapter);
				} else {
					noUploadsContainer.setVisibility(View.VISIBLE);
					contentContainer.setVisibility(View.GONE);
				}

				updateNavText();
				
				// Clearing this lets the next startLoadTask run. A reload requested while this one
				// was running was not queued.
				loadTask = null;
			}
		}

		/**
		 * The adapter is swapped under the activity lock, the same lock processUploadUpdate holds
		 * while it walks the rows. An empty list yields a null adapter.
		 */
		private UploadListAdapter buildAdapter() {
			if (!destroyed) {
				List<UploadItem> uploadItems = setupList();

				if (uploadItems != null) {
					synchronized (StatusActivity.this) {
						if (uploadItems.size() == 0) {
							uploadAdapter = null;
						} else {
							uploadAdapter = new UploadListAdapter(
									StatusActivity.this, uploadItems);
						}
					}
					return uploadAdapter;
				}
			}

			return null;
		}
	}

	/**
	 * Rows match on profile id and file name, and every match gets the percent. For example, one
	 * file queued twice to the same profile with different upload types updates both rows.
	 */
	public synchronized void processUploadUpdate(String filename, int progress, long profileId) {
		if (filename == null) {
			return;
		}

		if (uploadAdapter == null) {
			return;
		}

		for (int i = 0; i < uploadAdapter.getCount(); ++i) {
			UploadItem item = uploadAdapter.getItem(i);
			if (item.profileId == profileId && filename.equals(item.fileName)) {
				item.progress = progress;
				uploadAdapter.notifyDataSetChanged();
			}
		}

		updateNavText();
	}

	private synchronized void startLoadTask() {
		if (loadTask == null) {
			loadTask = new LoadUploadsTask();

			// From API 11 the task goes to the thread pool executor, so it is not serialized
			// behind other AsyncTasks.
			if (Build.VERSION.SDK_INT >= 11) {
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				loadTask.execute();
			}
		}
	}

	@Override
	public void onUploaderServiceStart() {

	}

	@Override
	public void onUploaderServiceStop() {

	}

	@Override
	public void onUploaderServiceStartUpload(RxUploadInfo info) {

	}

	@Override
	public void onUploaderServiceProgressUpload(RxUploadInfo info) {
	
		if ( info != null) {
			String dbgMsg = "process update " + info.getFileName();
			
			// Progress is patched in place on the current adapter without a reload.
			processUploadUpdate(info.getFileName(), info.getPercent(), info.getProfileId());	
			updateNavText();
		}
	}

	@Override
	public void onUploaderServiceInterruptedUpload(RxUploadInfo info) {

	}

	@Override
	public void onUploaderServiceFinishUpload(RxUploadInfo info) {
		// A finished upload triggers a full reload from the DAO, unless a load is already running.
		startLoadTask();
	}

	@Override
	public void onUploaderServiceUploadSessionComplete() {

	}

	@Override
	public void onUploaderServiceError() {

	}

	@Override
	public void onReceiverServiceStart() {

	}

	@Override
	public void onReceiverServiceStop() {

	}

	@Override
	public void onReceiverServiceStartUpload(RxUploadInfo info) {

	}

	public void onReceiverServiceStartBody(RxUploadInfo info) {

	}

	@Override
	public void onReceiverServiceProgressUpload(RxUploadInfo info) {

	}

	@Override
	public void onReceiverServiceInterruptedUpload(RxUploadInfo info) {

	}

	@Override
	public void onReceiverServiceFinishUpload(RxUploadInfo info) {
		// Finished receiver uploads reload the list the same way.
		startLoadTask();
	}

	@Override
	public void onReceiverServiceUploadSessionComplete() {

	}

	@Override
	public void onReceiverServiceError() {

	}

	public void onCardAvailable(int index, String txt) {
		
	}
	
	@Override
	public void onCardGone() {

	}

	@Override
	public void onDownsyncServiceStart() {

	}

	@Override
	public void onDownsyncServiceStop() {

	}

	@Override
	public void onDownsyncServiceStartDownload(RxUploadInfo info) {

	}

	@Override
	public void onDownsyncServiceInterrupted(RxUploadInfo info) {

	}

	@Override
	public void onDownsyncServiceFinishDownload(RxUploadInfo info) {

	}

	@Override
	public void onDownsyncServiceProgress(RxUploadInfo info) {

	}

	@Override
	public void onDownsyncServiceSessionComplete() {

	}

	@Override
	public void onDownsyncServiceError() {

	}

	@Override
	public void onMediaQueued() {
		// Newly queued media reloads the list so the new uploads appear.
		startLoadTask();
	}

	/**
	 * Row model filled by setupList. Only progress changes afterwards, through
	 * processUploadUpdate, and fileSize stays 0 when no path was found.
	 */
	final static class UploadItem {
		public long fileId;
		public char mimeType;
		public char providerType;
		public int flags;
		public String fileName;
		public String filePath;
		public String profileName;
		public long fileSize;
		public int lastError;
		public long profileId;
		public int uploadType;
		public short orientation;
		public int progress;
	}


}
