package fi.bralanor.api.services;

import fi.bralanor.api.domain.User;
import fi.bralanor.api.responses.EyeFiAuthResponse;
import fi.bralanor.api.responses.IEyeFiApiResponse;

/** 
 * API calls that handle authentication 
 * 
 */
public interface IAuthService extends IEyeFiSubService {

	/**
	 * Authorize a device
	 * 
	 * @param macAddress
	 *            4EA770EB7891
	 * @param displayName
	 *            Optional display name
	 * 
	 * @return EyeFiAuthResponse
	 */
	public EyeFiAuthResponse deviceAuth(String macAddress, String displayName);

	/**
	 * Authorize a device
	 * 
	 * @param macAddress
	 *            4EA770EB7891
	 * @param displayName
	 *            Optional display name
	 * @param paramCount 
	 * 		  Optionally set the parameter count with an integer.
	 * 
	 * @return EyeFiAuthResponse
	 */
	public EyeFiAuthResponse deviceAuth(String macAddress, String displayName, int paramCount);


	/**
	 * Authorize user
	 * 
	 * @param username The username of the user
	 * @param password The password of the user in plain text
	 * 
	 * @return User Return the user object if successful
	 */
	public User authorize(String username, String password);
	
	/**
	 * Authorize user
	 * 
	 * @param username The username of the user
	 * @param password The password of the user in plain text
	 * @param source Optional marker for tracking 
	 * 
	 * @return User
	 */
	public User authorize(String username, String password, int source);
	
	/**
	 * De-authorize the current user
	 * 
	 * @return EyeFiApiResponse
	 * 		   The response object
	 */
	public IEyeFiApiResponse deauthorize();

}
