/*
 * Cache of Bitmap images keyed by a long file id plus added and taken dates. A single image comes
 * back as a String for its id, and sets of images come back as Cursors, either over a from/to
 * range or sorted by one of the two dates.
 */
package fi.bralanor.android.dao;

import android.database.Cursor;
import android.graphics.Bitmap;

public interface IMediaCacheDao extends IDao {

	public boolean addImage(long fileid, long date_added, long datetaken, Bitmap bmap);
	public boolean updateImage(long fileid, Bitmap bmap);
	public boolean delImage(long fileid, long date_added, long datetaken, Bitmap bmap);
	public String getImage(long fileId);
	public Cursor getImages(long from, long to);
	public Cursor getImagesSortedByDateTaken();
	public Cursor getImagesSortedByDateAdded();

}
