/*
 * Keeps the home-screen widget in step with upload activity. onCreate builds an upload event
 * processor with this service as its callback target, and onStart opens the two SQL-backed DAOs
 * once and pushes an idle view. The callbacks below either bump the in/out counters or rebuild the
 * whole RemoteViews and push it to every instance of the widget provider through AppWidgetManager.
 * The counters live only in memory and start again at zero in a new service instance. onDestroy
 * closes the DAOs and the processor through onStop while they are open.
 */
package fi.bralanor.android.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.RemoteViews;

import fi.bralanor.android.EyeFiUploadEventProcessor;
import fi.bralanor.android.IUploadEventCallbacks;
import fi.bralanor.android.R;
import fi.bralanor.android.RxUploadInfo;
import fi.bralanor.android.activities.UploadActivity;
import fi.bralanor.android.dao.IDeviceUploadDao;
import fi.bralanor.android.dao.IServerUploadDao;
import fi.bralanor.android.dao.sql.SqlDeviceUploadDao;
import fi.bralanor.android.dao.sql.SqlServerUploadDao;

/**
 * Background service for gathering feedback from uploaders and receiver and
 * updating remote view for widget. Also communicates with widget to build up
 * view showing uploading details.
 */
public class EyeFiAppWidgetUpdateService extends Service implements
		IUploadEventCallbacks {

	/**
	 * Created in onStart and set back to null in onStop. serverUploadDao being non-null is the
	 * marker that these resources are open.
	 */
	private IServerUploadDao serverUploadDao;
	private IDeviceUploadDao deviceUploadDao;
	private EyeFiUploadEventProcessor uploadEventProcessor;
	
	/**
	 * Counts of finished incoming and outgoing transfers shown on the widget.
	 */
	private int uploadsIn;
	private int uploadsOut;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Passing this service makes the processor drive the IUploadEventCallbacks methods below.
		uploadEventProcessor = new EyeFiUploadEventProcessor(this);
		uploadEventProcessor.initialize(getApplicationContext());
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("fi.bralanor.android.UPLOADER_SERVICE_STATUS");

		// Guarded so that repeated start requests do not open the DAOs a second time.
		if (serverUploadDao == null) {
			serverUploadDao = new SqlServerUploadDao();
			deviceUploadDao = new SqlDeviceUploadDao();
			serverUploadDao.initialize(getApplicationContext());
			deviceUploadDao.initialize(getApplicationContext());
		}
		
		// Built from scratch because updateAppWidget replaces the widget's view, so the click
		// target, image and text must all be set here.
		RemoteViews remoteView = new RemoteViews(
				getApplicationContext().getPackageName(), R.layout.app_widget);

		// Clicking the widget opens the upload activity
		Intent uploadActivityIntent = new Intent(getApplicationContext(), UploadActivity.class);
		
		PendingIntent pActivity = PendingIntent.getActivity(
				getApplicationContext(), 0, uploadActivityIntent, 0);
		remoteView.setOnClickPendingIntent(R.id.app_widget_id, pActivity);
		 
		remoteView.setImageViewResource(R.id.widgetImage, R.drawable.upload_widget50);
		remoteView.setTextViewText(R.id.uploadSummary, getString(R.string.idle));
		
		// Adds the counters and pushes the finished view to the widget.
		updateCounters(remoteView);
		
	}
    
    /**
     * Closes the DAOs without null checks, so it must only run while they are open; onDestroy
     * checks this before calling it.
     */
    public void onStop() {
    	serverUploadDao.close();
    	deviceUploadDao.close();
    	serverUploadDao = null;
    	deviceUploadDao = null;
    	uploadEventProcessor.close(getApplicationContext());    	
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Skips cleanup when onStart never ran or onStop already ran, because the DAOs would be
		// null.
		if (serverUploadDao != null) {
			onStop();
		}
		super.onDestroy();
	}

	/**
	 * Counts a finished transfer as incoming or outgoing
	 * 
	 */
	private void recordUpload(boolean incoming) {
		// Changes only the counter; the widget shows the new total on the next updateWidget call.
		if (incoming) {
			setUploadsIn(getUploadsIn() + 1);
		} else {
			setUploadsOut(getUploadsOut() + 1);
		}
	}

	/**
	 * Updates uploading details to widget
	 * 
	 * @param updateUploadMessage whether to show the uploading message
	 */
	private void updateWidget(boolean updateUploadMessage) {
		// Sets the click target and image again, because the pushed view replaces the whole
		// previous one.
		RemoteViews remoteView = new RemoteViews(
				this.getApplicationContext().getPackageName(), R.layout.app_widget);
		remoteView.setOnClickPendingIntent(R.id.app_widget_id, PendingIntent.getActivity(getApplicationContext(), 0,
				new Intent(getApplicationContext(), UploadActivity.class), 0));
		remoteView.setImageViewResource(R.id.widgetImage, R.drawable.upload_widget50);

		// When false, the summary text is not set in this view at all.
		if (updateUploadMessage) {
			remoteView.setTextViewText(R.id.uploadSummary, getString(R.string.startUploading));
		} 

		updateCounters(remoteView);
	}

	private void updateCounters(RemoteViews remoteView) {
		// Each localised pattern gets its count as the format argument; for example, after three
		// finished incoming uploads the In pattern is formatted with 3.
		remoteView.setTextViewText(R.id.uploadingInSummary, String.format(
			getString(R.string.appWidgetIn), getUploadsIn()));
		remoteView.setTextViewText(R.id.uploadingOutSummary, String.format(
			getString(R.string.appWidgetOut), getUploadsOut()));

		
		
		// Update all widgets with this RemoteView
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// Addressing the provider component updates every placed instance of EyeFiAppWidget with
		// the same view.
		ComponentName thisWidget = new ComponentName(this,
				EyeFiAppWidget.class);
		appWidgetManager.updateAppWidget(thisWidget, remoteView);
	}

	public int getUploadsIn() {
		return uploadsIn;
	}

	public void setUploadsIn(int uploadsIn) {
		this.uploadsIn = uploadsIn;
	}

	public int getUploadsOut() {
		return uploadsOut;
	}

	public void setUploadsOut(int uploadsOut) {
		this.uploadsOut = uploadsOut;
	}

	@Override
	public void onReceiverServiceError() {
		// Errors, stops, completed sessions and interruptions refresh the widget without the
		// uploading message.
		updateWidget(false);
		
	}

	@Override
	public void onReceiverServiceFinishUpload(RxUploadInfo uploadInfo) {
		// A finished receive only counts as incoming; the widget is not refreshed here.
		recordUpload(true);
		
	}

	@Override
	public void onReceiverServiceProgressUpload(RxUploadInfo uploadInfo) {
		// Start and progress events refresh the widget with the uploading message.
		updateWidget(true);
		
	}

	/**
	 * Service starts, card events and body starts leave the widget untouched.
	 */
	@Override
	public void onReceiverServiceStart() {
		
	}

	@Override
	public void onCardAvailable(int transferMode, String macaddress) {
	}

	@Override
	public void onCardGone() {
		
	}

	@Override
	public void onReceiverServiceStartBody(RxUploadInfo uploadInfo) {
		
	}

	@Override
	public void onReceiverServiceStartUpload(RxUploadInfo uploadInfo) {
		updateWidget(true);
		
	}

	@Override
	public void onReceiverServiceStop() {
		updateWidget(false);
		
	}

	@Override
	public void onReceiverServiceUploadSessionComplete() {
		updateWidget(false);
		
	}

	@Override
	public void onUploaderServiceError() {
		updateWidget(false);
		
	}

	@Override
	public void onUploaderServiceFinishUpload(RxUploadInfo uploadInfo) {
		// A finished send only counts as outgoing; the widget is not refreshed here.
		recordUpload(false);
		
	}

	@Override
	public void onUploaderServiceProgressUpload(RxUploadInfo uploadInfo) {
		updateWidget(true);
	}

	@Override
	public void onUploaderServiceStart() {
		
	}

	@Override
	public void onUploaderServiceStartUpload(RxUploadInfo uploadInfo) {
		updateWidget(true);
	}

	@Override
	public void onUploaderServiceStop() {
		updateWidget(false);
		
	}

	@Override
	public void onUploaderServiceUploadSessionComplete() {		
		updateWidget(false);
	}

    /**
     * Queued media and all downsync events leave the widget and counters unchanged.
     */
    @Override
    public void onMediaQueued() {
        
    }

	@Override
	public void onDownsyncServiceProgress(RxUploadInfo uploadInfo) {
		
	}

	@Override
	public void onReceiverServiceInterruptedUpload(RxUploadInfo uploadInfo) {
		updateWidget(false);
		
	}

	@Override
	public void onUploaderServiceInterruptedUpload(RxUploadInfo uploadInfo) {
		updateWidget(false);
		
	}

    @Override
    public void onDownsyncServiceStart() {
        
    }

    @Override
    public void onDownsyncServiceStop() {
        
    }



    @Override
    public void onDownsyncServiceStartDownload(RxUploadInfo uploadInfo) {
        
    }

    @Override
    public void onDownsyncServiceInterrupted(RxUploadInfo uploadInfo) {
        
    }

    @Override
    public void onDownsyncServiceFinishDownload(RxUploadInfo uploadInfo) {
        
    }


    @Override
    public void onDownsyncServiceSessionComplete() {
        
    }

    @Override
    public void onDownsyncServiceError() {
        
    }

}
