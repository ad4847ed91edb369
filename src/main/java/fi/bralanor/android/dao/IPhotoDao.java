/*
 * Photo metadata access. BasicPhotoInfo holds the core per-file fields, and PhotoInfo extends it
 * with path, file name, signature, place, coordinates, description and five thumbnail URLs.
 * Lookups return these by row or server file id, or as lists over a range capped by a limit. Raw
 * insert, query and update pass ContentValues and selection strings through, and needUpdate
 * compares a stored PhotoInfo with an uploaded one and returns ContentValues.
 */
package fi.bralanor.android.dao;

import android.content.ContentValues;
import android.database.Cursor;

import fi.bralanor.api.domain.EyeFiServerUpload;

import java.util.List;

public interface IPhotoDao extends IDao {
	
	/**
	 * Here 0 means error and 1 means OK, the reverse of IServerUploadDao, where STATUS_OK is 0;
	 * the two sets must not be mixed.
	 */
	public static final int STATUS_ERROR 			= 0;
	public static final int STATUS_OK    			= 1;
	public static final int STATUS_INSERTED    		= 2;
	public static final int STATUS_UPDATED    		= 3;
	
	public static final int SORTING_UPLOAD_DATE = 1;
	public static final int SORTING_DATE_TAKEN = 2;

	List<BasicPhotoInfo> getBasicPhotoInfoByRange(long lastUpSync, long ZERO, int limit);

	BasicPhotoInfo getBasicPhotoInfo(long id);

	int getPhotoCount(int mediaTypeImage, int sortingDateTaken, int i);
	int getVideoCount(int mediaTypeImage, int sortingDateTaken, int i);
	
    public static class BasicPhotoInfo{
        public long serverFileId;
        public long rowId;
        public String mac;
        public int source;
        public long dateTaken;
        /**
         * Both are bytes, so stored codes must fit in -128..127.
         */
        public byte orientation;
        public byte mediaType;

        public long uploadDate;
        public long fileSize;
	}
	
	public static class PhotoInfo extends BasicPhotoInfo {

        public String path;
        public String fileName;
        public String signature;
        
        public String city;
        public String state;
        public String country;
        
        /**
         * Boxed Double rather than primitive, so either coordinate can be null, unlike the
         * primitive fields of BasicPhotoInfo.
         */
        public Double lat;
        public Double lng;
        
        public String desc;

        /**
         * Five URL sizes, from tiny to xlarge.
         */
        public String tinyUrl;
        public String smallUrl;
        public String mediumUrl;
        public String largeUrl;
        public String xlargeUrl;
	}

	List<PhotoInfo> getPhotoRange(long from, long to, int limit);
	List<String> getPhotoRangeThumb(long latest, long oldest, int count);
		
	PhotoInfo getPhotoInfoByServerId(long serverFileId);
	PhotoInfo getPhotoInfoByRow(long serverFileId);
	long insert(String table, ContentValues cv);
	Cursor query(String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String sortOrder);
	ContentValues needUpdate(PhotoInfo current, PhotoInfo uploaded);
	int update(ContentValues cv, String selection, String[] selectionArgs);
	int updateUpload(String mac, EyeFiServerUpload upload);

}
