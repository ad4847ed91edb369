/*
 * Posts status-bar notifications for uploads to the server, building on the shared logic in
 * StatusNotificationMgr. processUpdate receives each RxUploadInfo, makes sure a notification
 * exists for it, and then either refreshes the progress or removes the notification and reports
 * the finished transfer. getSuccessfulDetails turns the upload's flag bits and priority into a
 * summary naming its destinations. When the profile name is needed, it looks it up through a
 * short-lived profile DAO. Every status message built by the base class is also published in
 * EyeFiAndroid.uploadStatusMsg.
 */
package fi.bralanor.android.domain;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.RxUploadInfo;
import fi.bralanor.android.StatusMsg;
import fi.bralanor.android.dao.IDao;
import fi.bralanor.android.dao.IProfileDao;
import fi.bralanor.android.dao.sql.SqlProfileDao;
import fi.bralanor.android.utils.EyeFiAndroidConstants;
import fi.bralanor.api.domain.Profile;

import java.util.Iterator;

public class ServerNotificationMgr extends StatusNotificationMgr {

    public final static String TAG = "ServerNotificationMgr";
    // UPLOADS STUFF
    public ServerNotificationMgr(Context ctx) {
        // The base id and range are set before nextRxUploadId, so per-upload ids start at the
        // server-upload base.
        super(ctx);
        startingNotifyId = EyeFiAndroidConstants.STATUS_NOTIFICATION_SERVER_UPLOAD_ID;
        notifyRange = EyeFiAndroidConstants.STATUS_NOTIFICATION_RANGE;
        nextRxUploadId = startingNotifyId;
        // Type 2 selects the "uploading" title in getNotifyTitle.
        setNotifyType(2);
    }

    /**
     * Types 1, 3 and 4 share the upload title, type 2 uses the uploading title, and any other type
     * gets an empty string.
     */
    protected String getNotifyTitle(int notifyType) {
        String msg;
        switch (notifyType) {
        case 1:
        case 3:
        case 4:
            msg = mContext.getString(R.string.notifyUpload);
            break;
        case 2:
            msg = mContext.getString(R.string.notifyUploading);
            break;
        default:
            msg = "";
        }
        return msg;
    }

    protected void configureNotification(Notification notification, Intent notifyIntent, RxUploadInfo xfer) {
        notification.ledARGB = xfer.getNotifyId();
        // The intent carries the file name and the whole RxUploadInfo under the UPLOAD_INFO_ID
        // key.
        notifyIntent.putExtra("filename", xfer.getFileName());
        notifyIntent.putExtra("fi.bralanor.android.UPLOAD_INFO_ID", xfer);
    }

    public void processUpdate(RxUploadInfo xfer) {
        // Does nothing when notifications are disabled, when xfer is null, or when xfer has no
        // file name.
        if (enableNotification && xfer != null && xfer.getFileName() != null) {
            String fname = xfer.getFileName();
            Notification notification = ensureNotificationIsSetup(fname, xfer);
            // A completed transfer has its progress notification removed before the finished
            // notice goes out. An incomplete one is redrawn under its own id.
            if (xfer.isComplete()) {
                removeFinishedUploadNotification(fname, xfer.getNotifyId());
                notifyTransferFinished(xfer, xfer.getNotifyId());
            } else {
                doUpdateNotification(notification, xfer, xfer.getFileName());
                // Posting again with the same id replaces the existing notification rather than
                // adding a new one.
                mNotificationManager.notify(xfer.getNotifyId(), notification);
            }
        }
    }

    public void notifyTransactionFinish(RxUploadInfo xfer) {
        // xfer is marked complete even when notifications are disabled and processUpdate therefore
        // does nothing.
        xfer.setComplete(true);
        processUpdate(xfer);
    }

