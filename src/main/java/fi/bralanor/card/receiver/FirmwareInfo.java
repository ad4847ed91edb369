/*
 * Pairs a firmware input stream with a length given by the caller; the length is never checked
 * against the stream.
 */
package fi.bralanor.card.receiver;

import java.io.InputStream;

public class FirmwareInfo {

	InputStream firmware;
	int length;
	public FirmwareInfo(InputStream is, int length){
		this.firmware = is;
		this.length = length;
	}
	/**
	 * @return the firmware
	 */
	public InputStream getFirmware() {
		return firmware;
	}
	/**
	 * @return the length
	 */
	public int getLength() {
		return length;

	}

}
