package fi.bralanor.card.receiver;

import java.io.DataOutputStream;

/**
 * Interface for handling an incoming firmware download request from the card.
 *
 */
public interface IEyeFiFirmwareDownload {

    /**
     * The card's MAC and key give a version string, which getFirmware then resolves to a stream.
     */
    public String getFirmwareVersion(String mac, String key);
    public FirmwareInfo getFirmware(String version);
    public void onFirmwareDownloadComplete(String version);
    public DataOutputStream getOutputStream();
}
