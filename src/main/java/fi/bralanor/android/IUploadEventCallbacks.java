/*
 * Callbacks that EyeFiUploadEventProcessor calls, grouped by source: the receiver service, the
 * uploader service, the downsync service, and card and media events. Methods taking RxUploadInfo
 * get the Parcelable from the status extras, which is null when the sender attached none.
 */
package fi.bralanor.android;

/**
 * Objects implementing this interface can be attached to a
 * EyeFiUploadEventProcessor class.
 */
public interface IUploadEventCallbacks {
	
	public abstract void onReceiverServiceStart();

	public abstract void onReceiverServiceStop();

	public abstract void onReceiverServiceStartUpload(RxUploadInfo uploadInfo);

	public abstract void onReceiverServiceProgressUpload(RxUploadInfo uploadInfo);

	public abstract void onReceiverServiceFinishUpload(RxUploadInfo uploadInfo);

	public abstract void onReceiverServiceUploadSessionComplete();

	public abstract void onReceiverServiceError();
	
	public abstract void onUploaderServiceStart();

	public abstract void onUploaderServiceStop();

	public abstract void onUploaderServiceStartUpload(RxUploadInfo uploadInfo);

	public abstract void onUploaderServiceProgressUpload(RxUploadInfo uploadInfo);

	public abstract void onUploaderServiceFinishUpload(RxUploadInfo uploadInfo);

	public abstract void onUploaderServiceUploadSessionComplete();

	public abstract void onUploaderServiceError();
	
	public abstract void onDownsyncServiceStart();

	public abstract void onDownsyncServiceStartDownload(RxUploadInfo uploadInfo);

	public abstract void onDownsyncServiceProgress(RxUploadInfo uploadInfo);

	public abstract void onDownsyncServiceFinishDownload(RxUploadInfo uploadInfo);

	public abstract void onDownsyncServiceSessionComplete();

	public abstract void onDownsyncServiceStop();

	public abstract void onDownsyncServiceError();

	public abstract void onDownsyncServiceInterrupted(RxUploadInfo uploadInfo);
	
	public abstract void onReceiverServiceInterruptedUpload(RxUploadInfo uploadInfo);
	public abstract void onUploaderServiceInterruptedUpload(RxUploadInfo uploadInfo);
	
	public abstract void onMediaQueued();
	/**
	 * noOfAP is 1 and apSSID is null when the card-available broadcast carries neither extra.
	 */
	public abstract void onCardAvailable(int noOfAP, String apSSID);
	public abstract void onCardGone();
	/**
	 * Called for receiver status code 3, which falls between start upload (2) and progress (4);
	 * the same code from the uploader does not lead here.
	 */
	public abstract void onReceiverServiceStartBody(RxUploadInfo uploadInfo);

}
