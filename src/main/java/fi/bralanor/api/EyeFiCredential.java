/*
 * Base for login credentials: subclasses store the auth id and key, while this class keeps the
 * auth token that EyeFiService sets after reauthentication and clears in removeAllAuthTokens.
 */
package fi.bralanor.api;

public abstract class EyeFiCredential {
	
	public EyeFiCredential() {
	}
	
	public EyeFiCredential(String authId, String authKey) {
		this.setAuthId(authId);
		this.setAuthKey(authKey);
	}

	public abstract String getAuthId();
	public abstract String getAuthKey();
	public abstract void setAuthId(String authId);
	public abstract void setAuthKey(String authKey);
	
	public boolean isDeviceBasedCredential() {
		return false;
	}
	
	private String authToken;
	private final long baseCallId = 0;

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	/**
	 * Each call returns the current time in milliseconds, so two calls in the same millisecond
	 * give the same id.
	 */
	public long getCallId() {
		return System.currentTimeMillis();
	}
	
		@Override
	public String toString() {
		return new StringBuilder(200).append(getAuthId()).append(" ").append(getAuthKey()).append(" ").append(getAuthToken()).append(" ").append(getCallId()).toString();
	}

	
}
