/*
 * Plain holder for a latitude and longitude pair, with public fields.
 */
package fi.bralanor.android.utils;

public class GeoTag {
	 public double lat;
	 public double lng;
}
