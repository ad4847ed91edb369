package fi.bralanor.android.domain;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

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
public class CardNotificationMgr extends StatusNotificationMgr {
	public static final String TAG = "CardNotificationMgr";
	
	String currentFileName;
	
	int transactionState = 0;
	
	public CardNotificationMgr(Context context) {
		super(context);
		// Ids start at 200 with a range of 100. DownsyncNotificationMgr starts at 600, so the two
		// blocks do not overlap.
		startingNotifyId = EyeFiAndroidConstants.STATUS_NOTIFICATION_CARD_UPLOAD_START_ID;
		notifyRange = EyeFiAndroidConstants.STATUS_NOTIFICATION_RANGE;
		nextRxUploadId = startingNotifyId;
		setNotifyType(1);
	}
	
	/**
	 * Get title for notification based on transaction type and status.
	 */
	@Override
	public String getNotifyTitle(int stat) {	
		int resId;
		// Statuses 1, 3 and 4 get the finished title; every other status gets the in-progress one.
		switch (stat) {
		case 1:
		case 3:
		case 4:
			resId = R.string.notifyReceive;
			break;
		default:
			resId = R.string.notifyReceiving;
		}
		return mContext.getString(resId);
	}

	// For failed upload, attempt to get reason
	@Override
	protected String getFailedDetails(RxUploadInfo rupi) {
		String detailsStatus = rupi.getStatusMessage();
    	if (detailsStatus == null) {
			detailsStatus = EyeFiAndroidUtils.translateStatusCode(rupi.getStatusCode());
    	}
		return detailsStatus;
	}

	// Specialized status update for class
	@Override
	protected StatusMsg updateStatusMessage(String title, String message,
			String message2, String details, int percentage, long remainingTime,
			boolean active) {
		
		// Keeps the shared EyeFiAndroid.cardStatusMsg in step with every status update.
		return EyeFiAndroid.cardStatusMsg = super.updateStatusMessage(title, message, message2, details, percentage, remainingTime, active);
	}
	
	// Specialized notification initialization for class
	@Override
	protected void configureNotification(Notification notification, Intent notificationIntent, RxUploadInfo rupi) {
		notification.ledARGB = rupi.getNotifyId();
		notificationIntent.putExtra("thumb", rupi.getThumbpath());
		notificationIntent.putExtra("fi.bralanor.android.UPLOAD_INFO_ID", rupi);
	}
	
	@Override
	synchronized protected Notification ensureNotificationIsSetup(String fileName,
			RxUploadInfo rupi) {
		currentFileName = fileName;
		return super.ensureNotificationIsSetup(fileName, rupi);
	}
	
	/**
	 * Action to be taken at start of image transfer.
	 */
	@Override
	public void notifyTransactionStart(RxUploadInfo rupi) {
		// transactionState is only ever set to 0 in this class, so the body always runs here.
		if (transactionState == 0) {
			notifyTransactionStartBody(rupi);
		}
	}
	
	@Override
	public void notifyTransactionStartBody(RxUploadInfo rupi) {
		if (!consolidateNotifications) {
			processUpdate(rupi);
		} else {
			// With consolidation on, a start for a different file cancels and forgets the previous
			// file's notification. That leaves one card notification in the tray.
			if (currentFileName != null) {
				if (!currentFileName.equals(rupi.getFileName())) {
					// Clear out notification that's not in use - this is an inactive transfer
					String debugMessage = "New transfer started: " + rupi.getFileName();
					NotificationInfo noti = notifications.get(currentFileName);
					if (noti != null) {
						mNotificationManager.cancel(noti.notifyId);
					}
					notifications.remove(currentFileName);
					currentFileName = rupi.getFileName();
				}
			}
			processUpdate(rupi);
		}
	}

	/**
	 * Action to be taken at completion of image transfer.
	 */
	@Override
	public void notifyTransactionFinish(RxUploadInfo rupi) {
		// Marking the transfer complete first makes processUpdate take the removal branch.
		rupi.setComplete(true);
		processUpdate(rupi);
		transactionState = 0;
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

		// This is the index just before the last dot. For "IMG_1.JPG" the dot is at 5, so this
		// gives 4 and the prefix "IMG_". It returns when there is no dot, or when the dot is at
		// index 0 or 1.
		int extLocation = fileName.lastIndexOf(".") - 1;
		if (extLocation <= 0) {
			Log.e(TAG, "file name doesn't have an extension: " + fileName);
			return;
		} else {
			try {
				// With consolidation on, updates for a file whose prefix does not match the
				// current file are dropped.
				if (consolidateNotifications && (currentFileName != null)) {
					// Make sure it's the same file so maybe we don't see upload accumulation
					String startOfFileName = fileName.substring(0, extLocation);
					if (!currentFileName.startsWith(startOfFileName)) {
						return;
					}
				}
			} catch (StringIndexOutOfBoundsException ex) {
				// In case the file name somehow gets diced
				return;
			}	
		}

		Notification notification;

		notification = ensureNotificationIsSetup(fileName, rupi);

		int nid = rupi.getNotifyId();

		if (rupi.isComplete()) {
			String debugMessage = "Notification completed " + rupi.getNotifyId();
			removeFinishedUploadNotification(fileName, nid);
			notifyTransferFinished(rupi, nid);
			// Clearing this means the next file's start cancels nothing.
			currentFileName = null;
		} else {
			String debugMessage = "Update notification " + rupi.getNotifyId();
			doUpdateNotification(notification, rupi, rupi.getThumbpath());
			// Send the notifications
			mNotificationManager.notify(nid, notification);		
		}

	}

	/**
	 * Set/unset whether notification updates should be done.
	 */
	@Override
	synchronized public void enableUpdates(boolean flag) {
		// Clears notifications only on a change from enabled to disabled.
		if (enableNotification && (enableNotification != flag)) {
			if (!notifications.isEmpty()) {
				// Clear old notifications when turning off
				for (String key : notifications.keySet()) {
					NotificationInfo noti = notifications.remove(key);
					mNotificationManager.cancel(noti.notifyId);
				}
				notifications.clear();
			}
		}
		super.enableUpdates(flag);
	}

}
