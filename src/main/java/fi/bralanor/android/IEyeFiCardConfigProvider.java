package fi.bralanor.android;

/**
 * Stores per-card configuration.  These are the callback functions where
 * the app needs to fetch or change configuration information
 */
public interface IEyeFiCardConfigProvider {
    /** Returns the uploadKey for a given macAddress */
    String getUploadKey(String macAddress);

    /** Returns the transferMode for a given macAddress */
    Integer getTransferMode(String macAddress);

    /** Returns the timestamp for a given macAddress */
    Long getTransferModeTimestamp(String macAddress);
}
