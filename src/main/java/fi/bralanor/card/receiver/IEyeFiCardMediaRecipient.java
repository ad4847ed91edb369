/*
 * Contract for receiving uploaded media: it supplies output and spool files for a name and
 * extension, accepts a finished upload with its path and an int offset, and extracts thumbnail
 * metadata from a file path.
 */
package fi.bralanor.card.receiver;

import fi.bralanor.card.EyeFiCardUpload;
import fi.bralanor.commons.utils.ExifInfo;

import java.io.File;

public interface IEyeFiCardMediaRecipient {
    public File getOutputFileForUpload(String filename, String extension);
    public File getSpoolFileForUpload(String filename, String extension);
    public boolean takeDelivery(EyeFiCardUpload upload, String path, int offset);
    public boolean takeDelivery(EyeFiCardUpload upload, String path, String localMediaName, int tarOffset);
    /**
     * Returns fi.bralanor.commons.utils.ExifInfo, not the fi.bralanor.card.ExifInfo class of the same name.
     */
    public ExifInfo extractEXIFThumbnail(String inpath);
 }
