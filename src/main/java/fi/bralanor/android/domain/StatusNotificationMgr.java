package fi.bralanor.android.domain;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.RxUploadInfo;
import fi.bralanor.android.StatusMsg;
import fi.bralanor.android.activities.StatusActivity;
import fi.bralanor.android.activities.UploadActivity;
import fi.bralanor.android.media.MediaManager;
import fi.bralanor.android.utils.ImageUtils;
import fi.bralanor.api.util.EyeFiApiConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract base class to be used for updates of current state and progress of upload.
 * class sets up custom notifications on the notification bar.
 */
public abstract class StatusNotificationMgr {
    public static final String TAG = "StatusNotificationMgr";

    /**
     *  keep track of notifications we've worked with. used for upload status handling. maps to
     *  file name
      */
    public static Map<String, NotificationInfo> notifications
            = new ConcurrentHashMap<String, NotificationInfo>();


    // beam icons cycled while a transfer is in progress
    private static final int[] beamIcons = {R.drawable.beams, R.drawable.beams2, R.drawable.beams3,
                                     R.drawable.beams4};
    // when getting rx upload progress , this is the number of ids we reserve to be used by
    // notifications
    protected int startingNotifyId = 0;
    protected int notifyRange = 0;
    protected int lastNotifyId = -1;
    protected boolean consolidateNotifications;
    protected NotificationManager mNotificationManager;
    protected String currentThumbpath;
    protected int nextRxUploadId;
    protected Context mContext;
    // switch to control notifications
    protected boolean enableNotification = true;
    protected int notificationType;
    protected static final int SUCCESS = 1;
    protected static final int PROGRESS = 2;
    protected static final int ERROR = 3;
    protected static final int INTERRUPTED = 4;
    protected static final int CONNECTING = 5;
    protected static final int STATUS = 6;
    protected static final int UPLOAD = 7;
    protected static final int DOWNLOAD = 8;
    protected static final int TRANSFER = 9;
    protected static final int DIRECT_MODE = 10;
    protected static final int INTERRUPTED_USER_PREF = 11;
    protected static final int INTERRUPTED_MEDIA_OFFLINE= 12;
    protected static final int NOTIFY_TYPE_CARD = 1;
    protected static final int NOTIFY_TYPE_SERVER = 2;
    protected static final int NOTIFY_TYPE_DOWNSYNC = 3;

