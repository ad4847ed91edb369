/*
 * Credential for a device login: it stores the id and key in its own fields and reports itself as
 * device-based, which makes EyeFiService.reauthenticate call deviceAuth rather than authorize.
 */
package fi.bralanor.api;

public class EyeFiDeviceCredential extends EyeFiCredential {
	
	public EyeFiDeviceCredential(String authId, String authKey) {
		super(authId, authKey);
	}

	private String authId;
	private String authKey;

	@Override
	public String getAuthId() {
		return authId;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.EyeFiCredential#setAuthId(java.lang.String)
	 */
    @Override
	public void setAuthId(String authId) {
		this.authId = authId;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.EyeFiCredential#getAuthKey()
	 */
	@Override
	public String getAuthKey() {
		return authKey;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.EyeFiCredential#setAuthKey(java.lang.String)
	 */
	@Override
	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}
	
	/**
	 * Returning true sends reauthentication down the device path.
	 */
	@Override
	public boolean isDeviceBasedCredential() {
		return true;
	}
}
