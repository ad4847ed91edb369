/*
 * Queue and tracking store for server uploads. Files are queued through six addUpload overloads,
 * each taking a file id with a profile or MAC, a path and related fields. getNextUpload and
 * getNextDesktopUpload pick the next Upload given a list of ints. Per-entry state (retry count,
 * last error, signature, upload date, uploaded flag, priority) is keyed by file id, often together
 * with a profile or server id and an int local-IP flag. Handlers are registered per int type, and
 * listening for changes is started and stopped separately.
 */
package fi.bralanor.android.dao;

import android.database.Cursor;
import android.os.Handler;

import fi.bralanor.android.domain.Upload;
import fi.bralanor.api.domain.EyeFiServerUpload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public interface IServerUploadDao extends IDao{

	/**
	 * TYPE_* and PRIORITY_* are separate scales: device-initiated is 1 on both, but upsync is type
	 * 0 and priority 2.
	 */
	public static final int TYPE_UPSYNC         = 0;
	public static final int TYPE_DEVICE_INITIATED = 1;
	public static final int TYPE_USER_INITIATED = 2;
	public static final int TYPE_GEO            = 3;
	public static final int TYPE_REV_GEO        = 4;

	/**
	 * Priorities run from 1 to 5, and SELECTIVE_UPSYNC has no matching TYPE constant.
	 */
	public static final int PRIORITY_DEVICE_INITIATED = 1;
	public static final int PRIORITY_UPSYNC         = 2;
	public static final int PRIORITY_SELECTIVE_UPSYNC = 3;
	public static final int PRIORITY_USER_INITIATED = 4;
	public static final int PRIORITY_GEO            = 5;
	
	/**
	 * Values for the int uploaded argument of setStatus.
	 */
	public static final int UPLOADED_TRUE = 1;
	public static final int UPLOADED_FALSE = 0;
	
	/**
	 * Here 0 means OK and 1 means error, the reverse of IPhotoDao, where STATUS_ERROR is 0.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_ERROR = 1;
	
	/**
	 * Retry cap of 3, for comparison with the per-entry count from getRetryCount.
	 */
	public static final int MAX_RETRY_COUNT = 3;
	
	public HashSet<Long> getUploadedFiles();

	public HashSet<Long> getQueuedFiles();

	public ArrayList<Long> getProfilesByFileId(long fileId);

	/**
	 * The first two overloads take a single profile or MAC String, a long name and a boolean
	 * local-IP flag. The list-based ones take a list of profile ids and an int localIp instead.
	 */
	public boolean addUpload(final long fileId, final int type,  final String profileId,  final String path, final long name, boolean localIp, final int exportAll);
	public boolean addUpload(final long fileId, final int type, final String mac, final String path, final long name, final boolean localIp, final int exportAll, final String signature );
	public boolean addUpload(final long fileId, final List<Integer> profiles, final int type, final String path, final int privacy, final int localIp, String mac, String fileName, String signature );
	public boolean addUpload(final long fileId, final List<Integer> profiles, final int type, final String path, final int privacy, final int localIp, String mac, String fileName, String signature, 
			final String city, final String state, final int flags, final int is_private, final String country, final String desc);
	public boolean addUpload(final long fileId, final String profile, final String path, final String mac);
	public boolean addUpload(final long fileId, final String profile, final String path, final String mime, final String mac);

	public boolean modifyUpload(final long fileId, final Long profile,  final String path, final String name, final int privacy);
	
	/**
	 * Four delete forms: by row id, by id and profile, by id, profile and local-IP flag, and
	 * deleteUploadByRow.
	 */
	public boolean deleteUpload(long rowid);
	
	public boolean deleteUpload( long id, long profile);

	public boolean deleteUploadByRow(long id);
	
	public Upload getNextUpload(final List<Integer> supported);
	
	public int getLastError(long id, long preferredUploadServer, int local_ip);

	public boolean setLastError(long id, long profile, int local_ip, int errorCode);

	public long getUploadTrackingProfileId(long id );

	public String getProfileName(long profileId);

	public long allocateFileId(String string, int type, int priority);

	public boolean clearTracking();
	public boolean clearUploads();

	public boolean deleteUpload(long id, long profile, int local_ip);

	public boolean updateGeo(long fileid, String latitude, String longitude);

	public boolean haveDesktopUploads(List<Integer> createProfileIds);

	public Cursor getAllUploadTrackingEntries();

	public boolean updateCityState(long fileid, String city, String state);

	public boolean setSignature(long fileId, long profileId, int local_ip, String string);

	public int getRetryCount(long id);
	public boolean setRetryCount(long id, int count);
	/**
	 * Unlike the single-key form above, this sets the count for one combination of id, server and
	 * local-IP flag.
	 */
	public boolean setRetryCount(long id, long uploadServerId, int localIp, int count);
	
	public boolean setStatus( final long fileId, final int uploaded);

	public Cursor getAllUploadFileListEntries();

	public void setUploaded(long id, long profile, int localIp, String uploadDate, String signature);

	public ArrayList<String> getLinkUploads(long id);


	public Cursor getUploadTrackingEntry(long id);

	public List<Upload> getUploadList(List<Integer> serverIds, int count);

	public List<Upload> getUploads(long from, long to);

	public void setUploadDate(long profileId, long fileId, String uploadDate, String signature);

	public boolean setPriority(long fileId, int type, int priority);
	
	public boolean promotePriority(long fileId);

	public Upload getNextDesktopUpload(List<Integer> serverUpPriorities);
	
	/**
	 * Listening is toggled apart from registration, which ties a Handler to an int type until
	 * unregisterHandler removes it.
	 */
	public void startListeningForChanges();

	public void stopListeningForChanges();

	public void registerHandler(Handler handler, int type);
	
	public void unregisterHandler(Handler handler);

	public TrackingInfo getUploadTrackingInfo( long id );
	/**
	 * Takes the id as a String and returns an int, unlike the long ids and boolean results
	 * elsewhere in this interface.
	 */
	int updateUpload(String id, EyeFiServerUpload eyeFiServerUpload);	
	
}
