package fi.bralanor.api.services;

import fi.bralanor.api.responses.EyeFiGeoResponse;

/** 
 * Geolocation service. 
 */
public interface IGeoService extends IEyeFiSubService {
	
	/**
	 * Get Geographical location of a set of images. 
	 * 
	 * @param mac Device mac for the request
	 * 
	 * @param content JPEG content as byte array
	 * 
	 * @param filename File name of the content
	 * 
	 * @return EyeFiGeoResponse Geographical location in an Eye-Fi response object 
	 */
	public EyeFiGeoResponse getGeo(String mac, byte[] content, String filename);
	

}
