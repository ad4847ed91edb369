package fi.bralanor.android.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import fi.bralanor.android.dao.IServerUploadDao;
import fi.bralanor.android.dao.TrackingInfo;
import fi.bralanor.android.domain.ServerUpload;
import fi.bralanor.android.domain.Upload;
import fi.bralanor.android.utils.MimeType;
import fi.bralanor.api.domain.EyeFiServerUpload;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

public class SqlServerUploadDao extends SqlBaseDao implements IServerUploadDao {
    public static final String uploadQueryListString =
        "fl._id, fl.fileid, fl.profileid, fl.uploaded, fl.event_log_path, fl.retry_count, "  +
        "fl.signature, fl.mac, fl.tar_size, fl.priority, fl.type, fl.payload, fl.flags, " +
        "fl.path, fl.set_name, fl.tags, fl.description, fl.privacy, fl.photo_size, " +
        "fl.last_error, fl.latitude, fl.longitude, " +
        "ut.fileid, ut.status, ut.media_type, ut.upload_date, ut.city, ut.state";

    private Handler handler;
    private int handlerWhat;
    private Boolean listeningForChanges = false;

    public SqlServerUploadDao() {}


    @Override
    protected String getTableName() {
        return "uploadTracking";
    }

    /*
     * Returns upload candidates that have not been uploaded and have a
     * non-negative priority that is not in the exclude list.
     * Sorted by DESC priority, ASC retry count, ASC media type and ASC row id,
     * limited to maxhit entries (0 means no limit).
     */
    @Override
    public List<Upload> getUploadList(List<Integer> exclude, int maxhit) {
        Cursor cursor = null;
        String limitStr = maxhit == 0 ? "" : " LIMIT " + maxhit;

        List<Upload> uploads = new ArrayList<Upload>();
        StringBuilder fileListPickSQL = new StringBuilder(450)
            .append("SELECT ")
            .append(uploadQueryListString)
            .append(" FROM ")
            .append("uploadFileList fl, uploadTracking ut ")
            .append(" WHERE ")
            .append("fl.fileid=ut.fileid AND fl.uploaded != 1 AND fl.priority >= 0 AND fl.priority")
            .append(" NOT IN ")
            .append(buildNotInClause(exclude))
            .append(" ORDER BY ")
            .append("fl.priority DESC, fl.retry_count ASC , ut.media_type ASC, fl._id ASC ")
            .append(" ")
            .append(limitStr);
        try {
            cursor = getMyDB().rawQuery(fileListPickSQL.toString(), null);
            if (cursor == null || cursor.getCount() <= 0) {
                return uploads;
            }

            while (cursor.moveToNext()) {
                uploads.add(cursorToUpload(cursor));
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            // Ignored; the entries read so far are returned.
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return uploads;
    }

    public List<Upload> getDesktopUploadList(List<Integer> exclude, int maxhit) {
        Cursor cursor = null;
        String limitStr = maxhit == 0 ? "" : " LIMIT " + maxhit;
        List<Upload> uploads = new ArrayList<Upload>();
        StringBuilder fileListPickSQL = new StringBuilder(450)
            .append("SELECT ")
            .append(uploadQueryListString)
            .append(" FROM ")
            .append("uploadFileList fl, uploadTracking ut ")
            .append(" WHERE ")
            .append("fl.fileid=ut.fileid AND fl.uploaded != 1 AND fl.priority >= 0 AND fl.priority")
            .append(" NOT IN ")
            .append(buildNotInClause(exclude))
            .append(" AND NOT ")
            .append("fl.flags")
            .append(" & 32221 > 0")
            .append(" ORDER BY ")
            .append("fl.priority DESC, fl.retry_count ASC , ut.media_type ASC, fl._id ASC ")
            .append(" ")
            .append(limitStr);
        try {
            cursor = getMyDB().rawQuery(fileListPickSQL.toString(), null);
            if (cursor == null || cursor.getCount() <= 0) {
                return uploads;
            }
            while (cursor.moveToNext()) {
                uploads.add(cursorToUpload(cursor));
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            // Ignored; the entries read so far are returned.
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return uploads;
    }

    @Override
    public boolean haveDesktopUploads(List<Integer> exclude) {
        List<Upload> uploads = getDesktopUploadList(exclude, 1);
        if (uploads != null && uploads.size() > 0) return true;
        else return false;
    }
    @Override
    public Upload getNextDesktopUpload(List<Integer> exclude) {
        List<Upload> u = getDesktopUploadList(exclude, 1);
        if (u != null && u.size() > 0) {
            return u.remove(0);
        } else {
            return null;
        }
    }
    @Override
    public Upload getNextUpload(List<Integer> exclude) {
        List<Upload> u = getUploadList(exclude, 1);
        if (u != null && u.size() > 0) {
            return u.remove(0);
        } else {
            return null;
        }
    }

    @Override
    public boolean modifyUpload(long rowId, Long fileId, String path, String signature, int size) {
        boolean res = false;

        if (rowId != -1) {
            ContentValues values = new ContentValues();

            if (fileId != null) {
                values.put("fileid", fileId);
            }

            values.put("path", path);
            values.put("photo_size", size);
            values.put("signature", signature);

            if (getMyDB().update("uploadFileList", values, "_id = " + rowId, null) != -1) {
                res = true;
            }

            if (res) {
                String msg = "UPDATE uploadFileList rowId=" + rowId + ": " + values.toString();
            } else {
                Log.e("SqlServerUploadDao", "UPDATE uploadFileList failed for rowId=" + rowId);
            }
        }

        return res;
    }

    @Override
    public boolean addUpload(long fileId, List<Integer> profileIds, int media_type, String payload, int flags, int type, String mac, String path, String setName, String tags, String description, int privacy, int photoSize,
            String latitude, String longitude) {
        boolean ok = false;

        if (fileId != -1) {
            fileId = retypeFileId(fileId, media_type);
        }

        int priority = 0;

        switch (type < 0 ? type * -1 : type) {
        case 0:
            priority = 2;
            break;
        case 1:
            priority = 1;
            break;
        case 2:
            priority = 4;
            break;
        case 3:
            priority = 5;
            break;
        case 4:
            priority = 1;
            break;
        default:
            break;
        }

        ok = upsertTrackingEntry(fileId, media_type, flags);
        boolean entryOK = false;

        if (ok) {
            Cursor cursor = null;

            for (Integer profileId : profileIds) {
                String description2 = "Process profileId=" + profileId.toString();

                if (profileId == -1) {
                    ok = true;
                    break;
                }

                if (fileId != -1) {
                    cursor = queryFileListEntry(fileId, profileId, type);
                }

                if (cursor != null) {
                    try {
                        cursor.close();
                        ContentValues values = new ContentValues();
                        values.put("uploaded", 0);
                        values.put("retry_count", 0);
                        values.put("priority", priority);
                        values.put("type", type);
                        values.put("flags", flags);
                        values.put("mac", mac);

                        if (path != null) {
                            values.put("path", path);
                        }

                        if (setName != null) {
                            values.put("set_name", setName);
                        }

                        if (description != null) {
                            values.put("description", description);
                        }

                        if (tags != null) {
                            values.put("tags", tags);
                        }

                        values.put("photo_size", photoSize);
                        values.put("privacy", privacy);

                        if (latitude != null) {
                            values.put("latitude", latitude);
                        }

                        if (longitude != null) {
                            values.put("longitude", longitude);
                        }

                        entryOK = updateFileListEntry(fileId, profileId, type, values);
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        entryOK = insertUploadFileList(
                                fileId, profileId,
                                null, null, mac, -1,
                                priority, type, payload,
                                flags, path,
                                setName, tags, description,
                                privacy, photoSize,
                                latitude, longitude
                        );

                        if (entryOK) {
                            String msg = " INSERTED " +
                                ((priority == 4) ? "USER_INITIATED" : "DEVICE_INITIATED") +
                                " uploadFileList: fileId " + fileId +
                                " profileId " + profileId +
                                " priority " + priority;
                        } else {
                            String msg = " ERROR INSERT " +
                                ((priority == 4) ? "USER_INITIATED" : "DEVICE_INITIATED") +
                                " uploadFileList: entry fileId " + fileId + " profileId " + profileId;

                            return false;
                        }
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return ok;
    }

    public boolean addUpload(long fileId, List<Integer> profileId, int media_type, String payload, int flags, int type, String mac) {
        return addUpload(fileId, profileId, media_type, payload, flags, type, mac,
                         null, null, null, null, 0, 0, null, null);
    }

    @Override
    public boolean addUpload(long fileId, List<Integer> profileId, int media_type, String payload, int flags, int type, String mac, String latitude, String longitude) {
        return addUpload(fileId, profileId, media_type, payload, flags, type, mac, null,
                         null, null, null, 0, 0, latitude, longitude);
    }

    @Override
    public boolean addUpload(long fileId, int media_type, String signature, String mac, long fileLength, boolean upsync, int flags) {
        return addUpload(fileId, media_type, signature, mac, fileLength, upsync, flags, null);
    }

    @Override
    public boolean addUpload(long fileId, int media_type, String signature, String mac, long fileLength, boolean upsync, int flags, String altPath) {
        boolean res = false;

        if (fileId != -1) {
            fileId = retypeFileId(fileId, media_type);
        }

        upsertTrackingEntry(fileId, media_type, flags);

        int priority = 1;

        if (upsync) {
            priority = -1;
        }

        priority *= 2; // Negative priority keeps the entry out of the queue until promoted.

        res = insertUploadFileList(
            fileId, -1,
            null, signature, mac,
            fileLength, priority, 0, null,
            flags, altPath,
            null, null, null, 0, 0,
            null, null
        );

        if (res) {
            String msg = " INSERTED UPSYNC uploadFileList: fileId " + fileId +
                " mimeType " + media_type +
                " signature " + signature +
                " mac " + mac +
                " tarFileSize " + fileLength +
                " geoPending " + upsync +
                " flags " + flags +
                " path " + altPath;
            Log.i("SqlServerUploadDao", msg);
        } else {
            String msg = " ERROR INSERT UPSYNC uploadFileList: entry fileId " + fileId +
                " mimeType " + media_type +
                " signature " + signature +
                " mac " + mac +
                " tarFileSize " + fileLength +
                " geoPending " + upsync +
                " flags " + flags;
            Log.e("SqlServerUploadDao", msg);
        }

        return res;
    }

    @Override
    public boolean addUpload(long fileId, String mac, String path,
                             String signature) {
        boolean res = false;

        res = upsertTrackingEntry(fileId, -1, -1);

        if (res) {
            res = insertUploadFileList(
                fileId, -1,
                path, signature, mac,
                -1, 5,
                3, null,
                0, null, null, null, null, 0, 0,
                null, null
            );
        }

        if (res) {
            Log.i("SqlServerUploadDao", " INSERTED GEO uploadFileList: fileId " + fileId +
                  " mac " + mac + " eventLogPath " + path + " fileName " + signature);
        } else {
            Log.e("SqlServerUploadDao", " ERROR INSERT GEO uploadFileList: fileId " + fileId +
                  " mac " + mac + " eventLogPath " + path + " fileName " + signature);
        }

        return res;
    }

    @Override
    public boolean addUpload(long fileId, String mac, String path,
                             String signature, String altPath) {
        boolean res;

        res = upsertTrackingEntry(fileId, -1, -1);
        res = res &&
            insertUploadFileList(fileId, -1, path, signature, mac, -1,
                                 5,
                                 3, null, 0, altPath, null, null,
                                 null, 0, 0, null, null);

        if (res) {
            Log.i("SqlServerUploadDao", " INSERTED GEO uploadFileList: fileId " + fileId +
                  ", mac " + mac + ", eventLogPath " + path + ", fileName " + signature +
                  ", path " + altPath);
        } else {
            Log.e("SqlServerUploadDao", " ERROR INSERT GEO uploadFileList: fileId " + fileId +
                  ", mac " + mac + ", eventLogPath " + path + ", fileName " + signature +
                  ", path " + altPath);
        }

        return res;
    }

    @Override
    public List<Upload> getUploads(long fileId, long profileId) {
        // TODO Add profileid to search
        Cursor cursor = null;
        StringBuilder getFileListSQL = new StringBuilder(450)
            .append("SELECT ")
            .append(uploadQueryListString)
            .append(" from uploadFileList fl, uploadTracking ut").append(" WHERE fl.fileid=ut.fileid")
            .append(" ORDER BY fl.priority")
        ;

        List<Upload> uploadArray = new ArrayList<Upload>();
        cursor = getMyDB().rawQuery(getFileListSQL.toString(), null);

        while (cursor != null && cursor.moveToNext()) {
            uploadArray.add(cursorToUpload(cursor));
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return uploadArray;
    }

    @Override
    public boolean setPriority(long fileId, int type, int priority) {
        ContentValues values = new ContentValues();
        values.put("priority", priority);

        // Only entries with profileid -1 are updated.
        return updateFileListEntry(fileId, -1, type, values);
    }

    @Override
    public boolean updateGeo(long fileId, String lat, String lon) {
        ContentValues update = new ContentValues();
        update.put("latitude", lat);
        update.put("longitude", lon);
        return getMyDB().update("uploadFileList", update, "fileid = " + fileId, null) > 0;
    }

    @Override
    public boolean promotePriority(long fileId) {
        boolean ok = true;
        String sql;
        try {
            sql = "UPDATE uploadFileList SET priority=-priority WHERE fileid=" + fileId + " AND priority<0";
            getMyDB().execSQL(sql);
            Log.i("SqlServerUploadDao", sql);
        } catch (SQLiteException e) {
            ok = false;
            e.printStackTrace();
        }

        return ok;
    }

    @Override
    public boolean deleteUploadByRow(long rowId) {
        return deleteFileListWhere("_id = " + rowId);
    }

    @Override
    public boolean deleteUpload(long fileId) {
        return deleteFileListWhere("fileid = " + fileId);
    }

    @Override
    public boolean deleteUpload(long fileId, long profileId) {
        return deleteFileListWhere("fileid = " + fileId + " AND profileid = " + profileId);
    }

    @Override
    public boolean deleteUpload(long fileId, long profileId, int type) {
        return deleteFileListWhere("fileid=" + fileId + " AND profileid = " + profileId + " AND type = " + type);
    }

    @Override
    public ArrayList<String> getLinkUploads(long fileId) {
        Cursor cursor = null;

        String queryListString = "fl.fileid, fl.profileid, fl.uploaded, fl.mac";
        String getFileListSQL = "SELECT " + queryListString
                + " FROM uploadFileList fl WHERE " +
                "fl." + "fileid" + " = " + fileId
                + " AND " +
                "fl." + "uploaded" + " = " + 0
                + " AND " +
                "fl." + "profileid" + " = " + -4; // link uploads use a profileId of -4

        ArrayList<String> macList = null;

        try {
            cursor = getMyDB().rawQuery(getFileListSQL, null);

            String without = "Found " + cursor.getCount() + " multiple link uploads";
            macList = new ArrayList<String>();

            while (cursor.moveToNext()) {
                macList.add(cursor.getString(cursor.getColumnIndex("mac")));
            }
            cursor.close();
            cursor = null;
        } catch (SQLiteException e) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
            Log.e("SqlServerUploadDao", " getLinkUploads: error on query");
        }

        return macList;

    }

    @Override
    public ArrayList<Long> getProfilesByFileId(long fileId) {
        Cursor cursor = null;

        String queryListString = "fl.fileid, fl.profileid, fl.uploaded";
        String getFileListSQL = "SELECT " + queryListString
        + " FROM uploadFileList fl WHERE " +
        "fl." + "fileid" + " = " + fileId
        + " AND " +
        "fl." + "uploaded" + " = " + 0
        ;

        ArrayList<Long> profileIdList = null;

        try {
            cursor = getMyDB().rawQuery(getFileListSQL, null);

            String without = "Found " + cursor.getCount() + " multiple profile uploads";
            profileIdList = new ArrayList<Long>();

            while (cursor.moveToNext()) {
                profileIdList.add(cursor.getLong(cursor.getColumnIndex("profileid")));
            }
            cursor.close();
            cursor = null;
        } catch (SQLiteException e) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
            Log.e("SqlServerUploadDao", " getProfilesByFileId: error on query");
        }

        return profileIdList;
    }

    @Override
    public void startListeningForChanges() {
        listeningForChanges = true;
    }

    @Override
    public void stopListeningForChanges() {
        listeningForChanges = false;
    }

    @Override
    public void registerHandler(Handler handler, int what) {
        this.handler = handler;
        this.handlerWhat = what;
    }

    @Override
    public void unregisterHandler(Handler handler) {
        this.handlerWhat = 0;
        this.handler = null;
    }

    @Override
    public void setUploaded(long fileId, long profileId, int uploaded, String signature, String mac) {
        boolean res = false;

        if (fileId != -1) {
            ContentValues values = new ContentValues();
            values.put("uploaded", uploaded);
            values.put("upload_date", Calendar.getInstance().getTimeInMillis());
            values.put("profileid", profileId);

            if (signature != null) {
                values.put("last_signature", signature);
            }

            if (mac != null) {
                values.put("last_mac", mac);
            }

            res = updateTrackingEntry(fileId, values);
        }
    }

    @Override
    public void setUploadDate(long fileId, long profileId, String signature, String mac) {
        boolean res = false;

        if (fileId != -1) {
            ContentValues values = new ContentValues();
            values.put("upload_date", Calendar.getInstance().getTimeInMillis());
            values.put("profileid", profileId);

            if (signature != null) {
                values.put("last_signature", signature);
            }

            if (mac != null) {
                values.put("last_mac", mac);
            }

            res = updateTrackingEntry(fileId, values);
        }
    }

    @Override
    public boolean setSignature(long fileId, long profileId, int type, String signature) {
        ContentValues values = new ContentValues();
        values.put("signature", signature);

        return updateFileListEntry(fileId, profileId, type, values);
    }


    @Override
    public boolean setRetryCount(long fileId, long profileId, int type, int retryCount) {
        ContentValues values = new ContentValues();
        values.put("retry_count", retryCount);

        return updateFileListEntry(fileId, profileId, type, values);
    }

    @Override
    public boolean setRetryCount(long rowId, int retryCount) {
        ContentValues values = new ContentValues();
        values.put("retry_count", retryCount);

        return updateFileListRow(rowId, values);
    }

    @Override
    public int getRetryCount(long rowId) {
        int ret = -1;

        Cursor cursor = queryFileListRow(rowId);

        if (cursor != null) {
            ret = cursor.getInt(cursor.getColumnIndex("retry_count"));
            cursor.close();
            cursor = null;
        }

        return ret;
    }

    @Override
    public boolean setStatus(long fileId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);

        return updateTrackingEntry(fileId, values);
    }

    @Override
    public boolean setLastError(long fileId, long profileId, int type, int lastError) {
        ContentValues values = new ContentValues();
        values.put("last_error", lastError);

        return updateFileListEntry(fileId, profileId, type, values);
    }

    @Override
    public int getLastError(long fileId, long profileId, int type) {
        int ret = -1;

        Cursor cursor = queryFileListEntry(fileId, profileId, type);

        if (cursor != null) {
            ret = cursor.getInt(cursor.getColumnIndex("last_error"));
            cursor.close();
            cursor = null;
        }

        return ret;
    }

    @Override
    public boolean clearAll() {
        boolean res = clearUploads();
        return res && clearTracking();
    }

    @Override
    public Cursor getAllUploadTrackingEntries() {
        Cursor cursor = null;
        try {
            String getTrackingSQL = "SELECT * FROM uploadTracking ut ORDER BY ut.fileid";

            cursor = getMyDB().rawQuery(getTrackingSQL, null);
        } catch (SQLiteException e) {
            Log.e("SqlServerUploadDao", e.toString());
            cursor = null;
        }

        return cursor;
    }

    @Override
    public Cursor getUploadTrackingEntry(long fileId) {
        Cursor cursor = null;
        try {
            String getTrackingSQL = "SELECT * FROM uploadTracking WHERE fileid=" + fileId;

            cursor = getMyDB().rawQuery(getTrackingSQL, null);
        } catch (SQLiteException e) {
            Log.e("SqlServerUploadDao", e.toString());
            cursor = null;
        }

        return cursor;
    }

    @Override
    public String getProfileName(long profileid) {
        String profile_name = null;

        String getSQL = "SELECT profile_name,profileid FROM profileInfo WHERE profileid="
                            + profileid + " ";

        Cursor cursor = getMyDB().rawQuery(getSQL, null);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                profile_name = cursor.getString(cursor.getColumnIndex("profile_name"));
            }
            cursor.close();
            cursor = null;
        }

        return profile_name;
    }

    @Override
    public long getUploadTrackingProfileId(long fileId) {
        long puid = -1;

        Cursor cursor = getUploadTrackingEntry(fileId);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                puid = cursor.getLong(cursor.getColumnIndex("profileid"));
            }
            cursor.close();
            cursor = null;
        }

        return puid;
    }

    @Override
    public TrackingInfo getUploadTrackingInfo(long fileId) {
        TrackingInfo ti = null;

        Cursor cursor = getUploadTrackingEntry(fileId);

        if (cursor != null) {
            if (cursor.moveToNext()) {
                ti = new TrackingInfo();
                ti.encodedFileId = fileId;
                ti.uploaded = cursor.getInt(cursor.getColumnIndex("uploaded")) == 1;
                ti.profileId    = cursor.getLong(cursor.getColumnIndex("profileid"));
                ti.uploadDate   = cursor.getLong(cursor.getColumnIndex("upload_date"));
                ti.mediaType    = cursor.getInt(cursor.getColumnIndex("media_type"));
                ti.mac          = cursor.getString(cursor.getColumnIndex("last_mac"));
                ti.city         = cursor.getString(cursor.getColumnIndex("city"));
                ti.state        = cursor.getString(cursor.getColumnIndex("state"));
                if (ti.profileId >= 0) {
                    ti.profileName = getProfileName(ti.profileId);
                }
            } else {
                ti = null;
            }
            cursor.close();
            cursor = null;
        }

        return ti;
    }
    /**
     * @return All uploadFileList entries
     */
    @Override
    public Cursor getAllUploadFileListEntries() {
        Cursor cursor = null;
        try {
            String getTrackingSQL = "SELECT * FROM uploadFileList fl ORDER BY fl.fileid";

            cursor = getMyDB().rawQuery(getTrackingSQL, null);
        } catch (SQLiteException e) {
            Log.e("SqlServerUploadDao", e.toString());
            cursor = null;
        }

        return cursor;
    }

    @Override
    public boolean clearUploads() {
        return getMyDB().delete("uploadFileList", "", null) != -1;
    }

    @Override
    public boolean clearTracking() {
        return getMyDB().delete("uploadTracking", "", null) != -1;
    }

    /** Converts cursor to Upload.
     */
    private static Upload cursorToUpload(Cursor cursor) {
        ServerUpload u = new ServerUpload();
        u.setRowId(cursor.getLong(cursor.getColumnIndex("_id")));
        u.setFileId(cursor.getLong(cursor.getColumnIndex("fileid")));
        u.setProfileId(cursor.getLong(cursor.getColumnIndex("profileid")));
        u.setEventLogPath(cursor.getString(cursor.getColumnIndex("event_log_path")));
        u.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
        u.setMac(cursor.getString(cursor.getColumnIndex("mac")));
        u.setFileSize((int) cursor.getLong(cursor.getColumnIndex("tar_size")));
        u.setPayload(cursor.getString(cursor.getColumnIndex("payload")));
        u.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        u.setMediaType(cursor.getInt(cursor.getColumnIndex("media_type")));
        u.setMimeType(u.getMediaType());
        u.setFlags(cursor.getInt(cursor.getColumnIndex("flags")));
        u.setUploadType(cursor.getInt(cursor.getColumnIndex("type")));
        u.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
        u.setLastError(cursor.getInt(cursor.getColumnIndex("last_error")));

        String path = cursor.getString(cursor.getColumnIndex("path"));

        if (path != null) {
            u.setAltFilePath(path);
        }

        String setName = cursor.getString(cursor.getColumnIndex("set_name"));

        if (setName != null) {
            u.setShareSetName(setName);
        }

        String tags = cursor.getString(cursor.getColumnIndex("tags"));

        if (tags != null) {
            u.setShareTags(tags);
        }

        String description = cursor.getString(cursor.getColumnIndex("description"));

        if (description != null) {
            u.setShareDesc(description);
        }

        u.setCity(cursor.getString(cursor.getColumnIndex("city")));
        u.setState(cursor.getString(cursor.getColumnIndex("state")));
        u.setSharePrivacy(cursor.getInt(cursor.getColumnIndex("privacy")));
        u.setSharePhotoSize(cursor.getInt(cursor.getColumnIndex("photo_size")));
        u.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
        u.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));

        /*
         * Entries with an event log path use the signature as file name.
         */
        if (u.getEventLogPath() != null) {
            u.setFileName(u.getSignature());
        }

        return u;
    }

