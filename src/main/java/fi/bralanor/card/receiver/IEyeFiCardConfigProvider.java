package fi.bralanor.card.receiver;

/**
 * Every lookup is keyed by the card's MAC address string.
 */
public interface IEyeFiCardConfigProvider {
    // Mechanism by which the receiver app retrieves the upload key for the card.
	public String getUploadKey(String macAddress);
    // for the given macAddress, return the transfer mode.
	public Integer getTransferMode(String macAddress);
    // for the given macAddress, return the timestamp of the transfer mode.
	public Long getTransferModeTimestamp(String macAddress);
}
