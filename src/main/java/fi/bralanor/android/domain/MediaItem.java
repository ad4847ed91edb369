/*
 * A plain data holder that adds to BasicMediaItem a size, a capture date, a MIME type, text
 * fields, a path, and coordinates with a hasGeo flag.
 */
package fi.bralanor.android.domain;

public class MediaItem extends BasicMediaItem {
    public long size;
    public long dateReallyTaken;
    public String mimeType;
    public String description;
    public String signature;
    public String path;
    public double longitude;
    public double latitude;
    public boolean hasGeo;
}
