/*
 * Carries the numeric code and text of an API error; EyeFiService checks the code against its
 * unrecoverable set and builds one when no credential is current.
 */
package fi.bralanor.api;

public class EyeFiApiError {
	
	/**
	 * Stays -1 when the no-argument constructor is used.
	 */
	private int errorCode = -1;
	private String errorMessage;

	public EyeFiApiError() {
	}
	
	public EyeFiApiError(int errorCode) {
		this.errorCode  = errorCode;
	}

	public EyeFiApiError(int errorCode, String errorMessage) {
		this.errorCode  = errorCode;
		this.errorMessage  = errorMessage;
	}

	@Override
	public String toString() {
		return this.errorMessage + " " + this.errorCode;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
