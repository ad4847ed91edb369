package fi.bralanor.android;

/**
 * Interface which card uses to tell about other information what's going on
 * during a wireless connection, e.g uploading pictures
 *
 * During successful card-transfer, expected callback function usage is
 * startTransfer, startBody, updateUI (optional), finishTransfer, example:
 *   startTransfer(upload);
 *   ...
 *   startBody(upload);
 *   ...
 *   updateUI(upload);
 *   (only if this is video file, regular long uploads etc)
 *   ...
 *   finishTransfer(upload);
 *
 * In case of unexpected error, error function should be called, but optionally
 * use other callback functions to pass other information about current
 * state.
 */
public interface IEyeFiCardConnection {
    /**
     * Called when card is sending HTTP Content-Type: and Content-Length:
     * header values - this suggests start of a new file sending
     * @param upload contains information of the transfer initiation
     */
    public void startTransfer(RxUploadInfo upload);

    /**
     * Re-create the notification bar in case the thumbnail extraction
     * takes long.
     * @param amount time-in-ms spent in thumbnail extraction
     */
    public void setProcessingTime(long amount);
    
    /**
     * Called when later stage of the file sending process has been reached
     * where majority of the bytes were transferred successfully and the upload
     * is considered complete once the HTTP response code should return from
     * server. This just an indication that there are no bytes to be sent anymore
     * and it does not suggest that we're already done.
     * @param upload contains information of this file
     */
    public void startBody(RxUploadInfo upload);

    /**
     * Called when a particular file sending has finished either with success or error
     * @param upload provides file name and size info
     */
    public void finishTransfer(RxUploadInfo upload);

    /**
     * Called when card notifies there is a new card uploadKey
     * @param challenge contains the new uploadKey
     */
    public void credentialMismatch(String challenge);

    /**
     * Called when an error is reported for the current transfer.
     * @param errorCode code of the reported error
     */
    public void error(int errorCode);
 
    /**
     * Tell EyeFiAndroid that activity can be refreshed.
     * @param media information of the media item being transferred
     */
    public void updateUI(RxUploadInfo media);
}
