package fi.bralanor.api.services;

import fi.bralanor.api.IEyeFiService;
import fi.bralanor.api.services.http.EyeFiHTTPInput;
import fi.bralanor.api.util.EyeFiBufferedInputStream;

import java.util.Map;

/**
 * Contract for every sub-service. Each holds a back-reference to the client, set through
 * setEyeFiService, which supplies the API options, credential and response format for building
 * requests. It also declares the HTTP primitives the calls use: GET returning text, GET returning
 * a stream from an offset, and POST of bytes or a stream.
 */
public interface IEyeFiSubService {
	
	/**
	 * Get the EyeFi API service reference (authentication keys and client settings)
	 */
	public IEyeFiService getEyeFiService();
	
	/**
	 * Set the EyeFi API service reference (authentication keys and client settings)
	 * 
	 */	
	public void setEyeFiService(IEyeFiService eyeFiService);

	/**
	 * Helper function to gather and return  the API call URL
	 * 
	 */
	public String createUrl(Map<String, String> options);
	
	/**
	 * Do the actual HTTP GET request to the EyeFi API.
	 * 
	 * @param url The URL request 
	 * 
	 * @return The response line in the URL as String
	 */
	public String doGet(String url);


	/**
	 * Handle file request that returns a InputStream instead of a String<br><br>
	 * 
	 * @param url The URL request
	 * @param offset The offset for this file request
	 * 
	 * @return EyeFiHTTPInput Returns a wrapper object with response and input stream fields
	 */
	public EyeFiHTTPInput doGetFile(String url, long offset);
	
	/**
	 * Do the actual HTTP POST to the EyeFi API 
	 * 
	 * @param url The URL request 
	 * @param content Content as byte array
	 * @param filename File name to be used in the HTTP post
	 * @param contentType Content type of the post
	 * 
	 * @return The response line in the URL as String
	 */
	String doPost(String url, byte[] content, String filename, String contentType);


	/**
	 * Do the actual HTTP POST to the EyeFi API 
	 * 
	 * @param url The URL 
	 * @param inputStream Content as input stream
	 * @param filename File name to be used in the HTTP post
	 * @param contentType Content type of the post
	 * 
	 * @return The response line in the URL as String
	 */
	public String doPost(String url, EyeFiBufferedInputStream inputStream, String filename, String contentType);
	
}
