package fi.bralanor.api.domain;

import fi.bralanor.commons.EyeFiUpload;

public abstract class UploadStatusCallback {

	/** Upload instance */
	protected EyeFiUpload upload;

	/** Time to wait between status updates (msecs) */
	protected int reportInterval;

	/** Last time progress was reported */
	private long lastReportTime;

	public UploadStatusCallback(EyeFiUpload upload, int reportInterval) {
		this.upload = upload;
		this.setReportInterval(reportInterval);
		// A last report time of 0 makes the first shouldReport call return true.
		this.lastReportTime = 0;
	}

	public UploadStatusCallback(EyeFiUpload upload) {
		this(upload, 0);
	}

	public abstract void statusReport(long progress);


	public int getReportInterval() {
		return this.reportInterval;
	}

	/**
	 * Returns true at most once per interval and records the time when it does. With 2000 ms,
	 * another true comes only after more than 2000 ms have passed.
	 */
	public boolean shouldReport() {
		
		boolean shouldReport = false;
		if (lastReportTime < (System.currentTimeMillis() - this.reportInterval)) {
			lastReportTime = System.currentTimeMillis();
			shouldReport = true;
		}

		return shouldReport;
	}


	/**
	 * Set interval time for upload status callback
	 * @param reportInterval
	 */
	public void setReportInterval(int reportInterval) {
		// Zero selects the 2000 ms default. Negative values are stored as given, which makes every
		// shouldReport call return true.
		if (reportInterval == 0) {
			// set default interval
			this.reportInterval = 2000;
		}
		else {
			this.reportInterval = reportInterval;
		}
	}
}