    /**
     * Masking with 0xe keeps flag bits 1 to 3: bit 2 means online, bit 4 means desktop unless
     * priority is 2, and bit 8 means another destination. For example, flags 0x6 with priority 1
     * set both online and desktop and select share_two_dest(desktop, online).
     */
    protected String getSuccessfulDetails(RxUploadInfo xfer) {
        String desktop = "";
        String online = "";
        int localMode = (xfer.getFlags() & 0xe);
        int pri = xfer.getPriority();
        boolean remote = (localMode & 2) != 0;
        boolean local = ((localMode & 4) != 0 && pri != 2);
        boolean other = (localMode & 8) != 0;
        String desktopFile = null;
        if (local) {
            SharedPreferences settings = mContext.getSharedPreferences("eyefi",
                    Context.MODE_PRIVATE);
            // Reads the cached desktop name, falling back to the desktop string. A stored empty
            // name is replaced by yourDesktop below.
            desktopFile = settings.getString("fi.bralanor.android.cached_desktop_id",
                    mContext.getString(R.string.desktop));
            desktop = desktopFile.length()>0 ? desktopFile  : mContext
                    .getString(R.string.yourDesktop);
        }
        if (remote) {
            online = mContext.getString(R.string.share_default_online);
            // Only priority 4 with a positive profile id swaps the generic online label for the
            // profile's title. If the profile is not found, the default label stays.
            if (pri == 4) {
                int profileId = (int) xfer.getProfileId();
                if (profileId > 0) {
                    String name;
                    IProfileDao profileDao = (IProfileDao) initializeProfileDao();
                    Profile profile = profileDao.getProfile(profileId);
                    if (profile != null) {
                        name = profile.getTitle();
                        online = name;
                    }
                    // The DAO is closed right after the single lookup, so no connection stays
                    // open.
                    close(profileDao);
                }
            }
        }
        String msg;
        // Tests the three-destination case first. Each later branch handles a smaller combination,
        // and the final else covers no destination bits at all.
        if (remote && local && other) {
            msg = String.format(mContext.getString(R.string.share_three_dest), desktop, online, "");
        } else if (remote && local) {
            msg = String.format(mContext.getString(R.string.share_two_dest), desktop, online);
        } else if (remote && other) {
            msg = String.format(mContext.getString(R.string.share_two_dest), online, "");
        } else if (local && other) {
            msg = String.format(mContext.getString(R.string.share_two_dest), desktop, "");
        } else if (local && !other && !remote) {
            msg = String.format(mContext.getString(R.string.share_one_dest), desktop);
        } else if (remote && !other && !local) {
            msg = String.format(mContext.getString(R.string.share_one_dest), online);
        } else {
            msg = String.format(mContext.getString(R.string.share_one_dest), "");
        }
        return msg;
    }

    public synchronized void enableUpdates(boolean value) {
        // True only while notifications are enabled and value is false, so only disabling clears
        // the posted notifications.
        if (enableNotification && enableNotification != value) {
            if (!notifications.isEmpty()) {
                Iterator iter = notifications.keySet().iterator();
                while (iter.hasNext()) {
                    Object key = iter.next();
                    NotificationInfo xferNot = notifications.remove(key);
                    mNotificationManager.cancel(xferNot.notifyId);
                }
                notifications.clear();
            }
            // Also cancels the notification posted under the base id.
            mNotificationManager.cancel(startingNotifyId);
        }
        // The base class applies the new value whether or not anything was cancelled above.
        super.enableUpdates(value);
    }

    /**
     * Returns an initialized DAO that the caller must release through close(IDao).
     */
    protected IDao initializeProfileDao() {
        IProfileDao profileDao = new SqlProfileDao();
        profileDao.initialize(mContext);

        return profileDao;
    }

    protected void close(IDao dao) {
        // Accepts null so callers can close without checking.
        if (dao != null) {
            dao.close();
        }
    }

    /**
     * Does nothing. This class holds no open resources between calls.
     */
    public void close() {
    }

    @Override
    protected StatusMsg updateStatusMessage(String statusMsg, String status, String statusDetails,
            String tag, int icon, long badCount, boolean trigger) {
        // Stores the base class's result in the static EyeFiAndroid.uploadStatusMsg and returns
        // the same object.
        return EyeFiAndroid.uploadStatusMsg = super.updateStatusMessage(statusMsg, status,
                statusDetails, tag, icon, badCount, trigger);
        
    }
}
