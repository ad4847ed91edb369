package fi.bralanor.api.responses;

import java.io.Serializable;

/**
 * User subscriber verification response
 * 
 */
public class EyeFiSubscriberResponse extends EyeFiApiResponse implements Serializable {
	
	/**
	 * Service response code
	 */
	int code;
	/**
	 * Service code message
	 */
	String codeMessage;
	
	/**
	 * Getter for the service code
	 */
	public int getCode() {
		// Defaults to 0 when never set, so an unset code reads the same as a real 0 code.
		return code;
	}
	
	/**
	 * Setter for the service code
	 * 
	 */
	public void setCode(int code) {
		this.code = code;
	}
	
	/**
	 * Getter for the service code message
	 */
	public String getCodeMessage() {
		return codeMessage;
	}
	
	/**
	 * Setter for the service code message
	 * 
	 */	
	public void setCodeMessage(String codeMessage) {
		this.codeMessage = codeMessage;
	}
	
}
