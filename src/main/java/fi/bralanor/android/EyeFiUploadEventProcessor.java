/*
 * Turns status broadcasts and Handler messages from the card receiver, uploader and downsync
 * services into calls on callback interfaces. enableEvents, reached through initialize, registers
 * the private receiver for a fixed list of actions, and disableEvents, reached through close,
 * removes it. onReceive matches the action string and either calls one of the check*Status
 * methods, which read an integer status code and an upload-info Parcelable from the extras and
 * switch on the code, or calls a callback directly. The upload callbacks are fixed at
 * construction, while system and card callbacks are set later and skipped while null.
 * mDirectMsgHandler maps receiver status codes the same way for Messages that bypass broadcasts.
 */
package fi.bralanor.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fi.bralanor.card.receiver.IEyeFiCardEventCallbacks;

public class EyeFiUploadEventProcessor {

	/**
	 * Called with no null check in every dispatch path, so the constructor argument must be
	 * non-null.
	 */
	private final IUploadEventCallbacks uploadEventCallbacks;
	/**
	 * Optional; preference update broadcasts are dropped while this is null.
	 */
	private ISystemEventCallbacks systemEventCallbacks;
	/**
	 * Optional; card connected and disconnected broadcasts are dropped while this is null.
	 */
	private IEyeFiCardEventCallbacks cardEventCallbacks;

	public EyeFiUploadEventProcessor(IUploadEventCallbacks uploadEventCallbacks) {
		super();
		this.uploadEventCallbacks = uploadEventCallbacks;
	}

	public void setSystemEventCallback(ISystemEventCallbacks systemEventCallbacks) {
		this.systemEventCallbacks = systemEventCallbacks;
	}

	/**
	 * Replaces any earlier callback; passing null stops card connect and disconnect dispatch.
	 */
	public void setCardEventCallback(IEyeFiCardEventCallbacks CardEventCallbacks) {
		this.cardEventCallbacks = CardEventCallbacks;
	}

