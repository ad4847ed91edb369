/*
 * Holds the conditions that decide whether media services should run: battery, a manual off switch
 * and media availability. Each setter acts only when its value changes, then rebroadcasts a start
 * or stop intent through updateMediaServices. The battery setter and the two-argument media setter
 * also post or cancel tray notifications that open UploadActivity when tapped. Strings and the
 * notification manager come from the static EyeFiAndroid.mContext, while broadcasts go through the
 * context given to the constructor.
 */
package fi.bralanor.android.domain;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.R;
import fi.bralanor.android.activities.UploadActivity;
import fi.bralanor.android.utils.EyeFiAndroidConstants;

/**
 * Used to keep track of application state, like
 *  if battery is ok, or media is in bad condition.
 *  
 *  Changes start or stop the media services and
 *  post tray notifications on Android.
 */

public class AppState {
	public boolean batteryStatus = true;
	
	public boolean userOff = false;
	
	// If media is not available or not accessible for some reason
	public boolean mediaState = true;
	/**
	 * Holds one of the MEDIA_STATE_REASON values below, or 0 before any reason is given; only the
	 * two-argument setMediaState writes it.
	 */
	public int mediaStateReason = 0;
	public static final int MEDIA_STATE_REASON_OFFLINE = 1;
	public static final int MEDIA_STATE_REASON_NOSPACE = 2;
	
	private Context context;

	public AppState(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Services start only when the battery is ok and the user has not switched them off;
	 * mediaState is not part of this decision, so a media change just resends the same start or
	 * stop intent.
	 */
	private void updateMediaServices() {
		Intent intent;
		if (batteryStatus && !userOff) {
			intent = new Intent("fi.bralanor.android.events.EyeFiMediaStartServices");
			context.sendBroadcast(intent);			
		} else {
			intent = new Intent("fi.bralanor.android.events.EyeFiMediaStopServices");
			context.sendBroadcast(intent);			
		}
	}

	/**
	 * Returns true only when the battery flag actually changed. With showNotification set, a drop
	 * to false posts a low-battery notice and a return to true removes it under the same id.
	 */
	public boolean setBattery(boolean stat, boolean showNotification) {
		boolean newStat = false;
		if (batteryStatus != stat) {
			batteryStatus = stat;
			updateMediaServices();
			if (showNotification) {
				if (batteryStatus == false) {
					CharSequence contentTitle = EyeFiAndroid.mContext.getString(R.string.batteryLowMsg);
					CharSequence contentText = EyeFiAndroid.mContext.getString(R.string.batteryLowDetails);
			    	Notification notification = new Notification(R.drawable.splash, "", System.currentTimeMillis());
			    	notification.setLatestEventInfo(context, contentTitle, contentText, null);
			    	Intent notificationIntent = new Intent(EyeFiAndroid.mContext, UploadActivity.class);
			    	PendingIntent contentIntent = PendingIntent.getActivity(EyeFiAndroid.mContext,
			    	        0, notificationIntent, 0);
			    	// FLAG_AUTO_CANCEL removes the notice once the user taps it.
			    	notification.flags = Notification.FLAG_AUTO_CANCEL;
			    	notification.contentIntent = contentIntent;
			    	NotificationManager notificationMgr = 
			    		(NotificationManager) EyeFiAndroid.mContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			    	notificationMgr.notify(EyeFiAndroidConstants.BATTERY_LOW_ALERT_ID, notification);
				} else {
					NotificationManager notificationMgr = 
			    		(NotificationManager) EyeFiAndroid.mContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
					notificationMgr.cancel(EyeFiAndroidConstants.BATTERY_LOW_ALERT_ID);
				}
			}
			newStat = true;
		}
		return newStat;
	}
	
	/**
	 * Switching manual off to true sends the stop intent regardless of battery; switching back to
	 * false sends start only if the battery is ok.
	 */
	public void setManualOff(boolean pos) {
		if (userOff != pos) {
			userOff = pos;
			updateMediaServices();
		}
	}

	/**
	 * Updates availability without touching mediaStateReason or any notification.
	 */
	public void setMediaState(boolean pos) {
		if (mediaState != pos) {
			mediaState = pos;
			updateMediaServices();	
		}
	}
	
	/**
	 * The reason is stored only when the state changes, so a repeated call with the same state but
	 * a new reason is ignored.
	 */
	public void setMediaState(boolean pos, int reason) {
		if (mediaState != pos) {
			mediaStateReason = reason;
			mediaState = pos;
			updateMediaServices();
			if (mediaState == false) {
				Notification notification = new Notification(R.drawable.splash, "", System.currentTimeMillis());
				CharSequence contentTitle;
				CharSequence contentText;
				// Only the no-space reason posts a notification; the offline reason and any other
				// value change the state silently.
				switch (mediaStateReason) {
				case AppState.MEDIA_STATE_REASON_NOSPACE:
					contentTitle = EyeFiAndroid.mContext.getString(R.string.notifyTitleStatus);
					contentText = EyeFiAndroid.mContext.getString(R.string.notifyStorageFull);
					notification.setLatestEventInfo(context, contentTitle, contentText, null);
			    	Intent notificationIntent = new Intent(EyeFiAndroid.mContext, UploadActivity.class);
			    	PendingIntent contentIntent = PendingIntent.getActivity(EyeFiAndroid.mContext,
			    	        0, notificationIntent, 0);
			    	notification.flags = Notification.FLAG_AUTO_CANCEL;
			    	notification.contentIntent = contentIntent;
			    	NotificationManager notificationMgr = 
			    		(NotificationManager) EyeFiAndroid.mContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			    	notificationMgr.notify(EyeFiAndroidConstants.MEDIA_CARD_STATUS, notification);
					break;
				default: 
					break;
				}
			} else {
				// Becoming available again clears the storage notice posted earlier under the same
				// id.
				NotificationManager notificationMgr = 
		    		(NotificationManager) EyeFiAndroid.mContext.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
				notificationMgr.cancel(EyeFiAndroidConstants.MEDIA_CARD_STATUS);
			}
		}
	}
}
