package fi.bralanor.android.domain;

import fi.bralanor.android.utils.EyeFiAndroidConstants;

/**
 * Geomode holds current Eye-Fi geotagging mode
 * 
 */
public class GeoMode {

	/** Custom mode */
    static public final int GEO_MODE_CUSTOM = 4;

    int modeValue;
    
    public GeoMode(int val) {
    	modeValue = val;
    }

    public void setMode(int val) { 
    	modeValue = val;
    }
    
    public int mode() { 
    	return modeValue; 
    }
    
    public void setMode(String modeStr) { 
        // Throws NumberFormatException for text that is not an integer.
        modeValue = Integer.parseInt(modeStr);
    }
    
    public String modeStr() {
        return (Integer.valueOf(modeValue)).toString();    	
    }

    /** Returns time range for the given geotagging mode
     * @return time range in milliseconds
     */
    public int getTimeRange() {
        // 259200000 ms is 72 hours. It applies to every mode except 1 (1800000 ms, 30 minutes) and
        // 2 (3600000 ms, one hour), and so includes GEO_MODE_CUSTOM.
        int rv = EyeFiAndroidConstants.GEO_MODE_3_TIME_RANGE; 

        switch (modeValue) {
        case 1:
            rv = EyeFiAndroidConstants.GEO_MODE_1_TIME_RANGE; 
            break;
        case 2:
            rv = EyeFiAndroidConstants.GEO_MODE_2_TIME_RANGE;
            break;
        default:
            break;
        }
        return rv;
    }

    /** Time interval to keep data before it is auto-deleted
     * @return data retention in milliseconds
     */
    public int getDataRetention() {
        // 72 hours by default, one hour for mode 1 and 172800000 ms (48 hours) for mode 2.
        int rv = EyeFiAndroidConstants.GEO_MODE_3_DATA_RETENTION; 

        switch (modeValue) {
        case 1:
            rv = EyeFiAndroidConstants.GEO_MODE_1_DATA_RETENTION; 
            break;
        case 2:
            rv = EyeFiAndroidConstants.GEO_MODE_2_DATA_RETENTION;
            break;
        default:
            break;
        }
        return rv;
    }

}
