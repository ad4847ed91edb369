/*
 * A plain record of an item's id, orientation, position, capture date, MIME type and provider
 * type.
 */
package fi.bralanor.android.domain;

public class PositionInfo {
    public long id;
    public short orient;
    public int realPosition;
    public long dateTaken;
    public String mimeType;
    public char providerType;
}
