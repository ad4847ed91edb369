package fi.bralanor.api.responses;

import java.util.HashMap;
import java.util.Map;

/**
 * Response from the Geolocation "getGeo" service
 * 
 */
public class EyeFiGeoResponse extends EyeFiApiResponse {
	
	/**
	 * Geolocation service latitude
	 */
	public static final int EYEFI_GEO_LATITUDE = 1;	
	/**
	 * Geolocation service longitude
	 */
	public static final int EYEFI_GEO_LONGITUDE = 2;
	
	/**
	 * Geolocation coordinates keyed by position
	 */
	private final Map<Integer,String> coordinates = new HashMap<Integer, String>();
	
	/**
	 * Extra geolocation attributes (variable API responses)
	 */
	private final Map<String,String> extras = new HashMap<String, String>();
	
	/**
	 * Get the latitude (position 1 in the API response)
	 */
	public double getLatitude() {
		// Throws NullPointerException when no latitude was set, since Double.valueOf rejects a
		// null string; a malformed string throws NumberFormatException.
		return Double.valueOf(coordinates.get(EYEFI_GEO_LATITUDE));
	}
	/**
	 * Get the longitude (position 2 in the API response)
	 */
	public double getLongitude() {
		return Double.valueOf(coordinates.get(EYEFI_GEO_LONGITUDE));
	}
	
	/**
	 * Set the latitude  (position 1 in the API response)
	 * 
	 */
	public void setLatitude(double latitude) {
		// Kept as text in the map; Double.toString round-trips exactly through Double.valueOf,
		// e.g. 60.17 becomes "60.17".
		this.coordinates.put(EYEFI_GEO_LATITUDE, Double.toString(latitude));
	}
	
	/**
	 * Set the longitude  (position 2 in the API response)
	 * 
	 */
	public void setLongitude(double longitude) {
		this.coordinates.put(EYEFI_GEO_LONGITUDE, Double.toString(longitude));
	}
	
	/**
	 * Get an entry
	 * 
	 */
	public String getExtra(String key) {
		// Returns null for an unknown key; setExtra replaces any earlier value for the same key.
		return this.extras.get(key);
	}
	
	/**
	 * Set an entry in the API response
	 */
	public void setExtra(String key, String value) {
		this.extras.put(key, value);
	}	
}
