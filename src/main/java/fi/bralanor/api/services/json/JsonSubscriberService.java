/*
 * Wraps the notifications remote methods: listing subscribers, adding and deleting them, attaching
 * them to or detaching them from a device by Mac, and verifying one with a secret. Each public
 * method builds a parameter map keyed by "method" and fetches the reply with the inherited doGet
 * on createUrl. It then either hands the reply to the three-argument commonDigestJson for a plain
 * response, or parses it here. getSubscribers goes through attemptReauth, which turns the
 * Subscribers.Subscriber array into Subscriber objects. verifySubscriber goes through
 * retryWithoutAuthToken, which reads a code and message from VerificationResult or Error. JSON
 * parse failures are recorded on the returned objects instead of being thrown.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.domain.Subscriber;
import fi.bralanor.api.responses.EyeFiApiResponse;
import fi.bralanor.api.responses.EyeFiSubscriberResponse;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.ISubscriberService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonSubscriberService extends JsonService implements ISubscriberService {

	/**
	 * A per-instance SLF4J logger used for debug traces of request parameters and for error notes
	 * during verification.
	 */
	private final Logger logger = LoggerFactory.getLogger(JsonSubscriberService.class);
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.ISubscriberService#getSubscribers(java.lang.String)
	 */
	@Override
	public List<Subscriber> getSubscribers(String mac) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "notifications.get");
		// Without a mac, no Mac parameter is sent, and the list is not filtered by device on the
		// client side.
		if (mac != null) {
			paramsMap.put("Mac", mac);
		}
		logger.debug("{} success", mac);
		String data = doGet(createUrl(paramsMap));
		return attemptReauth(data);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.ISubscriberService#addSubscriber(java.lang.String, java.lang.String)
	 */
	@Override
	public IEyeFiApiResponse addSubscriber(String subscriberString, String subscriberType) {
		// The reply is digested into this response through the three-argument commonDigestJson,
		// and the JSON object it returns is not used.
		EyeFiApiResponse response = new EyeFiApiResponse();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "notifications.add");
		paramsMap.put("SubscriberString", subscriberString);
		logger.debug("{} SubscriberString", subscriberString);
		paramsMap.put("SubscriberType", subscriberType);
		logger.debug("{} SubscriberType", subscriberType);
		
		String data = doGet(createUrl(paramsMap));
		commonDigestJson(data, response, false);
		return response;
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.ISubscriberService#addToDevice(java.lang.String, int)
	 */
	@Override
	public IEyeFiApiResponse addToDevice(String mac, int subscriberId) {
		// Same request shape as removeFromDevice except for the method name; subscriberId is sent
		// as its decimal string.
		EyeFiApiResponse response = new EyeFiApiResponse();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "notifications.addToDevice");
		paramsMap.put("Mac", mac);
		paramsMap.put("SubscriberId", String.valueOf(subscriberId));
		
		String data = doGet(createUrl(paramsMap));
		commonDigestJson(data, response, false);
		return response;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.ISubscriberService#removeFromDevice(java.lang.String, int)
	 */
	@Override
	public IEyeFiApiResponse removeFromDevice(String mac, int subscriberId) {
		EyeFiApiResponse response = new EyeFiApiResponse();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "notifications.removeFromDevice");
		paramsMap.put("Mac", mac);
		paramsMap.put("SubscriberId", String.valueOf(subscriberId));
		
		String data = doGet(createUrl(paramsMap));
		commonDigestJson(data, response, false);
		return response;
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.ISubscriberService#deleteSubscriber(int)
	 */ 
	@Override
