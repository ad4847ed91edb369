/*
 * Callback contract for upload progress, credential mismatches and session start errors; it leaves
 * open the meaning of onFinishUpload's boolean and the order of calls.
 */
package fi.bralanor.card.receiver;

import fi.bralanor.card.EyeFiCardUpload;

/**
 * Interface to handle connection events from the card.
 *
 */
public interface IEyeFiCardConnection {

	public void setProcessingTime(long processingTime);
    public void onStartUpload(EyeFiCardUpload upload);
    public void onUpdateUpload(EyeFiCardUpload upload);
    public void onStartUploadBody(EyeFiCardUpload upload);
    public void onFinishUpload(EyeFiCardUpload upload, boolean b);

    public void credentialMismatch(String uuid);

	public void onErrorFromStartSession(int errorCode);

}
