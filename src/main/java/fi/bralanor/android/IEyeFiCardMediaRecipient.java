package fi.bralanor.android;

import fi.bralanor.android.domain.DeviceUpload;
import fi.bralanor.android.utils.ExifInfo;

/**
 * Interface for consumer of media items pulled out from the Eye-Fi card.
 *
 */
public interface IEyeFiCardMediaRecipient {
    /**
     * Prepare to enqueue/store a small media item from disk.
     *
     * @param upload DeviceUpload object containing information about this file
     * @param sha1 String representation of SHA-1 checksum
     * @returns true if media can be transferred, false if kilobyte quota is exceeded
     */
    boolean takeDelivery(DeviceUpload upload, String sha1, int progress);

    /**
     * Prepare to enqueue/store a large media item from disk, e.g. video. toPath parameter
     * can be used to move/rename the file to destination directory, if thumbnail created
     * from this file show up invalid on server side.
     *
     * @param upload DeviceUpload object containing information about this file
     * @param sha1 String representation of SHA-1 checksum
     * @param path String containing full path to mediafile
     * @param progress (0-100) of the file
     */
    boolean takeDelivery(DeviceUpload upload, String sha1, String path, int progress);

    /**
     * Android-specific. In the event we send unsupported media, tell this recipient to get
     * a thumbnail for upsync.
     *
     * @param path (usually raw image) to pull thumbnail from
     * @returns an ExifInfo object containing exif tags and thumbnail bytes
     */
    ExifInfo extractEXIFThumbnail(String path);
}
