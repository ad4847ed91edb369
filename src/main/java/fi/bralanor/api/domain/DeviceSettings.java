/*
 * Carries a device's transfer settings as sent by the API: the transfer mode, when it last
 * changed, whether a downsync is pending, the polling period and the user messages. The fields are
 * public, and the setters exist so that integer input can be converted.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.EyeFiApiResponse;

import java.io.Serializable;

/**
 * Class for Eye-Fi device settings
 */
public class DeviceSettings extends EyeFiApiResponse implements Serializable {

	private static final long serialVersionUID = 1441439607705062025L;

	/** Device transfer mode */
	public int transferMode;

	/** Last transfer mode change timestamp */
	public long transferModeTimestamp;
	
	/** Device asked to sync */
	public boolean downsyncPending;

	/** Device polling period for changes */
	public int pollingPeriod;

	/** Device user notifications */
	public int userMessages;

	public void setTransferMode(int transferMode) {
		this.transferMode = transferMode;
	}

	public void setTransferModeTimestamp(long transferModeTimestamp) {
		this.transferModeTimestamp = transferModeTimestamp;
	}
	
	/**
	 * The input is an int flag: only 1 gives true, and 0, 2 or -1 all give false.
	 */
	public void setDownsyncPending(int downsyncPending) {
		this.downsyncPending = (downsyncPending == 1);
	}

	public void setPollingPeriod(int pollingPeriod) {
		this.pollingPeriod = pollingPeriod;
	}

	public void setUserMessages(int userMessages) {
		this.userMessages = userMessages;
	}

	@Override
	public String toString() {
		// transferMode prints in hex, which keeps its 2-bit fields visible, e.g. 0x231; the
		// pending flag prints as yes or no.
		return String.format("transferMode: 0x%x, timestamp: %d, pending: %s, pollperiod: %d, userMsgs: %d", transferMode, transferModeTimestamp, (downsyncPending ? "yes" : "no"), pollingPeriod, userMessages);
	}
}