	/**
	 * Dispatches the broadcast status and card events to the registered
	 * callbacks.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {

			// Compared against the literal action names below; an action matching none of them has
			// no effect.
			String actionFilter = intent.getAction();

			if (actionFilter.equals("fi.bralanor.android.RECEIVER_SERVICE_STATUS")) {
				// Receiver service status
				checkReceiverServiceStatus(intent);
			} else if (actionFilter.equals("fi.bralanor.android.UPLOADER_SERVICE_STATUS")) {
				// Uploader service status
				checkUploaderServiceStatus(intent);
			} else if (actionFilter.equals("fi.bralanor.android.DOWNSYNC_SERVICE_STATUS")) {
				// Thread is reporting a download thread status
				checkDownsyncServiceStatus(intent);
			} else if (actionFilter.equals("fi.bralanor.android.EYEFI_INITIATE_UPLOAD_SESSION")) {
				// Thread is reporting an opportunity to initiate upload sessions
				uploadEventCallbacks.onMediaQueued();
			} else if (actionFilter.equals("fi.bralanor.android.services.eyefiCardAvailable")) {
				// A card is available; defaults to one access point without SSID
				Bundle extras = intent.getExtras();
				// Defaults used when the sender omits the extras, so an intent carrying only the
				// SSID extra yields onCardAvailable(1, ssid).
				int numberOfAP = 1;
				String apSsid = null;
				if (intent.hasExtra("fi.bralanor.android.noofAPs")) {
					numberOfAP = extras.getInt("fi.bralanor.android.noofAPs");
				}
				if (intent.hasExtra("fi.bralanor.android.ap_ssid")) {
					apSsid = extras.getString("fi.bralanor.android.ap_ssid");
				}
				uploadEventCallbacks.onCardAvailable(numberOfAP, apSsid);
			} else if (actionFilter.equals("fi.bralanor.android.events.EyeFiPreferenceUpdate")) {
				// Preference updates reach only the system callbacks, and only once one has been
				// set.
				if (systemEventCallbacks != null)
					systemEventCallbacks.onPreferenceUpdate();
			} else if (actionFilter.equals("fi.bralanor.android.services.eyefiCardConnected")) {
				if (cardEventCallbacks != null)
					cardEventCallbacks.onCardConnected();
			} else if (actionFilter.equals("fi.bralanor.android.services.eyefiCardDisconnected")) {
				if (cardEventCallbacks != null)
					cardEventCallbacks.onCardDisconnected();
			}
		}
	};

	/**
	 * A Handler which dispatches receiver status messages to the upload event
	 * callbacks.
	 */
	final class UploadEventHandler extends Handler {
		/**
		 * Runs on the Looper of the thread that built the processor. Codes 0 to 8 call the same
		 * receiver callbacks as checkReceiverServiceStatus, and any other code is ignored.
		 */
		@Override
		public final void handleMessage(Message msg) {
			Bundle extras = msg.getData();
			if (extras != null) {
				// Bundle.getInt returns 0 for a missing key, so a message without a status code is
				// treated as a service start.
				int statusCode = extras.getInt("fi.bralanor.android.STATUS_CODE_ID");
				// Same receiver cases as in checkReceiverServiceStatus()
				switch (statusCode) {
				case 0:
					uploadEventCallbacks.onReceiverServiceStart();
					break;
				case 1:
					uploadEventCallbacks.onReceiverServiceStop();
					break;
				case 2:
					uploadEventCallbacks.onReceiverServiceStartUpload((RxUploadInfo) extras
							.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID"));
					break;
				case 3:
					uploadEventCallbacks.onReceiverServiceStartBody((RxUploadInfo) extras
							.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID"));
					break;
				case 4:
					uploadEventCallbacks.onReceiverServiceProgressUpload((RxUploadInfo) extras
							.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID"));
					break;
				case 5:
					uploadEventCallbacks.onReceiverServiceFinishUpload((RxUploadInfo) extras
							.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID"));
					break;
				case 6:
					uploadEventCallbacks.onReceiverServiceUploadSessionComplete();
					break;
				case 7:
					uploadEventCallbacks.onReceiverServiceError();
					break;
				case 8:
					uploadEventCallbacks.onReceiverServiceInterruptedUpload((RxUploadInfo) extras
							.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID"));
					break;
				}
			}
		}
	}

	/**
	 * A no-argument Handler binds to the current thread's Looper, so the processor has to be
	 * constructed on a thread that has one, such as the main thread.
	 */
	public final UploadEventHandler mDirectMsgHandler = new UploadEventHandler();

	/**
	 * Does nothing; no path in this class calls it.
	 */
	public void onCardGone() {
	}

	/**
	 * Does nothing; the card-available broadcast goes to uploadEventCallbacks.onCardAvailable
	 * instead.
	 */
	public void onCardAvailable(int noOfAP, String apSSID) {
	}

	/**
	 * Handle status messages from the thread that's receiving images from the
	 * card.
	 * 
	 * @param intent
	 *          the Intent to handle.
	 */
	public void checkReceiverServiceStatus(Intent intent) {

		// Extract the status code that the multiserverthread has passed along
		Bundle extras = intent.getExtras();
		// getExtras returns null for an intent with no extras, in which case nothing is
		// dispatched.
		if (extras != null) {
			int statusCode = extras.getInt("fi.bralanor.android.STATUS_CODE_ID");
			// Null when the sender did not attach upload info; codes 2 and 4 pass this value,
			// while codes 3, 5 and 8 read the same key again.
			RxUploadInfo uploadInfo = extras.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID");

			// Receiver codes: 0 start, 1 stop, 2 start upload, 3 start body, 4 progress, 5 finish,
			// 6 session complete, 7 error, 8 interrupted; other codes are ignored.
			switch (statusCode) {
			case 0:
				uploadEventCallbacks.onReceiverServiceStart();
				break;

			case 1:
				uploadEventCallbacks.onReceiverServiceStop();
				break;

			case 2: {
				String msg = "CR_checkReceiverServiceStatus() *START_UPLOAD* to device: "
						+ uploadInfo.getFileName();
				uploadEventCallbacks.onReceiverServiceStartUpload(uploadInfo);
				break;
			}

			case 3:
				uploadEventCallbacks.onReceiverServiceStartBody((RxUploadInfo) extras
						.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID"));
				break;

			case 4:
				uploadEventCallbacks.onReceiverServiceProgressUpload(uploadInfo);
				break;

			case 5: {
				uploadEventCallbacks.onReceiverServiceFinishUpload((RxUploadInfo) extras
						.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID"));
				String msg = "CR_checkReceiverServiceStatus() *FINISHED_UPLOAD* to device: "
						+ uploadInfo.getFileName();
				break;
			}

			case 6:
				uploadEventCallbacks.onReceiverServiceUploadSessionComplete();
				break;

			case 7:
				uploadEventCallbacks.onReceiverServiceError();
				break;

			case 8:
				uploadEventCallbacks.onReceiverServiceInterruptedUpload((RxUploadInfo) extras
						.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID"));
				break;
			}
		}
	}

	/**
	 * Handle status messages from the uploader service.
	 * 
	 * @param intent
	 *          the Intent to handle.
	 */
	public void checkUploaderServiceStatus(Intent intent) {

		// Extract the status code that the uploader has passed along
		Bundle extras = intent.getExtras();
		if (extras != null) {
			int statusCode = extras.getInt("fi.bralanor.android.STATUS_CODE_ID");

			// The uploader uses the receiver's numbering but has no case 3, so a start-body code
			// from the uploader is ignored.
			switch (statusCode) {
			case 0:
				uploadEventCallbacks.onUploaderServiceStart();
				break;

			case 1:
				uploadEventCallbacks.onUploaderServiceStop();
				break;

			case 4:
				uploadEventCallbacks.onUploaderServiceProgressUpload((RxUploadInfo) extras
						.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID"));
				break;

			case 2:
				uploadEventCallbacks.onUploaderServiceStartUpload((RxUploadInfo) extras
						.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID"));
				break;

			case 5:
				uploadEventCallbacks.onUploaderServiceFinishUpload((RxUploadInfo) extras
						.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID"));
				break;

			case 8:
				uploadEventCallbacks.onUploaderServiceInterruptedUpload((RxUploadInfo) extras
						.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID"));
				break;

			case 6:
				uploadEventCallbacks.onUploaderServiceUploadSessionComplete();
				break;

			case 7:
				uploadEventCallbacks.onUploaderServiceError();
				break;
			}
		}
	}

	/**
	 * Handle status messages from the downsync threads.
	 * 
	 * @param intent
	 *          the Intent to handle.
	 */
	public void checkDownsyncServiceStatus(Intent intent) {

		// Extract the status code that the downsync thread has passed along
		Bundle extras = intent.getExtras();
		if (extras != null) {
			int statusCode = extras.getInt("fi.bralanor.android.STATUS_CODE_ID");

			// Downsync numbering differs from the receiver and uploader: 3 is progress, 4 finish,
			// 5 session complete and 6 error, so a downsync 4 means finished where a receiver 4
			// means progress; 7 is ignored.
			switch (statusCode) {
			case 0:
				uploadEventCallbacks.onDownsyncServiceStart();
				break;

			case 1:
				uploadEventCallbacks.onDownsyncServiceStop();
				break;

			case 2:
				uploadEventCallbacks.onDownsyncServiceStartDownload((RxUploadInfo) extras
						.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID"));
				break;

			case 3:
				uploadEventCallbacks.onDownsyncServiceProgress((RxUploadInfo) extras
						.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID"));
				break;

			case 4:
				uploadEventCallbacks.onDownsyncServiceFinishDownload((RxUploadInfo) extras
						.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID"));
				break;

			case 8:
				uploadEventCallbacks.onDownsyncServiceInterrupted((RxUploadInfo) extras
						.getParcelable("fi.bralanor.android.UPLOAD_INFO_ID"));
				break;

			case 5:
				uploadEventCallbacks.onDownsyncServiceSessionComplete();
				break;

			case 6:
				uploadEventCallbacks.onDownsyncServiceError();
				break;
			}
		}
	}

	/**
	 * Only registers the broadcast receiver; close undoes it.
	 */
	public void initialize(Context ctx) {
		enableEvents(ctx);
	}

	public void close(Context ctx) {
		disableEvents(ctx);
	}

	public void enableEvents(Context ctx) {
		// Each action listed here has to match a literal in onReceive, and a branch in onReceive
		// never fires for an action left out of this filter.
		IntentFilter intentfilter = new IntentFilter(
				"fi.bralanor.android.RECEIVER_SERVICE_STATUS");

		intentfilter.addAction("fi.bralanor.android.UPLOADER_SERVICE_STATUS");
		intentfilter.addAction("fi.bralanor.android.events.EyeFiNotifyActiveStopped");
		intentfilter.addAction("fi.bralanor.android.services.eyefiCardAvailable");
		intentfilter.addAction("fi.bralanor.android.DOWNSYNC_SERVICE_STATUS");
		intentfilter.addAction("fi.bralanor.android.EYEFI_INITIATE_UPLOAD_SESSION");
		intentfilter.addAction("fi.bralanor.android.events.EyeFiPreferenceUpdate");
		intentfilter.addAction("fi.bralanor.android.services.eyefiCardConnected");
		intentfilter.addAction("fi.bralanor.android.services.eyefiCardDisconnected");

		// Context.RECEIVER_NOT_EXPORTED exists from API 33 on and stops other apps from delivering
		// these actions; older versions use the two-argument form without the flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ctx.registerReceiver(broadcastReceiver, intentfilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			ctx.registerReceiver(broadcastReceiver, intentfilter);
		}
	}

	public void disableEvents(Context ctx) {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so calling close twice or before initialize has no effect.
		try {
			ctx.unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException e) {
			// Receiver not registered. ignore
		}
	}

}
