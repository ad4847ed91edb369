package fi.bralanor.android.domain;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.RxUploadInfo;
import fi.bralanor.android.StatusMsg;
import fi.bralanor.android.utils.EyeFiAndroidConstants;
import fi.bralanor.android.utils.EyeFiAndroidUtils;

/**
 * Class that handles various task notifications, mainly to the
 * tray, if setup.
 */
public class DownsyncNotificationMgr extends StatusNotificationMgr {
	public static final String TAG = "DownsyncNotificationMgr";
	
	public DownsyncNotificationMgr(Context context) {
		super(context);
		// Ids start at 600, clear of the card manager's block at 200.
		startingNotifyId = EyeFiAndroidConstants.STATUS_NOTIFICATION_DOWNSYNC_ID;
		notifyRange = EyeFiAndroidConstants.STATUS_NOTIFICATION_RANGE;
		nextRxUploadId = startingNotifyId;
		setNotifyType(3);
	}
	
	/**
	 * Get title for notification based on transaction type and status.
	 */
	@Override
	protected String getNotifyTitle(int stat) {	
		int resId;
		// Same status-to-title mapping as CardNotificationMgr, but with download strings.
		switch (stat) {
		case 1:
		case 3:
		case 4:
			resId = R.string.notifyDownload;
			break;
		default:
			resId = R.string.notifyDownloading;
		}
		return mContext.getString(resId);
	}
	
	// Specialized notification initialization for class
	@Override
	protected void configureNotification(Notification notification, Intent notificationIntent, RxUploadInfo rupi) {
		notification.ledARGB = rupi.getNotifyId();
		notificationIntent.putExtra("thumb", rupi.getThumbpath());
		notificationIntent.putExtra("fi.bralanor.android.UPLOAD_INFO_ID", rupi);
	}
	
	protected String getStatusInfo(RxUploadInfo rupi) {
		String statusInfo = rupi.getFileName();
		if (statusInfo == null) {
			// Falls back to a generic start text while no file name is known.
			statusInfo = mContext.getString(R.string.startDownload);
		}
		return statusInfo;
	}
	
	/**
	 * Method to update notification. Calls back into class to update info on notification.
	 * @param rupi Status of transfer, to be used for generating notification.
	 */
	@Override
	public void processUpdate(RxUploadInfo rupi) {

		if (!enableNotification) {
			return;
		}

		if (rupi == null) {
			return;
		}

		String fileName = rupi.getFileName();

		if (fileName == null) {
			return;
		}

		Notification notification;

		notification = ensureNotificationIsSetup(fileName, rupi);

		// There is no consolidation or prefix check here; each file keeps its own notification
		// until it completes.
		if (rupi.isComplete()) {
			removeFinishedUploadNotification(fileName, rupi.getNotifyId());
		} else {
			doUpdateNotification(notification, rupi, rupi.getThumbpath());
			// Send the notifications
			mNotificationManager.notify(rupi.getNotifyId(), notification);		
		}

	}
	
	/**
	 * Action to be taken at start of image transfer.
	 */
	@Override
	public void notifyTransactionStart(RxUploadInfo rupi) {
		processUpdate(rupi);
	}

	/**
	 * Action to be taken at completion of image transfer.
	 */
	@Override
	public void notifyTransactionFinish(RxUploadInfo rupi) {
		// The base handling runs first, then the finished notice is posted under the same id.
		super.notifyTransactionFinish(rupi);
		
		notifyTransferFinished(rupi, rupi.getNotifyId());
	}
	
	// For failed download, attempt to get reason
	@Override
	protected String getFailedDetails(RxUploadInfo rupi) {
		String detailsStatus = rupi.getStatusMessage();
    	// An empty message counts as missing here, whereas CardNotificationMgr checks only for
    	// null.
    	if ((detailsStatus == null) || (detailsStatus.length() == 0)) {
			detailsStatus = EyeFiAndroidUtils.translateStatusCode(rupi.getStatusCode());
    	}
		return detailsStatus;
	}

	// Specialized status update for class
	@Override
	protected StatusMsg updateStatusMessage(String title, String message,
			String message2, String details, int percentage, long remainingTime,
			boolean active) {
		
		// Keeps the shared EyeFiAndroid.dlStatusMsg in step with every status update.
		return EyeFiAndroid.dlStatusMsg = super.updateStatusMessage(title, message, message2, details, percentage, remainingTime, active);
	}
}
