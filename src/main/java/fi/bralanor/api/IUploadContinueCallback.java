package fi.bralanor.api;

/**
 * Asked by an upload stream before each read or write whether the upload may go on.
 */
public interface IUploadContinueCallback {

	/**
	 * @return false to stop the upload
	 */
	public boolean continueOrThrow();
}
