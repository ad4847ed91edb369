/*
 * Callback contract for receiving location fixes with their provider, and error codes.
 */
package fi.bralanor.android.utils;

public interface IGpsCallbacks {
	public boolean locationUpdate(long lngTimeStamp,double dblLatitude,double dblLongitude,double dblAltitude,double dblAccuracy,int nProvider);
	public void gpsError(int nCode);
}
