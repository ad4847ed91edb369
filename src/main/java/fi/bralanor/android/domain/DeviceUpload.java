package fi.bralanor.android.domain;

import fi.bralanor.android.utils.EyeFiAndroidUtils;

public class DeviceUpload extends Upload {

	/**
	 * Bit flags, one bit each, so they can be OR-ed together, e.g. selected and online is 0x1 |
	 * 0x2 = 0x3.
	 */
	public static final int UPLOAD_FLAG_IS_SELECTED = 0x1;
	public static final int UPLOAD_FLAG_SEND_ONLINE = 0x2;
	public static final int UPLOAD_FLAG_SEND_DESKTOP = 0x4;
	public static final int UPLOAD_FLAG_SEND_VAULT = 0x8;
	
	/**
	 * New uploads start with zero transfer times and empty coordinates rather than nulls.
	 */
	public DeviceUpload() {
		setTransferStartTime(0);
		setTransferEndTime(0);
		setLatitude("");
		setLongitude("");
	}


	/**
	 * get the path for the upload on the device
	 */
	public String getPath() {
		// Returns null when the storage path, mac or signature is missing. Otherwise the result
		// is, e.g., "<base>/spool/card/<mac>/<signature>".
		String onDevicePath = null;
		String basePath = EyeFiAndroidUtils.getBaseStoragePath(true);
		if (basePath != null && mac != null && signature != null) {
			onDevicePath = basePath 
					+ "/spool/" 
					+ "card/"
					+ mac
					+ "/"
					+ signature;
		}
			
		return onDevicePath;
	}


	/**
	 * get the full File path of the 'eventlog' file.
	 * @return The file path of the event log or null if the storage path,
	 *         mac or signature is missing.
	 */
	public String getEventLogPath() {
		String eventLogPath = null;
		String basePath = EyeFiAndroidUtils.getBaseStoragePath(true);
		if ((basePath != null) && (mac != null) && (signature != null)) {
			// For example, "<base>/elogs/<mac>-<filename>.log".
			eventLogPath = 	basePath 
							+ "/elogs/"
							+ getMac() + "-" + getFileName() + ".log";
		}
		return eventLogPath;
	}

}
