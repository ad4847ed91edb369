package fi.bralanor.android.domain;

/**
 * The bare minimum about a media item. 
 * Class to hold basic data on items we find in media collection.
 */
public class BasicMediaItem {
	/**
	 * Values for providerType.
	 */
	public static final int CONTENT_PROVIDER_IMAGE = 1;
	public static final int CONTENT_PROVIDER_VIDEO = 2;
	public static final int CONTENT_PROVIDER_ONLINE = 3;
	
	public long id;
	public long dateTaken;
	public long dateAdded;
	public long dateModified;
	public short mtype;
	public int thumbid;
	public short orient;
	public int position;
	public int realPosition;
	public short providerType;
}