    // Internal methods

    private boolean upsertTrackingEntry(long fileId, int mediaType, int flags) {
        Cursor cursor = null;
        String cols[] = new String[] {"fileid", "flags"};

        boolean res = false;
        int oldFlags = -1;

        try {
            cursor = getMyDB().query(true, "uploadTracking", cols, "fileid=" + fileId, null, null, null, null, null);
        } catch (SQLiteException e) {
            Log.e("SqlServerUploadDao", "Error querying table");
            cursor = null;
        }

        if (cursor == null || cursor.getCount() == 0) {
            // entry does not exist
            ContentValues values = new ContentValues();
            values.put("fileid", fileId);
            values.put("profileid", -1);
            values.put("uploaded", 0);
            values.put("upload_date", 0);
            values.put("status", 0);
            values.put("last_attempt", 0);
            values.put("media_type", mediaType);
            values.put("flags", flags);

            if (getMyDB().insert("uploadTracking", null, values) == -1) {
                res = false;
            } else {
                res = true;
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("fileid", fileId);
            values.put("profileid", -1);
            values.put("uploaded", 0);
            values.put("upload_date", 0);
            values.put("status", 0);
            values.put("last_attempt", 0);
            values.put("media_type", mediaType);
            cursor.moveToFirst();

            oldFlags = cursor.getInt(cursor.getColumnIndex("flags"));

            // merge with the stored flags unless they are unset (-1)
            if (oldFlags != -1) {
                flags |= oldFlags;

                String msg = "Flags updated: " + oldFlags + " => " + flags;
            }

            values.put("flags", flags);

            res = updateTrackingEntry(fileId, values);
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return res;
    }

    /**
     * Allocates a new fileId and creates an entry for serverupload tracking.
     */
    @Override
    public long allocateFileId(String payload, int media_type, int flags) {
        long fileId = -1;

        ContentValues values = new ContentValues();
        values.put("fileid", 0);
        values.put("profileid", -1);
        values.put("uploaded", 0);
        values.put("upload_date", 0);
        values.put("status", 0);
        values.put("last_attempt", 0);
        values.put("media_type", media_type);
        values.put("flags", flags);
        fileId = getMyDB().insert("uploadTracking", null, values);

        if (fileId != -1) {
            values.put("fileid", fileId);

            getMyDB().update("uploadTracking", values, "_id = " + fileId, null);
        }

        return fileId;
    }

    /** Inserts new entry to uploadFileList. */
    private boolean insertUploadFileList(long fileId, long profileId,
                                         String eventLogPath,
                                         String signature,
                                         String mac,
                                         long fileSize,
                                         int fileUploadPriority, int type,
                                         String payload,
                                         int flags,
                                         String path, String setName,
                                         String tags, String desc,
                                         int privacy,
                                         int size,
                                         String latitude,
                                         String longitude) {
        boolean ret = false;

        ContentValues values = new ContentValues();
        values.put("fileid", fileId);
        values.put("profileid", profileId);
        values.put("uploaded", 0);
        values.put("event_log_path", eventLogPath);
        values.put("retry_count", 0);
        values.put("signature", signature);
        values.put("mac", mac);
        values.put("tar_size", fileSize);
        values.put("priority", fileUploadPriority);
        values.put("type", type);
        values.put("payload", payload);
        values.put("flags", flags);

        if (path != null) {
            values.put("path", path);
        }
        if (setName != null) { values.put("set_name", setName); }
        if (desc != null)    { values.put("description", desc); }
        if (tags != null)    { values.put("tags", tags); }

        if (latitude != null)  { values.put("latitude", latitude); }
        if (longitude != null) { values.put("longitude", longitude); }

        values.put("photo_size", size);
        values.put("privacy", privacy);

        ret = getMyDB().insert("uploadFileList", null, values) != -1;

        return ret;
    }

    /** Returns cursor for uploadFileList entry matching fileId, profileId and type. */
    private Cursor queryFileListEntry(long fileId, long profileId, int type) {
        String cols[] = new String[] {
                "_id",
                "fileid",
                "profileid",
                "uploaded",
                "event_log_path",
                "retry_count",
                "signature",
                "mac",
                "tar_size",
                "priority",
                "type",
                "payload",
                "last_error"
        };

        final String where = "fileid = " + fileId
                             + " AND profileid = " + profileId
                             + " AND type = " + type;

        Cursor cursor;

        try {
            cursor = getMyDB().query(true, "uploadFileList", cols, where,
                                     null, null, null, null, null);
        } catch (SQLiteException e) {
            Log.e("SqlServerUploadDao", "Error querying table");
            cursor = null;
        }

        if (cursor == null || cursor.getCount() == 0) {
            // entry does not exist
            if (cursor != null) {
                cursor.close();
            }

            cursor = null;
        } else {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /** Returns cursor for uploadFileList entry matching the row id. */
    private Cursor queryFileListRow(long rowId) {
        String cols[] = new String[] {
                "_id",
                "fileid",
                "profileid",
                "uploaded",
                "event_log_path",
                "retry_count",
                "signature",
                "mac",
                "tar_size",
                "priority",
                "type",
                "payload"
        };

        Cursor cursor;

        try {
            cursor = getMyDB().query(true, "uploadFileList", cols, "_id = " + rowId,
                                     null, null, null, null, null);
        } catch (SQLiteException e) {
            Log.e("SqlServerUploadDao", "Error querying table");
            cursor = null;
        }

        if (cursor == null || cursor.getCount() == 0) {
            // entry does not exist
            if (cursor != null) {
                cursor.close();
            }

            cursor = null;
        } else {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * @return Set of all fileIds of uploaded (server) files
     */
    @Override
    public HashSet<Long> getUploadedFiles() {
        Cursor cursor = null;
        try {
            String getTrackingSQL =
            		"SELECT uploadTracking.fileid, uploadTracking.uploaded FROM uploadTracking";

            cursor = getMyDB().rawQuery(getTrackingSQL, null);
        } catch (SQLiteException e) {
            Log.e("SqlServerUploadDao", e.toString());
            return new HashSet<Long>();
        } catch (Throwable e) {
            return new HashSet<Long>();
        }

        if (cursor == null) {
            return new HashSet<Long>();
        }

        HashSet<Long> files = new HashSet<Long>(cursor.getCount());
        while (cursor.moveToNext()) {
            if (cursor.getInt(1) > 0) {
                files.add(cursor.getLong(0));
            }
        }

        cursor.close();

        return files;
    }
    /**
     * Get a list of distinct fileIds that currently have entries in the
     * uploadFileList queue, excluding entries of type 3 and 4.
     */
    @Override
    public HashSet<Long> getQueuedFiles() {
        Cursor cursor = null;
        try {
            String getQueuedSQL = "SELECT uploadFileList.fileid, uploadFileList.type, uploadFileList.priority"
                                  + " FROM uploadFileList WHERE uploadFileList.type != 3 AND "
                                  + "type != 4";

            cursor = getMyDB().rawQuery(getQueuedSQL, null);
        } catch (SQLiteException e) {
            Log.e("SqlServerUploadDao", e.toString());
            return new HashSet<Long>();
        } catch (Throwable e) {
            return new HashSet<Long>();
        }

        if (cursor == null) {
            return new HashSet<Long>();
        }

        HashSet<Long> files = new HashSet<Long>(cursor.getCount());

        while (cursor.moveToNext()) {
            long undecodeFileId = cursor.getLong(0);
            String msg = "fileId: " + undecodeFileId + ", type: " + cursor.getLong(1) + ", priority " + cursor.getLong(2);

            final Long fileId = undecodeFileId;

            if (!files.contains(fileId)) {
                files.add(fileId);
            }
        }

        cursor.close();
        return files;
    }

    /** Updates uploadTracking entry matching fileId. */
    private boolean updateTrackingEntry(long fileId, ContentValues values) {
        boolean ret = false;
        try {
            int uCount = getMyDB().update("uploadTracking", values, "fileid=" + fileId, null);

            if (uCount > 0) {
                ret = true;
            } else {
                ret = false;
            }

            if (ret == true) {
                String msg = "UPDATE uploadTracking fileId=" + fileId + ": " + values.toString();
            } else {
                Log.e("SqlServerUploadDao", "UPDATE uploadTracking failed for " + fileId + ": " + values.toString());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /** Updates uploadFileList entry matching fileId, profileId and type. */
    private boolean updateFileListEntry(long fileId, long profileId, int type, ContentValues values) {
        boolean ret = false;
        try {
            int uCount = getMyDB().update("uploadFileList",
                                          values, "fileid = " + fileId
                                          + " AND profileid = " + profileId
                                          + " AND type = " + type, null);

            if (uCount != -1) {
                ret = true;
            } else {
                ret = false;
            }

            if (ret == true) {
                String msg = "UPDATE uploadFileList fileId=" + fileId + " profileId=" + profileId + ": " + values.toString();
            } else {
                Log.e("SqlServerUploadDao", "UPDATE uploadFileList failed for " + fileId + " profileId=" + profileId);
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /** Updates uploadFileList entry matching the row id. */
    private boolean updateFileListRow(long rowId, ContentValues values) {
        boolean ret = false;
        try {
            int uCount = getMyDB().update("uploadFileList",
                                          values, "_id = " + rowId, null);

            if (uCount != -1) {
                ret = true;
            } else {
                ret = false;
            }

            if (ret == true) {
                String msg = "UPDATE uploadFileList rowId=" + rowId + ": " + values.toString();
            } else {
                Log.e("SqlServerUploadDao", "UPDATE uploadFileList failed for " + rowId);
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /** Deletes uploadFileList entries matching the given where-statement. */
    private boolean deleteFileListWhere(String where) {
        boolean ret = false;

        Log.i("SqlServerUploadDao", "deleteUpload: " + where);

        ret = getMyDB().delete("uploadFileList", where, null) != -1;

        return ret;
    }

    /** Replaces fileId file type info. */
    private static long retypeFileId(long fileId, int mediaType) {
        MimeType mimetype = new MimeType();
        final long decoded = MimeType.decodeFileId(fileId, mimetype);

        if (mediaType == 2) {
            mimetype.type = '\u0002';
        } else {
            mimetype.type = '\u0001';
        }

        return MimeType.encodeFileId(decoded, mimetype);
    }

    private static String buildNotInClause(List<Integer> excludes) {
        StringBuilder queryStr = new StringBuilder(20);

        queryStr.append("(");

        if (excludes.size() == 0) { excludes.add(-1); }

        int len = excludes.size();

        for (int i = 0; i < len; i++) {
            queryStr.append(" ");
            queryStr.append(excludes.get(i));

            if (i != len-1) {
                queryStr.append(",");
            }
        }

        queryStr.append(" )");

        return queryStr.toString();
    }

    @Override
    public boolean updateCityState(long fileId, String city, String state) {
        boolean ret = false;
        ContentValues values = new ContentValues();
        values.put("city", city);
        values.put("state", state);

        ret = updateTrackingEntry(fileId, values);

        String msg = "updateCityState: " + fileId + " " + city + " " + state + (ret ? " success " : " failed");

        return ret;
    }

    @Override
    public int updateUpload(String id, EyeFiServerUpload eyeFiServerUpload) {
        return 0;
    }
}