    /**
     * The system NotificationManager is fetched once, and all posting and cancelling goes through
     * it.
     */
    public StatusNotificationMgr(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager)mContext.
                getSystemService(Context.NOTIFICATION_SERVICE);
        // The counter is seeded from startingNotifyId only here. setNotifyId later changes the
        // base and wrap point but leaves nextRxUploadId where it is.
        nextRxUploadId = startingNotifyId;
    }

    /**
     * Cancels all notifications and clears the tracked notification state.
     */
    public void cancelAllNotifications() {
        mNotificationManager.cancelAll();
        // The map is cleared along with the status bar, so the next update creates fresh entries
        // instead of reusing cancelled Notification objects.
        notifications.clear();
    }

    /**
     * sets starting id for all notifications
     *
     * @param id
     */
    public void setNotifyId(int id) {
        startingNotifyId = id;
    }

    /**
     * enables or disables status bar updates
     *
     * @param b
     */
    public void enableUpdates(boolean b) {
        enableNotification = b;
    }

    /**
     * sets whether status bar shows progress as consolidated across all files or progress of each
     * file
     *
     * @param b
     */
    public void setConsolidate(boolean b) {
        consolidateNotifications = b;
    }

    /**
     * get notify status string for id passed
     *
     * @param statusId
     * @param uploadInfo
     * @return
     */
    protected String getNotifyStatus(int statusId, RxUploadInfo uploadInfo) {
        int id;
        switch (statusId) {
            case STATUS:
                id = R.string.notifyStatus;
                break;
            case CONNECTING:
                id = R.string.notifyConnecting;
                break;
            case SUCCESS:
                id = R.string.notifyComplete;
                break;
            case PROGRESS:
                id = R.string.notifyBlank;
                // uploadInfo is dereferenced only for PROGRESS, so other status ids accept null.
                // PROGRESS shows the file name, or the blank string when there is none.
                if (uploadInfo.getFileName() != null)
                    return uploadInfo.getFileName();
                break;
            case UPLOAD:
                id = R.string.notifyUpload;
                break;
            case DOWNLOAD:
                id = R.string.notifyDownload;
                break;
            case TRANSFER:
                id = R.string.notifyTransfer;
                break;
            case INTERRUPTED:
            // All interruption variants, including DIRECT_MODE, share one interrupted message.
            case DIRECT_MODE:
            case INTERRUPTED_USER_PREF:
            case INTERRUPTED_MEDIA_OFFLINE:
                id = R.string.notifyInterrupted;
                break;
            case ERROR:
                id = R.string.notifyError;
                break;
            default:
                // Unknown status ids yield an empty string rather than a resource lookup.
                return "";
        }
        return mContext.getString(id);
    }

    /**
     * @param type
     */
    protected void setNotifyType(int type) {
        notificationType = type;
    }

    /**
     * Update notification UI.
     * @param title
     * @param status
     * @param details
     * @param thumbpath
     * @param transferInProgress
     */
    public synchronized void updateOverviewNotification(CharSequence title, CharSequence status, CharSequence details,
                                                  CharSequence thumbpath, boolean transferInProgress) {
        if (enableNotification) {
            // details and thumbpath are not used in this overload; only title and status reach the
            // standard layout.
            Notification notification = new Notification(R.drawable.splash, "",
                    System.currentTimeMillis());
            Intent notificationIntent = new Intent(mContext, UploadActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                    notificationIntent, 0);
            notification.ledOffMS = 0;
            notification.contentIntent = contentIntent;
            notification.setLatestEventInfo(mContext, title, status, contentIntent);
            // 16 is Notification.FLAG_AUTO_CANCEL, so a tap clears the entry. Ongoing is added
            // only while a transfer runs, so the entry cannot be swiped away meanwhile.
            notification.flags = 16;
            if (transferInProgress)
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
            // Id 102 is fixed for the overview entry and must match cancelOverviewNotification.
            mNotificationManager.notify(102, notification);
        }
    }

    public void cancelOverviewNotification() {
        //kill notification bar
        mNotificationManager.cancel(102);
    }

    /**
     * do UI update of notification view without details or thumbnail.
     */
    public void updateOverviewNotification(CharSequence title, CharSequence status,
                                           boolean transferInProgress) {
        updateOverviewNotification(title, status, "", "", transferInProgress);
    }

    /**
     * If multiple notifications are displayed simultaneously, each one must have an id distinct
     * from all others.
     * This returns the next one.
     *
     * @return
     */
    public synchronized int getNextRxUploadNotifyId() {
        int notifyId;
        // In consolidated mode every transfer gets startingNotifyId, so one status bar entry is
        // reused.
        if (consolidateNotifications)
            notifyId = startingNotifyId;
        else {
            notifyId =  nextRxUploadId++;
            // The wrap test is an exact match after the increment. Example: start 10 and range 3
            // hand out 10, 11, 12, then 10 again. With notifyRange 0 the counter never matches and
            // keeps rising.
            if (nextRxUploadId == startingNotifyId + notifyRange)
                nextRxUploadId = startingNotifyId;
        }
        return notifyId;
    }


    protected void doUpdateNotification(Notification notification, RxUploadInfo uploadInfo,
                                        String thumbpath) {
        // Precondition: ensureNotificationIsSetup must already have stored an entry under this
        // file name. A missing entry leaves ninfo null and the thumb check fails. A null file name
        // throws, since ConcurrentHashMap rejects null keys.
        NotificationInfo ninfo = notifications.get(uploadInfo.getFileName());
        RemoteViews remoteView = notification.contentView;
        if (enableNotification) {
            currentThumbpath = null;
            // The second format argument is empty, so the headline carries only the progress
            // title.
            String title = String.format(mContext.getString(R.string.notifyTitle),
                    getNotifyTitle(PROGRESS), "");
            remoteView.setTextViewText(R.id.headline, title);
            String details = null;
            if (uploadInfo.getFileName() != null) {
                details = uploadInfo.getFileName();
                remoteView.setTextViewText(R.id.status_text, details);
            }
            String logInfo = "doUpdateNotification: " + title + ", details=" + details +
                    ", percent=" + uploadInfo.getPercent();
            // ledOffMS doubles as a marker here: 0 means the content view has no thumbnail yet, 1
            // means a bitmap was placed. commonSetupNewNotification resets it to 0 with each new
            // RemoteViews, so a cached ninfo.thumb is applied again on every update.
            if (notification.ledOffMS == 0) {
                if (ninfo.thumb != null) {
                    remoteView.setImageViewBitmap(R.id.status_icon, ninfo.thumb);
                    notification.ledOffMS = 1;
                } else {
                    // load the thumb once, from the given path or else from the media store
                    if (!ninfo.complete) {
                        Bitmap thumb = null;
                        if (thumbpath != null && !thumbpath.equals("")) {
                            currentThumbpath = uploadInfo.getThumbpath();
                            thumb = ImageUtils.getThumbnailBitmap(uploadInfo);
                            ninfo.complete = true;
                        } else if (uploadInfo.getFileId() != -1) {
                            MediaItem mediaItem =
                                    EyeFiAndroid.mediaMgr.getMediaItemByFileId(uploadInfo.getFileId(), 0);
                            if (mediaItem != null) {
                                thumb = MediaManager.getBitmap(mediaItem);
                                if (thumb != null) {
                                    // Scaled to fit within 160 by 100 dips, converted to pixels
                                    // for the device density.
                                    thumb = ImageUtils.scaleToFit("ImageUtils", thumb,
                                            EyeFiAndroid.convertDipsToPixels(160),
                                            EyeFiAndroid.convertDipsToPixels(100), 0.0F);
                                }
                                ninfo.complete = true;
                            }
                        }
                        if (thumb != null) {
                            remoteView.setImageViewBitmap(R.id.status_icon, thumb);
                            notification.ledOffMS = 1;
                            ninfo.thumb = thumb;
                        } else {
                            // With no thumbnail found, the app icon stands in.
                            remoteView.setImageViewResource(R.id.status_icon, R.drawable.splash50);
                        }
                    }
                }
            }
            remoteView.setProgressBar(R.id.progress_bar, 100, uploadInfo.getPercent(), false);
            updateStatusMessage(title, details, null, uploadInfo.getThumbpath(),
                    uploadInfo.getPercent(), uploadInfo.getFileId(), ninfo.complete);
        }
    }

    /**
     * common to all notifications
     */
    protected Notification commonSetupNewNotification(NotificationInfo ninfo,
                                                      RxUploadInfo uploadInfo) {
        // The icon is picked on every call. Later calls reuse the same object, swapping its icon
        // and content view.
        int beam = beamIcons[ninfo.progress];
        // change beams every 200ms (approx)
        if (ninfo.fileId < System.currentTimeMillis()) {
            beam = beamIcons[ninfo.progress++];
            // Post-increment then reset keeps the index in 0..3 for the four icons. At 3 it
            // shows beams4, becomes 4, and is set back to 0.
            if (ninfo.progress > 3)
                ninfo.progress = 0;
            ninfo.fileId = System.currentTimeMillis() + 200;
        }
        if (ninfo.notification == null) {
            ninfo.notification = new Notification(beam, "", System.currentTimeMillis());
        }
        else {
            ninfo.notification.icon = beam;
            ninfo.notification.contentView = null;
        }
        Notification notification = ninfo.notification;
        RemoteViews remoteView = new RemoteViews(mContext.getPackageName(),
                R.layout.notify_progress_bar);
        remoteView.setTextViewText(R.id.status_text, getNotifyStatus(PROGRESS, uploadInfo));
        remoteView.setProgressBar(R.id.progress_bar, 100, uploadInfo.getPercent(), false);
        notification.contentView = remoteView;
        // ongoing, auto cancel
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
        notification.ledOffMS = 0;
        notification.contentIntent = getClickActivity(PROGRESS, uploadInfo, notification);
        return notification;
    }

    /**
     * if no notification in place, create. Note that upload may be host based or card based
     * this is why upload info is passed in
     *
     * @param transferId
     *                id, such as filename, lookup the notification
     * @param uploadInfo
     *                if nothing set up, a new notification is created using the UploadInfo param.
     * @return
     */
    protected synchronized Notification ensureNotificationIsSetup(String transferId,
                                                                  RxUploadInfo uploadInfo) {
        NotificationInfo ninfo = notifications.get(transferId);
        if (ninfo == null) {
            // when consolidating, cancel the previous notification id shown
             if (consolidateNotifications && lastNotifyId != -1 &&
                    uploadInfo.notifyId != lastNotifyId) {
                 mNotificationManager.cancel(lastNotifyId);
                 lastNotifyId = -1;
             }
            ninfo = new NotificationInfo();
            ninfo.notifyId = uploadInfo.notifyId;
            ninfo.fileId = System.currentTimeMillis();
            notifications.put(transferId, ninfo);
            // Remembered so the next new transfer can cancel it. removeFinishedUploadNotification
            // resets it to -1.
            lastNotifyId = uploadInfo.notifyId;
        }
        commonSetupNewNotification(ninfo, uploadInfo);
        return ninfo.notification;
    }

    public void close() {
    }

    public void startService() {
    }

    public void stopService() {
    }

    protected abstract void configureNotification(Notification notification, Intent intent, RxUploadInfo uploadInfo);

    /**
     * @param uploadInfo
     */
    public void notifyTransactionFinish(RxUploadInfo uploadInfo) {
    }

    /**
     * @param finfo
     */
    public void notifyTransactionStart(RxUploadInfo finfo) {
        processUpdate(finfo);
    }

    /**
     * @param finfo
     */
    public void notifyTransactionStartBody(RxUploadInfo finfo) {
        processUpdate(finfo);
    }

    /**
     * do updates
     *
     * @param finfo
     */
    protected abstract void processUpdate(RxUploadInfo finfo);

    public void notifySessionComplete() {
    }

    public void notifyServiceInterrupted(RxUploadInfo uploadInfo) {
    }

    public void notifyServiceError() {
    }

    /**
     * get notify title string for id passed
     *
     * @param titleId
     * @return
     */
    protected abstract String getNotifyTitle(int titleId);

    /**
     * @param type
     * @param uploadInfo
     * @param notification
     * @return
     */
    protected PendingIntent getClickActivity(int type, RxUploadInfo uploadInfo, Notification notification) {
        // x2_user decides which activity a tap opens, for every notification type.
        Class cl_upload = EyeFiAndroid.x2_user ? StatusActivity.class : UploadActivity.class;
        Intent intent = new Intent(mContext, cl_upload);
        PendingIntent contentIntent;
        switch(type) {
            case  SUCCESS:
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fi.bralanor.android.UPLOAD_INFO_ID", uploadInfo);
                // The notify id is the request code, so each upload gets its own PendingIntent,
                // and its extras are refreshed when that id is reused.
                contentIntent = PendingIntent.getActivity(
                        mContext, uploadInfo.notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case  INTERRUPTED:
            case  ERROR:
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                contentIntent = PendingIntent.getActivity(
                        mContext, 0, intent, 0);
                break;
            default:
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The subclass must fill the intent before getActivity below, because the
                // PendingIntent captures the intent as it is at creation.
                configureNotification(notification, intent, uploadInfo);
                contentIntent = PendingIntent.getActivity(
                        mContext, 0, intent, 0);
                break;
        }
        return contentIntent;
    }

    /**
     * @param transferId
     * @param notifyId
     */
    protected void removeFinishedUploadNotification(String transferId, int notifyId) {
        // Cancels the id the caller passes, which need not be the one stored in ninfo. A missing
        // entry is tolerated.
        NotificationInfo ninfo = notifications.remove(transferId);
        mNotificationManager.cancel(notifyId);
        // make available for GC
        if (ninfo != null)
            ninfo.thumb = null;
        // Cleared so the next consolidated setup does not cancel an id that is already gone.
        lastNotifyId = -1;
    }

    /**
     * an update for status bar
     *
     * @param headline
     * @param status1
     * @param status2
     * @param thumbpath
     * @param progress
     * @param encodedFileId
     * @param loadThumbnail
     * @return
     */
    protected StatusMsg updateStatusMessage(String headline, String status1, String status2,
                                            String thumbpath, int progress, long encodedFileId, boolean loadThumbnail) {
        StatusMsg statusMsg = new StatusMsg();
        statusMsg.headline = headline;
        statusMsg.status1 = status1;
        statusMsg.status2 = status2;
        statusMsg.progress = progress;
        statusMsg.thumbpath = thumbpath;
        statusMsg.encodedFileId = encodedFileId;
        // updateThumb is set only when requested; otherwise StatusMsg keeps its own default.
        if (loadThumbnail)
            statusMsg.updateThumb = 1;
        return statusMsg;
    }

    protected int statusType(RxUploadInfo uploadInfo) {
        // Unlike translateStatusCode, -16 maps to STATUS here, and every non-zero code other than
        // -16 is ERROR.
        int statusCode = uploadInfo.getStatusCode();
        switch(statusCode) {
            case 0:
                statusCode = SUCCESS;
                break;
            case EyeFiApiConstants.EYEFI_UPLOADER_PAUSED_DIRECTMODE:
                statusCode = STATUS;
                break;
            default:
                statusCode = ERROR;
                break;
        }
        return statusCode;
    }

    /**
     * maps upload status to notification status.
     *
     * @param statusCode
     * @return
     */
    protected int translateStatusCode(int statusCode) {
        int status;
        // Codes not listed fall to ERROR, and 0 is the only success.
        switch (statusCode) {
            case 0:
                status = SUCCESS;
                break;
            case 500:
                // notify state was interrupted
                status = INTERRUPTED;
                break;
            case EyeFiApiConstants.EYEFI_UPLOADER_PAUSED_DIRECTMODE:
                status = DIRECT_MODE;
                break;
            case EyeFiApiConstants.EYEFI_UPLOADER_PAUSED_OFF:
            case EyeFiApiConstants.EYEFI_UPLOADER_PAUSED_USERPREF:
                status = INTERRUPTED_USER_PREF;
                break;
            case EyeFiApiConstants.EYEFI_UPLOADER_PAUSED_MEDIA_OFFLINE:
                status = INTERRUPTED_MEDIA_OFFLINE;
                break;
            default:
                status = ERROR;
                break;
        }
        return status;
    }

    /**
     * Check upload status and notify user
     *
     * @param uploadInfo
     * @param lastNotifyId
     */
    protected void notifyTransferFinished(RxUploadInfo uploadInfo, int lastNotifyId) {
        if (enableNotification) {
            int status = translateStatusCode(uploadInfo.getStatusCode());
            String title = String.format(
                    mContext.getString(R.string.notifyTitle),
                    getNotifyTitle(status), getNotifyStatus(status, uploadInfo));
            int icon = R.drawable.splash;
            // Only ERROR and INTERRUPTED get the warning icon. DIRECT_MODE and the other
            // interrupted kinds keep the normal icon.
            switch (status) {
                case ERROR:
                case INTERRUPTED:
                    icon = R.drawable.warning;
                    break;
            }
            long when = System.currentTimeMillis();
            Notification notification = new Notification(icon, "", when);
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            String details;
            // Details depend on the raw status code, so only code 0 counts as success, matching
            // the SUCCESS mapping.
            if (uploadInfo.getStatusCode() == 0)
                 details = getSuccessfulDetails(uploadInfo);
            else
                 details = getFailedDetails(uploadInfo);
            // SUCCESS, ERROR and INTERRUPTED build their tap intent without configureNotification.
            // Every other status goes through the subclass hook.
            notification.setLatestEventInfo(mContext, title, details,
                    getClickActivity(status, uploadInfo, notification));
            // still marks last notification for clear
            mNotificationManager.notify(lastNotifyId, notification);
            this.lastNotifyId = lastNotifyId;
            updateStatusMessage(title, details, null, uploadInfo.getThumbpath(),
                    uploadInfo.getStatusCode() == 0 ? 100 : 0, uploadInfo.getFileId(), false);
        }
    }


    /**
     * Average upload status. Depending on subclass, the notification
     * might have some cumulative percent progress. This is an arbitrary value for the subclass
     * to compute
     *
     * @param notification
     * @param uploadInfo
     */
    protected void updateNotification(Notification notification, RxUploadInfo uploadInfo) {
    }

    /**
     * status to notify user of successful upload
     *
     * @param uploadInfo
     * @return
     */
    protected String getSuccessfulDetails(RxUploadInfo uploadInfo) {
        return String.format("%s", uploadInfo.getFileName());
    }

    /**
     * status to notify user of unsuccessful upload
     *
     * @return
     * @param uploadInfo
     */
    protected String getFailedDetails(RxUploadInfo uploadInfo) {
        String details;
        String errorMsg = uploadInfo.getStatusMessage();
        // A null or empty message falls back to the formatted numeric code. Otherwise the file
        // name is prefixed to the message.
        if (errorMsg == null || errorMsg.equals(""))
            details = String.format(
                    mContext.getString(R.string.notifyErrorCode),
                    uploadInfo.getStatusCode());
        else
            details = uploadInfo.getFileName() + ": " + uploadInfo.getStatusMessage();
        return details;
    }
}
