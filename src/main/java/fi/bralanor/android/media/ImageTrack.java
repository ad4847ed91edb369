/*
 * Holds the state of one image or video in a list: its thumbnail and image ids, list position,
 * selection value, upload and load flags, provider and MIME type codes, dates, orientation, geo
 * flag and file path. All fields are public and mutable. clone gives an independent field-by-field
 * copy, and toString gives a one-string dump for logging.
 */
package fi.bralanor.android.media;

/**
 * Track an individual image/video. 
 *
 */
public final class ImageTrack implements  Cloneable {
	public long thumbid;
	public long imageid;
	public int position;
	public int selected;
	public boolean uploaded;
	public boolean queued;
	public boolean loaded;
	
	public boolean cacheOnly;					// should we cache but don't add to view.
	public boolean genOnly;
	
	public int providerType;
	public int mimeType;

	public long date;
	public short orientation;
	public boolean hasGeo;
	
	/**
	 * Values for providerType. toString names only 1 and 2; any other value, 3 included, is
	 * printed as its number.
	 */
	public static final int CONTENT_PROVIDER_IMAGE = 1;
	public static final int CONTENT_PROVIDER_VIDEO = 2;
	public static final int CONTENT_PROVIDER_ONLINE = 3;
	
	public long dateModified;

	public String path;

	/**
	 * Builds a new instance and copies every field by hand instead of calling super.clone(), so no
	 * CloneNotSupportedException can arise; the path String reference is shared with the copy.
	 */
	public final ImageTrack clone()
	{
		ImageTrack obj = new ImageTrack();

		obj.thumbid = thumbid;
		obj.imageid = imageid;

		obj.position = position;
		obj.selected = selected;

		obj.uploaded = uploaded;
		obj.queued = queued;
		obj.loaded = loaded;
		obj.cacheOnly = cacheOnly;
		obj.genOnly = genOnly;

		obj.providerType = providerType;
		obj.mimeType = mimeType;
		obj.date = date;
		obj.orientation = orientation;
		obj.hasGeo = hasGeo;
		obj.dateModified = dateModified;
		obj.path = path;

		return obj;
	}


	public final String toString()
	{
		StringBuilder sb = new StringBuilder(100);
		sb.append("thumbid=" + thumbid);
		sb.append(",imageid=" + imageid);
		// The "\r" separators split the dump into groups: ids, then position, then selection and
		// flags, then type and date details.
		sb.append("\rpos=" + position);
		sb.append("\rsel=" + selected);
		sb.append(",uploaded=" + uploaded);
		sb.append(",queued=" + queued);
		sb.append(",loaded=" + loaded);
		sb.append("\rprovType=" + ((providerType == CONTENT_PROVIDER_IMAGE) ? "image" : ((providerType == CONTENT_PROVIDER_VIDEO) ? "video" : providerType + "")));
		sb.append(",mimeType=" + mimeType);
		sb.append(",date=" + date);
		sb.append(",orient=" + (int)orientation);
		sb.append(",geo=" + hasGeo);
		sb.append(",datemod=" + dateModified);

		sb.append(",path=" + path);

		return sb.toString();
	}
}
