package fi.bralanor.android.domain;

/**
 * Additional status information about profiles that are being managed by
 * EyeFiAndroid
 */
public class ShareSpecificStatus extends SpecificStatus {
    public int noofUserShares;

    public int noofUpsync;

    public int noofGeo;

    public void clearStats() {
        super.clearStats();
        noofUserShares = 0;
        noofUpsync = 0;
        noofGeo = 0;
    }

}
