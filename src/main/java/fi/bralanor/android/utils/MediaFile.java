package fi.bralanor.android.utils;

import java.io.File;

/**
 * Subclass of file to support media files (to also include MIMTE-type)
 */
public class MediaFile extends File {
    private static final long serialVersionUID = 1L;
    private String mimetype;

    /**
     * Equality and hash come from File alone, so two MediaFiles with the same path but different
     * MIME types are equal.
     */
    @Override
    public int hashCode() {
            return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
            return super.equals(o);
    }

    public MediaFile(File base, String child)
    {
            super(base, child);
    }

    public MediaFile(String path)
    {
            super(path);
    }

    /**
     * Set MIME-Type of associated file
     * @param mimetype MIME-type
     */
    public void setMimeType(String mimetype)
    {
            this.mimetype = mimetype;
    }

    /**
     * Get MIME-type of Media File
     * @return MIME-type
     */
    public String getMimeType()
    {
            return mimetype;
    }
}
