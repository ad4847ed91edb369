package fi.bralanor.api.responses;

/**
 * The response of the echo API call
 * 
 */
public class EyeFiEchoResponse extends EyeFiApiResponse {
	
	/**
	 * Response format
	 */
	private String format;
	
	/**
	 * API signature
	 */
	private String apiSignature;
	
	/**
	 * Method called
	 */
	private String method;
	
	/**
	 * API Key sent in the request
	 */
	private String apiKey;
	
	/**
	 * Locale sent in the request
	 */
	private String locale;

	/**
	 * Getter for response format
	 */
	public String getFormat() {
		// Every field starts null and stays so until its setter runs; getters never supply a
		// default.
		return format;
	}
	
	/**
	 * Setter for response format
	 * 
	 */
	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * Getter for signature 
	 */
	public String getApiSignature() {
		// Stored as given; this class never recomputes or checks the signature.
		return apiSignature;
	}

	
	/**
	 * Setter for signature
	 * 
	 */	
	public void setApiSignature(String apiSignature) {
		this.apiSignature = apiSignature;
	}

	/**
	 * Getter for request method
	 */	
	public String getMethod() {
		return method;
	}

	
	/**
	 * Setter for request method
	 * 
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * Getter api key from the request
	 */	
	public String getApiKey() {
		return apiKey;
	}
	
	/**
	 * Setter for api key from the request
	 * 
	 */	
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	/**
	 * Getter for locale from the request
	 */	
	public String getLocale() {
		return locale;
	}
	
	/**
	 * Setter for locale from the request
	 * 
	 */	
	public void setLocale(String locale) {
		// Stored as received, with no case or format normalisation.
		this.locale = locale;
	}
}
