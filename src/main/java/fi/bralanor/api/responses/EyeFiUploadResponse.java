package fi.bralanor.api.responses;

/**
 * Upload response for the client API
 * 
 */
public class EyeFiUploadResponse extends EyeFiApiResponse {
	
	/**
	 * Upload ID
	 */
	private long id;
	
	/**
	 * Upload offset
	 */
	private long offset;
	
	/**
	 * Max chunk size enabled by the server
	 */
	private long maxChunkSize;
	
	
	/**
	 * Default getter
	 */
	public long getId() {
		// All three values default to 0 when not set; check hasError() before trusting a 0 offset
		// or chunk size.
		return id;
	}
	
	/**
	 * Default setter
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Default getter
	 */
	public long getOffset() {
		return offset;
	}
	
	/**
	 * Default setter
	 */
	public void setOffset(long offset) {
		this.offset = offset;
	}
	
	/**
	 * Default getter
	 */
	public long getMaxChunkSize() {
		return maxChunkSize;
	}
	
	/**
	 * Default setter
	 */
	public void setMaxChunkSize(long maxChunkSize) {
		this.maxChunkSize = maxChunkSize;
	}
	
}
