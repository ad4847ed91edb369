/*
 * Binds the image-cache operations to the mediaCache table name, but none of the methods touches
 * the database: each add, delete and update returns false and each lookup returns null.
 */
package fi.bralanor.android.dao.sql;

import android.database.Cursor;
import android.graphics.Bitmap;

import fi.bralanor.android.dao.IMediaCacheDao;

public class SqlMediaCacheDao extends SqlBaseDao implements IMediaCacheDao {

	@Override
	protected String getTableName() {
		return "mediaCache";
	}

	@Override
	public boolean addImage(long id, long dateTaken, long dateAdded, Bitmap thumb) {
		return false;
	}

	@Override
	public boolean delImage(long id, long dateTaken, long dateAdded, Bitmap thumb) {
		return false;
	}

	@Override
	public boolean updateImage(long id, Bitmap thumb) {
		return false;
	}

	@Override
	public String getImage(long id) {
		return null;
	}

	@Override
	public Cursor getImages(long startTime, long endTime) {
		return null;
	}

	@Override
	public Cursor getImagesSortedByDateTaken() {
		return null;
	}

	@Override
	public Cursor getImagesSortedByDateAdded() {
		return null;
	}

}
