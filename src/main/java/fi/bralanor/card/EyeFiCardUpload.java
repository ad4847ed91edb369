/*
 * Extends the shared upload record with a path and flag constants; the constructor presets both
 * transfer times to 0 and latitude and longitude to empty strings.
 */
package fi.bralanor.card;

import fi.bralanor.commons.EyeFiUpload;

public class EyeFiCardUpload extends EyeFiUpload {

	/**
	 * Distinct powers of two, so flags combine with OR: IS_SELECTED | SEND_DESKTOP = 5.
	 */
	public static final int UPLOAD_FLAG_IS_SELECTED = 1;
	public static final int UPLOAD_FLAG_SEND_ONLINE = 2;
	public static final int UPLOAD_FLAG_SEND_DESKTOP = 4;
	public static final int UPLOAD_FLAG_SEND_VAULT = 8;
	private String path;

	public EyeFiCardUpload() {
		super();
		super.setTransferStartTime(0L);
		super.setTransferEndTime(0L);
		super.setLatitude("");
		super.setLongitude("");
	}
	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}


}
