package fi.bralanor.api.responses;

/**
 * Reponse for the upload.publish call
 * 
 */
public class EyeFiPublishResponse extends EyeFiApiResponse {
	
	/**
	 * Public URL of the file
	 */
	private String url;

	/**
	 * Get the URL for a published file
	 * 
	 */
	public String getUrl() {
		// Null until setUrl is called; the value is not checked as a URL.
		return url;
	}

	/**
	 * Set the URL for the published file
	 * 
	 */	
	public void setUrl(String url) {
		this.url = url;
	}

}