public IEyeFiApiResponse deleteSubscriber(int subscriberId) {
		// Only the id is sent; the reply is digested into a plain response with no extra fields
		// read.
		EyeFiApiResponse response = new EyeFiApiResponse();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "notifications.delete");
		paramsMap.put("SubscriberId", String.valueOf(subscriberId));
		
		logger.debug("{} success", String.valueOf(subscriberId));
		
		String data = doGet(createUrl(paramsMap));
		commonDigestJson(data, response, false);
		return response;
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.ISubscriberService#verifySubscriber(int, java.lang.String)
	 */
	@Override
	public EyeFiSubscriberResponse verifySubscriber(int subscriberId, String subscriberSecret) {
		// The id and the secret go in the same parameter map, and retryWithoutAuthToken reduces
		// the reply to a code and message.
		EyeFiSubscriberResponse response = new EyeFiSubscriberResponse();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "notifications.verify");
		paramsMap.put("SubscriberId", String.valueOf(subscriberId));
		paramsMap.put("SubscriberSecret", subscriberSecret);
		
		String data = doGet(createUrl(paramsMap));
		return retryWithoutAuthToken(data);
	}
	
	/**
	 * On a valid reply, Code and Message come from VerificationResult when present. On an invalid
	 * reply, digestInvalidResonse runs first, and then an Error object, if present, supplies the
	 * code and message. A missing Code or Message inside either object throws JSONException, which
	 * the catch handles.
	 */
	private EyeFiSubscriberResponse retryWithoutAuthToken(String data) {
		EyeFiSubscriberResponse response = new EyeFiSubscriberResponse();
		try {
			JSONObject jsonObj = commonDigestJson(data, response);
			if (isValidResponse(response, jsonObj)) {
				if (jsonObj.has("VerificationResult")) {
					logger.error("notification response ");
					JSONObject resultObj = jsonObj.getJSONObject("VerificationResult");
					response.setCode(resultObj.getInt("Code"));
					response.setCodeMessage(resultObj.getString("Message"));
				}
			} else {
				digestInvalidResonse(response);
				// This runs after digestInvalidResonse, so the code and message from the server's
				// Error object are the last ones written to the response.
				if (jsonObj.has("Error")) {
					logger.error("An error occured with the notification response ");
					JSONObject errorObj = jsonObj.getJSONObject("Error");
					response.setCode(errorObj.getInt("Code"));
					response.setCodeMessage(errorObj.getString("Message"));
				}
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(response, "digestGeoLookup", e, null);
		}
		return response;
	}
	
	/**
	 * Each element needs Id, String, Type, SubscriberId and IsVerified, with String becoming the
	 * title. On an invalid reply or a parse failure, the single Subscriber passed to the digest
	 * helpers is appended after any entries already parsed.
	 */
	private List<Subscriber> attemptReauth(String data) {
		List<Subscriber> subscribers = new ArrayList<Subscriber>();
		Subscriber subscriber = new Subscriber();
		try {
			JSONObject jsonObj = commonDigestJson(data, subscriber);
			if (isValidResponse(subscriber, jsonObj)) {
				if (jsonObj.has("Subscribers")) {
					// Subscribers is an object wrapping a Subscriber array, not an array itself. A
					// valid reply without Subscribers gives an empty list.
					JSONArray subscribersArray = jsonObj.getJSONObject("Subscribers").getJSONArray("Subscriber");
					for (int i = 0; i < subscribersArray.length(); i ++) {
						JSONObject obj = subscribersArray.getJSONObject(i);
						Subscriber sub = new Subscriber();
						
						sub.setId(obj.getInt("Id"));
						sub.setTitle(obj.getString("String"));
						sub.setType(obj.getString("Type"));
						sub.setSubscriberId(obj.getInt("SubscriberId"));
						sub.setIsVerified(obj.getBoolean("IsVerified"));

						// Only the presence of the key matters, so even an empty AttachedDevices
						// value sets the flag to true.
						if (obj.has("AttachedDevices")) {
							sub.setattachedDevices(true);
						} else {
							sub.setattachedDevices(false);
						}
						subscribers.add(sub);
					}
				}
			} else {
				digestInvalidResonse(subscriber);
				subscribers.add(subscriber);
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(subscriber, "digestGetSubscribersJson", e, null);
				subscribers.add(subscriber);
		}
		return subscribers;
	}
}
