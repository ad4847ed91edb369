/*
 * Holds the state of one media item as a mutable record: its two ids, list position, selection and
 * upload flags, provider kind, dates, orientation and geo flag. clone makes an independent copy
 * and toString renders the fields as text.
 */
package fi.bralanor.android.activities;

public final class ImageTrack implements Cloneable {
	/**
	 * Values for providerType; toString names 1 "image" and 2 "video" and prints any other value
	 * as its number.
	 */
	public static final int CONTENT_PROVIDER_IMAGE = 1;
	public static final int CONTENT_PROVIDER_VIDEO = 2;

	public long thumbid;
	public long imageid;
	public int position;
	public int selected;
	public boolean uploaded;
	public boolean queued;

	public boolean loaded;
	public boolean cacheOnly;
	public boolean genOnly;
	public int providerType;
	public int mimeType;
	public long date;
	public short orientation;
	public boolean hasGeo;
	public long dateModified;

	/**
	 * Copies fields by hand rather than calling super.clone; all are primitives, so the copy
	 * shares nothing. Any new field must be added here, or copies keep its default.
	 */
	public ImageTrack clone()
	{
		ImageTrack copy = new ImageTrack();
		copy.thumbid = this.thumbid;
		copy.imageid = this.imageid;
		copy.position = this.position;
		copy.selected = this.selected;
		copy.uploaded = this.uploaded;
		copy.queued = this.queued;
		copy.loaded = this.loaded;
		copy.cacheOnly = this.cacheOnly;
		copy.genOnly = this.genOnly;
		copy.providerType = this.providerType;
		copy.mimeType = this.mimeType;
		copy.date = this.date;
		copy.orientation = this.orientation;
		copy.hasGeo = this.hasGeo;
		copy.dateModified = this.dateModified;
		return copy;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(100);
		sb.append("thumbid=" + thumbid);
		sb.append(",imageid=" + imageid);
		// Carriage returns split the output into groups of fields.
		sb.append("\rpos=" + position);
		sb.append("\rsel=" + selected);
		sb.append(",uploaded=" + uploaded);
		sb.append(",queued=" + queued);
		sb.append(",loaded=" + loaded);
		// providerType 2 gives "provType=video"; 7 gives "provType=7".
		sb.append("\rprovType=" + (providerType == CONTENT_PROVIDER_IMAGE ? "image" : (providerType == CONTENT_PROVIDER_VIDEO ? "video" : ""+providerType)));
		sb.append(",mimeType=" + mimeType);
		sb.append(",date=" + date);
		sb.append(",orient=" + orientation);
		sb.append(",geo=" + hasGeo);
		sb.append(",datemod=" + dateModified);
		return sb.toString();
	}

}
