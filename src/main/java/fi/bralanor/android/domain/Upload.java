package fi.bralanor.android.domain;

import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.MimeType;
import fi.bralanor.api.domain.EyeFiServerUpload;

/**
 * class to provide additional app specific data on top of the server upload.
 */
public class Upload extends EyeFiServerUpload {

    // mime type identifiers, this is the first part of type/subtype
    public static final String PHOTO_MIMETYPE_IDENTIFIER = "image";
    public static final String VIDEO_MIMETYPE_IDENTIFIER = "video";

    private boolean complete = false;

    // mimeType char holds bitmask value
    private int mimeType = 1;

    private int uploadType;
    private int priority;

    private int flags;
    private String eventLogPath;

    /**
     * convenience accessor
     * @return
     */
    public boolean isPhoto() {
        // The char cast keeps only the low 16 bits of mimeType, so the bitmask must fit in a char
        // for these checks.
        return EyeFiMediaInfo.isPhoto((char)mimeType);
    }

    /**
     * convenience accessor
     * @return
     */
    public boolean isVideo() {
        return EyeFiMediaInfo.isVideo((char)mimeType);
    }

    /**
     * convenience accessor
     * @return
     */
    public boolean isRAWPhoto() {
        return EyeFiMediaInfo.isRAWPhoto((char)mimeType);
    }

    /**
     * decodes and returns media store file id
     * @return
     */
    @Override
    public long getFileId() {
        // -1 means no media store file and is returned as is. Any other value is decoded from its
        // stored form.
        long fileId = super.getFileId();
        if (fileId != -1)
            fileId = MimeType.decodeFileId(fileId);
        return fileId;
    }

    /**
     * returns the file id as stored, without decoding
     * @return
     */
    public long getEncodedFileId() {
        // The raw value from the superclass, for callers that need the encoded form.
        return super.getFileId();
    }

    /**
     * get the provider type the media is associated with, decoded from the file id
     *
     * @see MimeType#decodeMimeType
     * @return
     */
    public int getProviderType() {
        // -1 when there is no file id. Otherwise the provider type is decoded from the stored encoded id.
        return (getFileId() == -1) ? -1 : (int)MimeType.decodeMimeType(getEncodedFileId());
    }

    private String path;

    /**
     * Use this if media can not be referenced as a MediaStore uri
     * @return
     */
    public String getPath() {
        return path;
    }

    /**
     * Use this if media can not be referenced as a MediaStore uri
     * @param path
     */
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean isComplete() {
        // Kept in this class's own field; the superclass value is neither read nor written.
        return complete;
    }

    @Override
    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Note: these are bitmasked values
     *
     * @see EyeFiMediaInfo
     * @return
     */
    public int getMimeType() {
        return mimeType;
    }

    /**
     * Note: these are bitmasked values
     *
     * @see EyeFiMediaInfo
     * @param mimeType
     */
    public void setMimeType(int mimeType) {
        this.mimeType = mimeType;
    }

    public int getUploadType() {
        return uploadType;
    }

    public void setUploadType(int uploadType) {
        this.uploadType = uploadType;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }


    /**
     * app related flags
     * @return
     */
    @Override
    public int getFlags() {
        return flags;
    }

    /**
     * app related flags
     * @param flags
     */
    @Override
    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public String getEventLogPath() {
        return eventLogPath;
    }

    @Override
    public void setEventLogPath(String eventLogPath) {
        this.eventLogPath = eventLogPath;
    }

    private String upsyncKey;

    public String getUpsyncKey() {
        return upsyncKey;
    }

    public void setUpsyncKey(String upsyncKey) {
        this.upsyncKey = upsyncKey;
    }


}
