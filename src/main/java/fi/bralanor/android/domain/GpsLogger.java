/*
 * Collects location fixes from the GPS helper, filters them, and stores them through an SQL-backed
 * DAO; it later selects the stored fix nearest an event time. initialize must run first, because
 * it creates the DAO and the helper and registers this object to receive locationUpdate callbacks.
 * Each provider's stored fixes are throttled by frequency using lastFixTimes.
 */
package fi.bralanor.android.domain;

import android.content.Context;
import android.util.Log;

import fi.bralanor.android.dao.IGPSDao;
import fi.bralanor.android.dao.sql.SqlGPSDao;
import fi.bralanor.android.utils.GPS;
import fi.bralanor.android.utils.GpsInfo;
import fi.bralanor.android.utils.IGpsCallbacks;

import java.util.List;

public class GpsLogger implements IGpsCallbacks {
    public static final String TAG = "GpsLogger gps";

    /**
     * These codes index lastFixTimes directly, so index 0 is unused and locationUpdate rejects any
     * other code.
     */
    public final static int GPS_PROVIDER = 1;
    public final static int PASSIVE_PROVIDER = 2;
    public final static int NETWORK_PROVIDER = 3;
    
    private Context context;
    private boolean initialized = false;
    private long interval;
    private long timeout;
    /**
     * Minimum gap between stored fixes of one provider, in the units of the callback's time.
     */
    private int frequency;
    private long[] lastFixTimes = { 0, 0, 0, 0 };

    IGPSDao dao;
    GPS gps;
    
    public GpsLogger(Context c) {    
        context = c;
    }
    
    public void initialize(int freq, int interval, int tout) {        

        this.interval = interval;
        frequency = freq;
        timeout = tout;
        
        dao = new SqlGPSDao();
        dao.initialize(context);
        
        gps = new GPS(context);
        gps.setCallback(this);
        gps.initialize(freq, tout);
        
    	initialized = true;
    }
    
    /**
     * Changes the helper's update rate and the storage throttle together; initialize must have
     * run.
     */
    public void setFrequency(int interval) {
        frequency = interval; 
        gps.setFrequency(frequency);
    }    

    public void close() {
        gps.stop();
        dao.close();
        // With dao null, locationUpdate stops storing fixes.
        dao = null;
    }
    
    final public void gpsTransitionRequesting() {
        gps.gpsTransitionRequesting();
    }
    
    final public void gpsTransitionSleeping(final boolean txEnabled) {
        gps.gpsTransitionSleeping(txEnabled);
    }

    @Override
    public void gpsError(int errorCode) {        
    }
    
    @Override
    public boolean locationUpdate(long time, double lat, double lon, double alt, double acc, int provider) {
        boolean gpsEvent = false;
        
        switch (provider) {
        case GPS_PROVIDER:
            if (acc > 100) {
                return false;
            }
            break;
        case PASSIVE_PROVIDER:
        case NETWORK_PROVIDER:
            if (acc > 300) {
                return false;
            }
            break;
        default:
            return false;            
        }
        
        if (acc == 0.0) {
            return false;
        }
        
        if (dao != null) {
            if (time > (lastFixTimes[provider] + frequency)) {
                if (provider == GPS_PROVIDER) {
                    gpsEvent = true;
                }
                lastFixTimes[provider] = time;
                
                String providerStr = "other";
                if (provider == GPS_PROVIDER) {
                    providerStr = "gps";
                } else if (provider == PASSIVE_PROVIDER) {
                    providerStr = "wps";
                }
                Log.i(TAG, "Loc(" + providerStr + "): time=" + time + 
                            ", acc= " + acc + 
                            ", alt= " + alt + 
                            ", pos= " + lat + "," + lon);               
                
                dao.addEntry(time, lat, lon , alt, acc, provider); 
            } else {
            }
        }
        
        return gpsEvent;
    }
        
    /**
     * Queries the DAO for each provider in turn, GPS first, and returns null if initialize has not
     * run. Within a list, the earlier fix with the smallest gap becomes bestLocation, and the
     * first later-or-equal fix closer than that ends the scan as backupLocation. The search stops
     * once both exist. timeDiff restarts for each provider, so an earlier fix from a later
     * provider replaces the one kept before.
     */
    public GpsInfo getClosestLocation(long eventTime, long timeout, long timerange) {
        int[] searchOrder = { GPS_PROVIDER, NETWORK_PROVIDER, PASSIVE_PROVIDER, -1 };
        
        GpsInfo bestLocation = null;
        GpsInfo backupLocation = null;
        if (initialized) {
            for (int i = 0; i < searchOrder.length; i++) {
                List<GpsInfo> gpsData = dao.getFix(eventTime, searchOrder[i], timeout, timerange);
                if (gpsData != null) {
                	String msgro = "Provider " + searchOrder[i] + " had " + gpsData.size() + " entries";
                    if (gpsData.size() != 0) {                            
                        long timeDiff = Integer.MAX_VALUE;
                        GpsInfo futureLocation = null;
                        
                        // Select the closest earlier location; the first closer
                        // later-or-equal location ends the scan as backup
                        for (GpsInfo inf : gpsData) {
                            long diff = Math.abs(eventTime - inf.time);
                            if ((diff < timeDiff)) {
                            	if (inf.time < eventTime) {
                                    bestLocation = inf;                                		
                            		timeDiff = diff;
                            	} else {
                            	    futureLocation = inf;
                            	    break;
                            	}
                            }
                        }
                        if (futureLocation != null) {
                            backupLocation = futureLocation;
                        }
                        if ((bestLocation != null) && (backupLocation != null)) {
                            break;
                        }
                    }
                }
            }

            // Use the backup fix when there is no earlier fix or the earlier one is not more accurate
            if ((bestLocation == null) || ( (backupLocation != null) && !(bestLocation.acc < backupLocation.acc) )) {
                // Ties go to the backup: if both fixes have accuracy 50, the later fix is
                // returned.
                bestLocation = backupLocation;
            }            
        }
        return bestLocation;
    }
}
