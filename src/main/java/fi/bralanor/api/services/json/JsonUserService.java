/*
 * Issues the users remote methods: password recovery, account creation, update and deletion, and
 * the verification-email request. Every method puts a "method" entry and its arguments into a
 * parameter map and sends it with the inherited doGet on createUrl. Calls that yield a User go
 * through retryWithoutAuthToken, which reads the "User" object of a valid reply. The others hand
 * the reply to the three-argument commonDigestJson and return a plain response. The addUser
 * overloads pass null for missing arguments, and requestAddUser leaves every null optional
 * argument out of the request.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.domain.User;
import fi.bralanor.api.responses.EyeFiApiResponse;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.IUserService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUserService extends JsonService implements IUserService {

	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUserService#recoverPassword(java.lang.String)
	 */
	@Override
	public IEyeFiApiResponse recoverPassword(String login) {
		// No reply fields are read beyond what commonDigestJson puts on the plain response.
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "users.recoverPassword");
		paramsMap.put("Login", login);
		
		EyeFiApiResponse response = new EyeFiApiResponse();
		String data = doGet(createUrl(paramsMap));
		commonDigestJson(data, response, false);
		return response;
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUserService#addUser(java.lang.String, java.lang.String)
	 */
	@Override
	public User addUser(String login, String password) {
		// With all optional arguments null, only method, Login and Password are sent.
		return requestAddUser(login, password, null, null, null, 
				null, null, null, null);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUserService#addUser(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public User addUser(String login, String password, String mac, String regKey, String addDevice, 
			String firstName, String secondName, String locale) {
		return requestAddUser(login, password, mac, regKey, addDevice, 
				firstName, secondName, locale, null);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUserService#addUser(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public User addUser(String login, String password, String mac, String regKey, String addDevice, 
			String firstName, String secondName, String locale, String preferences) {
		return requestAddUser(login, password, mac, regKey, addDevice, 
				firstName, secondName, locale, preferences);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUserService#deleteUser()
	 */
	@Override
	public IEyeFiApiResponse deleteUser() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "users.delete");
		
		EyeFiApiResponse response = new EyeFiApiResponse();
		String data = doGet(createUrl(paramsMap));
		commonDigestJson(data, response, false);
		return response;
	}
	
		
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUserService#createAccount(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public User createAccount(String login, String password, String authToken) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "users.add");
		paramsMap.put("Login", login);
		paramsMap.put("Password", password);
		
		String data = doGet(createUrl(paramsMap));
		return retryWithoutAuthToken(data);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUserService#createAccount(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public User createAccount(String login, String password, 
			String authToken, String activationCode) {
		// Adds ActivationCode and a fixed AddDevice value of "1" to the users.add request; the
		// reply is parsed into a User.
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "users.add");
		paramsMap.put("Login", login);
		paramsMap.put("Password", password);
		paramsMap.put("ActivationCode", activationCode);
		paramsMap.put("AddDevice", "1");
		
		String data = doGet(createUrl(paramsMap));
		return retryWithoutAuthToken(data);
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUserService#sendVerificationEmail()
	 */
	@Override
	public boolean sendVerificationEmail() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "users.sendVerificationEmail");
		
		IEyeFiApiResponse response = new EyeFiApiResponse();
		String data = doGet(createUrl(paramsMap));
		// Returns true only when commonDigestJson reports no error and the returned object has no
		// keys. An error, or any content in the reply, gives false.
		JSONObject jsonObj = commonDigestJson(data, response, false);
		return response.hasError() || jsonObj.length() != 0 ? false : true;
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUserService#updateAccount(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public User updateAccount(String login, String password, 
			String firstName, String lastName) {
		
		// Each null argument is left out, so only the supplied fields are sent; with all four
		// null, only the method is sent.
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "users.update");
		if (login != null) {
			paramsMap.put("Login", login);
		}
		if (password != null) {
			paramsMap.put("Password", password);
		}
		if (firstName != null) {
			paramsMap.put("FirstName", firstName);
		}
		if (lastName != null) {
			paramsMap.put("LastName", lastName);
		}
		String data = doGet(createUrl(paramsMap));
		return retryWithoutAuthToken(data);
	}
	
	/**
	 * Login and Password are put even when null, while the seven optional fields are added only
	 * when non-null. For example, with only mac and locale set, the request carries method, Login,
	 * Password, Mac and Locale.
	 */
	private User requestAddUser(String login, String password, String mac, 
			String regKey, String addDevice, String firstName, String secondName, 
			String locale, String preferences) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "users.add");
		paramsMap.put("Login", login);
		paramsMap.put("Password", password);
		if (mac != null) {
			paramsMap.put("Mac", mac);
		}
		if (regKey != null) {
			paramsMap.put("RegKey", regKey);
		}
		if (addDevice != null) {
			paramsMap.put("AddDevice", addDevice);
		}
		if (firstName != null) {
			paramsMap.put("FirstName", firstName);
		}
		if (secondName != null) {
			paramsMap.put("SecondName", secondName);
		}
		if (locale != null) {
			paramsMap.put("Locale", locale);
		}
		if (preferences != null) {
			paramsMap.put("Preferences", preferences);
		}
		String data = doGet(createUrl(paramsMap));
		return retryWithoutAuthToken(data);
	}
	
	
	/**
	 * Id is optional, but Login, AuthToken, FirstName, LastName and Locale are required. A missing
	 * one throws to the catch after the earlier fields have already been set. On an invalid reply,
	 * the same User goes to digestInvalidResonse, and none of these fields are read.
	 */
	private User retryWithoutAuthToken(String data) {
		User user = new User();
		try {
			JSONObject jsonObj = commonDigestJson(data, user);
			if (isValidResponse(user, jsonObj)) {
				JSONObject userObj = jsonObj.getJSONObject("User");
				if (userObj.has("Id")) {
					user.setId(userObj.getInt("Id"));
				}
				user.setLogin(userObj.getString("Login"));
				user.setAuthToken(userObj.getString("AuthToken"));
				user.setFirstName(userObj.getString("FirstName"));
				user.setLastName(userObj.getString("LastName"));
				user.setLocale(userObj.getString("Locale"));
			} else {
				digestInvalidResonse(user);
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(user, "digestUserJson", e, null);
		}
		return user;
	}
}
