/*
 * Extends the base status with user-share, upsync and geo counters, reset together with the base
 * counters.
 */
package fi.bralanor.android;

/**
 * Share-provider specific status counters
 */
public class ShareSpecificStatus extends SpecificStatus {
    public int noofUserShares;
    public int noofUpsync;
    public int noofGeo;

    @Override
    public void clearStats() {
        super.clearStats();
        noofUpsync = noofGeo = noofUserShares = 0;
    }
}
