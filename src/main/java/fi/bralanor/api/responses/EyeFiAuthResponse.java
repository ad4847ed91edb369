package fi.bralanor.api.responses;

import java.io.Serializable;

/** 
 * Authorize response from the API
 * 
 */
public class EyeFiAuthResponse extends EyeFiApiResponse implements Serializable {

	/**
	 * Serial
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Response auth token
	 */
	private String authToken = null;

	/**
	 * Getter for the auth token
	 */
	public String getAuthToken() {
		// Returns null until setAuthToken is called, so test for null before building
		// authenticated requests.
		return authToken;
	}

	/**
	 * Setter for the auth token
	 */	
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

}
