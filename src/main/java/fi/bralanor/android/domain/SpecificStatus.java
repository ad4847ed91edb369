/*
 * Per-profile transfer counters and flags, plus a display name and thumbnail. clearStats resets
 * only the success, pending and failure counts.
 */
package fi.bralanor.android.domain;

import android.graphics.Bitmap;

/**
 * Contains status information about profiles that are being managed by
 * EyeFiAndroid
 */
public class SpecificStatus {
    public boolean pending;

    public int noofPending;

    public int len;

    public int progress;

    public int noofFailures;

    public int noofSuccess;

    public int lastStatus;

    public boolean active;

    public String displayName;

    public Bitmap thumb;

    /**
     * true counts a success, and false counts a failure.
     */
    public void incrementTransferCount(boolean transferred) {
        if (transferred) {
            noofSuccess++;
        } else {
            noofFailures++;
        }
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isActive() {
        return active;
    }

    public String lastStatus() {
        // Any nonzero lastStatus reads as "error". Zero yields an empty string.
        return lastStatus == 0 ? "" : "error";
    }
    
    /**
     * Leaves len, progress, lastStatus, the flags, displayName and thumb unchanged.
     */
    public void clearStats() {
        noofSuccess = 0;
        noofPending = 0;
        noofFailures = 0;
    }
}
