package fi.bralanor.api.services;

import fi.bralanor.api.domain.Subscriber;
import fi.bralanor.api.responses.EyeFiSubscriberResponse;
import fi.bralanor.api.responses.IEyeFiApiResponse;

import java.util.List;

/** 
 * Subscriber CRUD 
 * 
 */
public interface ISubscriberService extends IEyeFiSubService {
	
	/**
	 * Add a new subscriber
	 * 
	 * @param printname The name of the subscriber
	 * @param email This account's email address
	 * 
	 * @return IEyeFiApiResponse
	 */
	public IEyeFiApiResponse addSubscriber(String printname, String email);
	
	/**
	 * Delete subscriber account
	 * 
	 * @param subscriberId Subscriber ID
	 * 
	 * @return IEyeFiApiResponse
	 */
	public IEyeFiApiResponse deleteSubscriber(int subscriberId);
	
	/**
	 * Add subscriber to device
	 * 
	 * @param deviceMac Device MAC
	 * @param subscriberId Subscriber ID
	 * 
	 * @return IEyeFiApiResponse
	 */
	public IEyeFiApiResponse addToDevice(String deviceMac, int subscriberId);
	
	/**
	 * Remove subscriber from device
	 * 
	 * @param deviceMac Device MAC
	 * @param subscriberId Subscriber ID
	 * 
	 * @return IEyeFiApiResponse
	 */
	public IEyeFiApiResponse removeFromDevice(String deviceMac, int subscriberId);
	
	/**
	 * Verify subscriber's account
	 * 	
	 * @param code Code sent in the verification email
	 * @param subscriberId Subscriber ID 
	 * 
	 * @return EyeFiSubscriberResponse
	 */
	public EyeFiSubscriberResponse verifySubscriber(int subscriberId, String code);

	/**
	 * Get a list of subscribers, filtered by a user device. <br>
	 * 
	 * @param deviceMac
	 *            Device mac for the request
	 * 
	 * @return List<Subscriber>
	 */
	public List<Subscriber> getSubscribers(String deviceMac);

	
}
