/*
 * Holds the state of one upload to the server on top of Upload. It records the database row, the
 * target profile, an alternate file path, share settings, progress, status and the last error. A
 * new instance starts with file id, profile id and row id at -1, not complete, and status and
 * bytes sent at 0. getSpecialProfileName maps the profile ids -3 and -2 to localized names and
 * returns null for every other id.
 */
package fi.bralanor.android.domain;

import android.content.Context;

import fi.bralanor.android.R;

/**
 * Represents an upload transaction to the server, with its share settings.
 */
public class ServerUpload extends Upload {

    private long profileId;

    /**
     * Stays -1 until setRowId is called.
     */
    private long rowId = -1;

    private long dateModified = 0;

    private String altFilePath;

    private String shareSetName;

    private String shareTags;

    private String shareDesc;

    private int sharePrivacy;

    private int sharePhotoSize;

    /**
     * An int count, so it cannot represent more than Integer.MAX_VALUE bytes.
     */
    private int bytesSent = 0;

    private int status;

    private int lastError;

    private String payload;

    public ServerUpload() {
        super();
        // Goes through the setters, so subclasses that override them see these initial values.
        this.setFileId(-1);
        this.setProfileId(-1);
        setComplete(false);
        status = 0;
    }

    final public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    final public long getRowId() {
        return rowId;
    }

    final public void setAltFilePath(String altFilePath) {
        this.altFilePath = altFilePath;
    }

    final public String getAltFilePath() {
        return altFilePath;
    }

    final public void setShareSetName(String shareSetName) {
        this.shareSetName = shareSetName;
    }

    final public String getShareSetName() {
        return shareSetName;
    }

    final public void setShareTags(String shareTags) {
        this.shareTags = shareTags;
    }

    final public String getShareTags() {
        return shareTags;
    }

    final public void setShareDesc(String shareDesc) {
        this.shareDesc = shareDesc;
    }

    final public String getShareDesc() {
        return shareDesc;
    }

    final public void setSharePrivacy(int sharePrivacy) {
        this.sharePrivacy = sharePrivacy;
    }

    final public int getSharePrivacy() {
        return sharePrivacy;
    }

    final public void setSharePhotoSize(int sharePhotoSize) {
        this.sharePhotoSize = sharePhotoSize;
    }

    final public int getSharePhotoSize() {
        return sharePhotoSize;
    }

    public long getProfileId() {
        return profileId;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public int getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(int bytesSent) {
        this.bytesSent = bytesSent;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    final public void setLastError(int lastError) {
        this.lastError = lastError;
    }

    final public int getLastError() {
        return lastError;
    }

    /**
     * profileId is truncated to int before the switch. For example, 0x1FFFFFFFE truncates to -2
     * and returns the yourDesktop string.
     */
    public static String getSpecialProfileName(Context ctx, long profileId) {
        String result;
        switch ((int) profileId) {
        case -3:
            result = ctx.getString(R.string.eyefiView);
            break;
        case -2:
            result = ctx.getString(R.string.yourDesktop);
            break;
        default:
            result = null;
        }
        return result;
    }
}
