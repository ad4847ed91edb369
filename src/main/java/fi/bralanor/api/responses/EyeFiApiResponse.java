package fi.bralanor.api.responses;

import fi.bralanor.api.EyeFiApiError;

/**
 * Base class for responses from the API
 * 
 */
public class EyeFiApiResponse implements IEyeFiApiResponse {
	
	/**
	 * Api response error 
	 */
	private EyeFiApiError error = null;
	
	/**
	 * Default getter for the error
	 */
	public EyeFiApiError getError() {
		return this.error;
	}

	/**
	 * Setter for the API error
	 * 
	 */	
	public void setError(EyeFiApiError error) {
		this.error = error;
	}
	
	/**
	 * Return True if the API response had an error
	 */
	public boolean hasError() {
		// Only a non-null error marks failure; setError(null) clears it again.
		return (this.error != null);
	}
}
