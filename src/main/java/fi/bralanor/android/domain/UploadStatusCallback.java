package fi.bralanor.android.domain;

/**
 * Receives progress reports for one upload. Subclasses decide what to do with the running byte
 * total.
 */
public abstract class UploadStatusCallback {
	protected Upload upload;
	/**
	 * The interval is never left at 0, because setReportInterval replaces 0 with 2000 ms. Negative
	 * values are stored unchanged.
	 */
	protected int reportInterval;  //stored in ms

	public UploadStatusCallback(Upload _upload, int _reportIntervalMillis) {
		upload = _upload;
		setReportInterval(_reportIntervalMillis);
	}
	
	public UploadStatusCallback(Upload _upload) {
		this(_upload, 0);
	}

	
	/**
	 * 
	 * @param _reportIntervalMillis is an int indicating the number of milliseconds to report at
	 * 		If set to zero, 2000ms = 2 seconds will be set.
	 */
	public void setReportInterval(int _reportIntervalMillis) {
		if (_reportIntervalMillis == 0) {
			reportInterval = 2000;
		} else {
			reportInterval = _reportIntervalMillis;
		}
	}
	
	/**
	 * Called with the running total of bytes read.
	 * 
	 * @param _runningTotalBytes is a long indicating the current running total of bytes read
	 */
	public abstract void statusReport(long _runningTotalBytes);
	
}
