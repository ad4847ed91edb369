/*
 * Public-field record of one position fix: coordinates, altitude, accuracy, time and provider.
 */
package fi.bralanor.android.utils;

public class GpsInfo {
	public double lat;
	public double lng;
	public double alt;
	public double acc;
	public long time;
	public int provider;
}
