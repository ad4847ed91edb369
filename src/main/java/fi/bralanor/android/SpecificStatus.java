/*
 * Holds per-destination display data and transfer counters as public fields; callers update them
 * directly or through the counting and reset helpers.
 */
package fi.bralanor.android;

import android.graphics.Bitmap;

/**
 * Status class for Eye-Fi destinations to track card specific counters and
 * status objects
 */
public class SpecificStatus {
    public String displayName;
    public Bitmap thumb;
    public int len;
    public int noofSuccess;
    public int noofPending;
    public int noofFailures;
    public int progress;
    public boolean pending;
    public boolean active;
    public int lastStatus;

    public void incrementTransferCount(boolean success) {
        if (success) {
            ++noofSuccess;
        } else {
            ++noofFailures;
        }
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isActive() {
        return active;
    }

    public String lastStatus() {
        // Any nonzero code reads as error, e.g. 0 gives ok, 3 gives error.
        return (lastStatus == 0) ? "ok" : "error";
    }

    public void clearStats() {
        // Leaves flags, progress and lastStatus untouched.
        noofSuccess = noofPending = noofFailures = 0;
    }
}
