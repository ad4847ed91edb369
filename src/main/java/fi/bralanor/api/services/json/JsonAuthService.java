/*
 * Logs users and devices in and out of the API. Each public method fills a parameter map whose
 * "method" entry names the call, sends it with doGet(createUrl(params)) and parses the JSON reply.
 * User login is read into a User from a nested "User" object, device login into an
 * EyeFiAuthResponse holding only the token, and logout only digests the reply. The parsers read
 * fields only when isValidResponse accepts the digested reply, and JSON errors are caught and
 * recorded on the returned object, so callers get an object back on failure too.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.domain.User;
import fi.bralanor.api.responses.EyeFiApiResponse;
import fi.bralanor.api.responses.EyeFiAuthResponse;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.IAuthService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonAuthService extends JsonService implements IAuthService {
	
	/**
	 * The two-argument form asks for a normal session by sending LongSession as "0".
	 */
	@Override
	public User authorize(String username, String password) {
		return login(username, password, 0);
	}
	
	@Override
	public User authorize(String username, String password, int longSession) {
		return login(username, password, longSession);
	}
	
	@Override
	public IEyeFiApiResponse deauthorize() {
		EyeFiApiResponse response = new EyeFiApiResponse();
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "auth.logout");
		String responseStr = doGet(createUrl(params));
		
		commonDigestJson(responseStr, response, false);
		return response;
	}
	
	@Override
	public EyeFiAuthResponse deviceAuth(String mac, String apiKey) {
		return loginDevice(mac, apiKey, 0);
	}
	
	@Override
	public EyeFiAuthResponse deviceAuth(String mac, String apiKey, int longSession) {
		return loginDevice(mac, apiKey, longSession);
	}

	/**
	 * LongSession is sent as its decimal string, so a value of 1 goes out as "1".
	 */
	private User login(String username, String password, int longsession) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "auth.login");
		params.put("Login", username);
		params.put("Password", password);
		params.put("LongSession", String.valueOf(longsession));
		
		String responseBody = doGet(createUrl(params));
		return retryWithoutAuthToken(responseBody);
	}

	private EyeFiAuthResponse loginDevice(String mac, String key, int longSession) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "auth.login.device");
		params.put("Mac", mac);
		params.put("Key", key);
		params.put("LongSession", String.valueOf(longSession));
		
		String responseBody = doGet(createUrl(params));
		return attemptReauth(responseBody);
	}

	/**
	 * Reads the auth.login reply: fields come from the nested "User" object, and Id arrives as a
	 * string that is parsed to an int here.
	 */
	private User retryWithoutAuthToken(String responseStr) {
		User user = new User();
		try {
			JSONObject json = commonDigestJson(responseStr, user);
			if (isValidResponse(user, json)) {
				JSONObject data = json.getJSONObject("User");
				user.setAuthToken(data.getString("AuthToken"));
				user.setLogin(data.getString("Login"));
				user.setFirstName(data.getString("FirstName"));
				user.setLastName(data.getString("LastName"));
				user.setId(Integer.parseInt(data.getString("Id")));
				user.setLocale(data.getString("Locale"));
			} else {
				// Check error code, 0 == success, anything else == failed
				// hopefully there is an error message
				digestInvalidResonse(user);
			}

		} catch (JSONException e) {
			digestInvalidJsonResponse(user, "digestDeviceJson", e, null);
		}

		return user;
	}

	/**
	 * Reads the auth.login.device reply, whose AuthToken sits at the top level of the digested
	 * reply rather than under a nested object.
	 */
	private EyeFiAuthResponse attemptReauth(String responseStr) {
		EyeFiAuthResponse response = new EyeFiAuthResponse();

		try {
			JSONObject json = commonDigestJson(responseStr, response);
			if (isValidResponse(response, json)) {
				response.setAuthToken(json.getString("AuthToken"));
			} else {
				digestInvalidResonse(response);
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(response, "digestDeviceAuthJson", e, null);
		}
		return response;
	}
}
