package fi.bralanor.api.services;

import fi.bralanor.api.domain.Profile;
import fi.bralanor.api.domain.ServiceFormInput;
import fi.bralanor.api.responses.IEyeFiApiResponse;

import java.util.List;
import java.util.Map;

/** 
 * Profile CRUD 
 * 
 */
public interface IProfilesService extends IEyeFiSubService {
	
	/**
	 * Add a new profile based on a service form definition
	 * 
	 * @param serviceId The ID of the service this profile belongs
	 * @param profileName The name of the profile
	 * @param options Profile options
	 * 
	 * @return Profile Returns the profile information
	 */
	public Profile addProfile(int serviceId, String profileName, Map<String, String> options);
	
	/**
	 * Add a new profile from service form inputs
	 * 
	 * @param serviceId The ID of the service this profile belongs
	 * @param request Service form inputs
	 * 
	 * @return Profile
	 */
	public Profile addProfile(int serviceId, List<ServiceFormInput> request);

	/**
	 * Get a list of profiles
	 * 
	 * @return List<Profile>
	 */
	public List<Profile> getProfiles();
	
	/**
	 * Get a list of profiles for a service
	 * 
	 * @param deviceMac The Id of the user device
	 * @param serviceId The Id of the service
	 * 
	 * @return List<Profile>
	 */
	public List<Profile> getProfiles(String deviceMac, int serviceId);

	/**
	 * Get a list of profiles, filtered by a user device. <br>
	 * 
	 * @param deviceMac
	 *            Device mac for the request
	 * 
	 * @return List<Profile>
	 */
	public List<Profile> getProfiles(String deviceMac);
	
	/**
	 * Add profile to device
	 * 
	 * @param profileId Platform profile ID
	 * @param deviceMac Device MAC
	 * @param subscriberId Subscriber ID
	 * 
	 * @return IEyeFiApiResponse
	 */
	public IEyeFiApiResponse addToDevice(String deviceMac, int profileId, int subscriberId);
	
	/**
	 * Add profile to device
	 * 
	 * @param profileId Platform profile ID
	 * @param deviceMac Device MAC
	 * 
	 * @return IEyeFiApiResponse
	 */
	public IEyeFiApiResponse addToDevice(String deviceMac, int profileId);
	
	/**
	 * Remove profile from device
	 * 
	 * @param profileId Profile ID
	 * @param deviceMac Device MAC
	 * @param subscriberId Subscriber ID
	 * 
	 * @return IEyeFiApiResponse
	 */
	public IEyeFiApiResponse removeFromDevice(String deviceMac, int profileId, int subscriberId);
	
	/**
	 * Update the profile
	 * 
	 * @param profileId Platform profile ID
	 * @param options Update options
	 * 
	 * @return List<Profile>
	 */
	public List<Profile> updateProfile(int profileId, Map<String, String> options);
	
}
