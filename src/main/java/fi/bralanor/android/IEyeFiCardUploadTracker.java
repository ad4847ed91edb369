package fi.bralanor.android;

import fi.bralanor.android.domain.DeviceUpload;

/**
 * Interface for upload related operations
 *
 *
 */
public interface IEyeFiCardUploadTracker {
    /**
     * Returns DeviceUpload which has given field as uploadKey.
     * Field SHOULD BE UNIQUE, since there is usually only one active
     * card upload
     *
     * @param key unique string to identify the file upload which is fetched
     * @return DeviceUpload which is connected to the uploadKey, or null if not found
     */
    public DeviceUpload getUpload(String key);

    /**
     * Called when a new upload is started. This contains metadata which hasn't been
     * sent across network.
     * @param upload DeviceUpload which we wish to store
     */
    public boolean addUpload(DeviceUpload upload);

    /**
     * Updates an upload information, e.g when we update the transfer type
     * Note: the key field should match when calling updates, in order to update
     * the correct DeviceUpload.
     * @param u The DeviceUpload to update
     */
    public void updateUpload(DeviceUpload u);

    /**
     * Returns true/false depending whether user has enough quota to store
     * downloaded file content onto flash
     * @param size of file
     */
    public boolean spaceAvailable(long size);
}
