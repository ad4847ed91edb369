/*
 * Holds the API client state: ten service objects, each handed this instance through
 * setEyeFiService, plus credentials keyed by auth id with one marked current, and option,
 * method-name, locale and error-code tables. Callers call initialize, add credentials and reach
 * each API area through its getter. After an auth failure, checkForReauth runs a synchronized
 * reauthenticate through the auth service and stores the new token on the current credential.
 * cloneNewApiService builds a new set of services by reflection and links them to a new instance.
 */
package fi.bralanor.api;

import fi.bralanor.api.domain.User;
import fi.bralanor.api.responses.EyeFiAuthResponse;
import fi.bralanor.api.services.IAuthService;
import fi.bralanor.api.services.IDeviceService;
import fi.bralanor.api.services.IEchoService;
import fi.bralanor.api.services.IGeoService;
import fi.bralanor.api.services.IPhotoService;
import fi.bralanor.api.services.IProfilesService;
import fi.bralanor.api.services.IServicesService;
import fi.bralanor.api.services.ISubscriberService;
import fi.bralanor.api.services.IUploadService;
import fi.bralanor.api.services.IUserService;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EyeFiService implements IEyeFiService {

    private IAuthService authService;
    private IDeviceService deviceService;
    private IProfilesService profilesService;
    private IUploadService uploadService;
    private IPhotoService photoService;
    private IServicesService servicesService;
    private IGeoService geoService;
    private IEchoService echoService;
    private IUserService userService;
    private ISubscriberService subscriberService;
    /**
     * Looked up from credentials by setCurrentCredential; stays null until a credential is made
     * current.
     */
    private EyeFiCredential currentCredential;
    private final Logger logger = LoggerFactory.getLogger(EyeFiService.class);
    /**
     * Replaced outright by initialize; determineApiUrl reads the api_url key from it.
     */
    private Map<String, String> apiOptions = new HashMap<String, String>();
    /**
     * Empty unless setUnrecoverableErrorCodes supplies codes or a caller adds to the returned set,
     * so by default isUnrecoverableError returns false for every error.
     */
    private Set<Integer> unrecoverableErrorCodes = new HashSet<Integer>();
    /**
     * Filled by initialize with five method names such as auth.login, each mapped to true.
     */
    private Map<String, Boolean> unauthenticatedApiMethods = new HashMap<String, Boolean>();
    /**
     * Filled by initialize with eight locale tags, each mapped to true.
     */
    private Map<String, Boolean> supportedLocales = new HashMap<String, Boolean>();
    /**
     * Keyed by each credential's auth id, so adding another credential with the same id replaces
     * the earlier one.
     */
    private Map<String, EyeFiCredential> credentials = new HashMap<String, EyeFiCredential>();
    /**
     * Defaults to json until setResponseFormat changes it.
     */
    private String responseFormat = "json";
    private boolean valid = true;
	
	/**
	 * Leaves every service null and does not call initialize, so the method and locale maps stay
	 * empty until initialize runs.
	 */
	public EyeFiService() {
	}
	
	/**
	 * Each service gets this instance before it is stored, so services and hub point at each
	 * other; initialize is not called, so the options, method and locale maps stay empty.
	 */
	public EyeFiService(IAuthService authService,
			IDeviceService deviceService, IProfilesService profilesService,
			IUploadService uploadService, IPhotoService photoService,
			IServicesService servicesService, IGeoService geoService,
			IEchoService echoService, IUserService userService,
			ISubscriberService subscriberService) {
		super();
		authService.setEyeFiService(this);
		deviceService.setEyeFiService(this);
		profilesService.setEyeFiService(this);
		uploadService.setEyeFiService(this);
		photoService.setEyeFiService(this);
		servicesService.setEyeFiService(this);
		geoService.setEyeFiService(this);
		echoService.setEyeFiService(this);
		userService.setEyeFiService(this);
		subscriberService.setEyeFiService(this);
		setAuthService(authService);
		setDeviceService(deviceService);
		setProfilesService(profilesService);
		setUploadService(uploadService);
		setPhotoService(photoService);
		setServicesService(servicesService);
		setGeoService(geoService);
		setEchoService(echoService);
		setUserService(userService);
		setSubscriberService(subscriberService);
	}

	/**
	 * Leaves every service null; only the maps are filled.
	 */
	public EyeFiService(Map<String, String> map) {
		initialize(map);
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#isUnrecoverableError(fi.bralanor.api.EyeFiApiError)
	 */
	@Override
	public boolean isUnrecoverableError(EyeFiApiError error) {
		// The int code is autoboxed for the set lookup; a null error throws NullPointerException.
		return getUnrecoverableErrorCodes().contains(error.getErrorCode());
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#initialize(java.util.Map)
	 */
	@Override
	public void initialize(Map<String, String> map) {
		// Stores the caller's map itself, so later changes to it show through getApiOptions and
		// determineApiUrl; a null map is kept, and determineApiUrl then falls back to its default.
		setApiOptions(map);
		// Calling initialize again overwrites the same keys with the same values, leaving both
		// maps unchanged.
		unauthenticatedApiMethods.put("auth.login", true);
		unauthenticatedApiMethods.put("auth.login.device", true);
		unauthenticatedApiMethods.put("users.recoverPassword", true);
		unauthenticatedApiMethods.put("users.add", true);
		unauthenticatedApiMethods.put("test.echo", true);
		supportedLocales.put("en_US", true);
		supportedLocales.put("en_GB", true);
		supportedLocales.put("fr_CA", true);
		supportedLocales.put("fr_FR", true);
		supportedLocales.put("de_DE", true);
		supportedLocales.put("ja_JP", true);
		supportedLocales.put("es_ES", true);
		supportedLocales.put("it_IT", true);
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#setCurrentCredential(java.lang.String)
	 */
	@Override
	public void setCurrentCredential(String authId) {
		// A null id keeps the current credential as it was, but an id missing from the map makes
		// the current credential null.
		if (authId != null) {
			this.currentCredential = credentials.get(authId);
		}
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#getCurrentCredential()
	 */
	@Override
	public EyeFiCredential getCurrentCredential() {
		return currentCredential;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#addCredential(fi.bralanor.api.EyeFiCredential, boolean)
	 */
	@Override
	public void addCredential(EyeFiCredential credential,
			boolean setCurrent) {
		// Replaces any credential with the same auth id, and the added credential becomes current
		// when setCurrent is true.
		credentials.put(credential.getAuthId(), credential);
		if (setCurrent) {
			setCurrentCredential(credential.getAuthId());
		}
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#removeAllAuthTokens()
	 */
	@Override
	public void removeAllAuthTokens() {
		// Only tokens are cleared; ids and keys stay, which reauthenticate needs in order to log
		// in again.
		for (String authId : credentials.keySet()) {
			credentials.get(authId).setAuthToken(null);
		}
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#checkForReauth()
	 */
	@Override
	public EyeFiAuthResponse checkForReauth() {
		EyeFiAuthResponse response = reauthenticate();
		// Read again after reauthenticate returns, so the token lands on whichever credential is
		// current at that moment.
		EyeFiCredential currentCredential = getCurrentCredential();
		if (currentCredential != null) {
			currentCredential.setAuthToken(response.getAuthToken());
		}
		return response;
	}

	/**
	 * Synchronized on this service, so concurrent auth failures reauthenticate one at a time, each
	 * still making its own login call.
	 */
	private synchronized EyeFiAuthResponse reauthenticate() {
		if (logger.isDebugEnabled()) logger.debug("An API request resulted in an auth failure. Trying to automatically reauthenticate.");
		EyeFiAuthResponse response = new EyeFiAuthResponse();
		EyeFiCredential currentCredential = getCurrentCredential();
		if (currentCredential != null) {
			// User credentials go through authorize and the returned User's token and error are
			// copied into a fresh response; device credentials return deviceAuth's response as is.
			// The value 1 is passed unchanged to both calls.
			if (!currentCredential.isDeviceBasedCredential()) {
				User user = getAuthService().authorize(currentCredential.getAuthId(), currentCredential.getAuthKey(), 1);
				response.setAuthToken(user.getAuthToken());
				response.setError(user.getError());
			} else {
				response = getAuthService().deviceAuth(currentCredential.getAuthId(), currentCredential.getAuthKey(), 1);
			}
		} else {
			// With no current credential no login call is made and the response carries only error
			// 32 with its message.
			response.setError(new EyeFiApiError(32, "Invalid downsync key"));
		}
		return response;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#onAutomaticReauthFailure(fi.bralanor.api.EyeFiApiError)
	 */
	@Override
	public void onAutomaticReauthFailure(EyeFiApiError error) {
		// Only logs, and only when debug logging is on and an error is given.
		if (logger.isDebugEnabled() && error != null) logger.debug("onAutomaticReauthFailure", error);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#cloneNewApiService(boolean)
	 */
	@Override
	public IEyeFiService cloneNewApiService(boolean copyCredentials) {
		// Stays null if any of the caught reflective exceptions occurs, so the caller gets null
		// instead of an exception.
		IEyeFiService newService = null;
		try {
			// Each service class needs a public no-argument constructor; otherwise
			// NoSuchMethodException ends the clone and null is returned.
			IAuthService newAuthService = getAuthService().getClass().getConstructor().newInstance();
			IDeviceService newDeviceService = getDeviceService().getClass().getConstructor().newInstance();
			IProfilesService newProfilesService = getProfilesService().getClass().getConstructor().newInstance();
			IUploadService newUploadService = getUploadService().getClass().getConstructor().newInstance();
			IPhotoService newPhotoService = getPhotoService().getClass().getConstructor().newInstance();
			IServicesService newServicesService = getServicesService().getClass().getConstructor().newInstance();
			IGeoService newGeoService = getGeoService().getClass().getConstructor().newInstance();
			IEchoService newEchoService = getEchoService().getClass().getConstructor().newInstance();
			IUserService newUserService = getUserService().getClass().getConstructor().newInstance();
			ISubscriberService newSubscriberService = getSubscriberService().getClass().getConstructor().newInstance();
			newService = new EyeFiService(newAuthService, newDeviceService, newProfilesService,
					newUploadService, newPhotoService, newServicesService, newGeoService,
					newEchoService, newUserService, newSubscriberService);
			newService.getAuthService().setEyeFiService(newService);
			newService.getDeviceService().setEyeFiService(newService);
			newService.getProfilesService().setEyeFiService(newService);
			newService.getUploadService().setEyeFiService(newService);
			newService.getPhotoService().setEyeFiService(newService);
			newService.getServicesService().setEyeFiService(newService);
			newService.getGeoService().setEyeFiService(newService);
			newService.getEchoService().setEyeFiService(newService);
			newService.getUserService().setEyeFiService(newService);
			newService.getSubscriberService().setEyeFiService(newService);
			// The new service shares this service's options map object.
			newService.initialize(getApiOptions());
			if (copyCredentials) {
				// The clone receives this service's credential map itself, not a copy, so
				// credentials added through either service appear in both.
				newService.setCredentials(getCredentials());
				// Requires a current credential on this service whenever copyCredentials is true.
				newService.setCurrentCredential(getCurrentCredential().getAuthId());
			}
			// When credentials were copied the credential objects are shared, so this also clears
			// the tokens that this service's credentials hold.
			newService.removeAllAuthTokens();
		} catch (SecurityException e) {
			if (logger.isWarnEnabled()) logger.warn("cloneNewApiService", e);
		} catch (NoSuchMethodException e) {
			if (logger.isWarnEnabled()) logger.warn("cloneNewApiService", e);
		} catch (IllegalArgumentException e) {
			if (logger.isWarnEnabled()) logger.warn("cloneNewApiService", e);
		} catch (InstantiationException e) {
			if (logger.isWarnEnabled()) logger.warn("cloneNewApiService", e);
		} catch (IllegalAccessException e) {
			if (logger.isWarnEnabled()) logger.warn("cloneNewApiService", e);
		} catch (InvocationTargetException e) {
			if (logger.isWarnEnabled()) logger.warn("cloneNewApiService", e);
		}
		return newService;
	}
	
	/*
	 * If api_url is defined in the options map, return it, otherwise return the
	 * default api url.
	 */
	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#determineApiUrl()
	 */
	@Override
	public String determineApiUrl() {
		String apiUrl = "https://api.photos.example/api/rest/manager/1.2/";
		if ((apiOptions != null) && (apiOptions.get("api_url") != null)) {
			apiUrl = apiOptions.get("api_url");
		}
		return apiUrl;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#getApiOptions()
	 */
	@Override
	public Map<String, String> getApiOptions() {
		return apiOptions;
	}

	/**
	 * Not declared in IEyeFiService; initialize uses it to store the options.
	 */
	public void setApiOptions(Map<String, String> apiOptions) {
		this.apiOptions = apiOptions;
	}

	/**
	 * Returns the live set, so codes added to it take effect in isUnrecoverableError at once.
	 */
	public Set<Integer> getUnrecoverableErrorCodes() {
		return unrecoverableErrorCodes;
	}

	public void setUnrecoverableErrorCodes(Set<Integer> unrecoverableErrorCodes) {
		this.unrecoverableErrorCodes = unrecoverableErrorCodes;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#getUnauthenticatedApiMethods()
	 */
	@Override
	public Map<String, Boolean> getUnauthenticatedApiMethods() {
		return unauthenticatedApiMethods;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#setUnauthenticatedApiMethods(java.util.Map)
	 */
	@Override
	public void setUnauthenticatedApiMethods(Map<String, Boolean> unauthenticatedApiMethods) {
		this.unauthenticatedApiMethods = unauthenticatedApiMethods;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#getSupportedLocales()
	 */
	@Override
	public Map<String, Boolean> getSupportedLocales() {
		return supportedLocales;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#setSupportedLocales(java.util.Map)
	 */
	@Override
	public void setSupportedLocales(Map<String, Boolean> supportedLocales) {
		this.supportedLocales = supportedLocales;
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#getResponseFormat()
	 */
	@Override
	public String getResponseFormat() {
		return responseFormat;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#setResponseFormat(java.lang.String)
	 */
	@Override
	public void setResponseFormat(String responseFormat) {
		// Only stored here; nothing in this class reads the format.
		this.responseFormat = responseFormat;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#isValid()
	 */
	@Override
	public boolean isValid() {
		// Starts true and changes only through setValid; nothing in this class reads it.
		return valid;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#setValid(boolean)
	 */
	@Override
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#getCredentials()
	 */
	@Override
	public Map<String, EyeFiCredential> getCredentials() {
		return credentials;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#setCredentials(java.util.Map)
	 */
	@Override
	public void setCredentials(Map<String, EyeFiCredential> credentials) {
		// Replaces the map without touching currentCredential, which may then be a credential
		// absent from the new map.
		this.credentials = credentials;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#getAuthService()
	 */
	@Override
	public IAuthService getAuthService() {
		return authService;
	}

	/**
	 * Like the other service setters, this stores the reference without calling setEyeFiService,
	 * unlike the ten-argument constructor.
	 */
	public void setAuthService(IAuthService authService) {
		this.authService = authService;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#getDeviceService()
	 */
	@Override
	public IDeviceService getDeviceService() {
		return deviceService;
	}

	public void setDeviceService(IDeviceService deviceService) {
		this.deviceService = deviceService;
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#getProfilesService()
	 */
	@Override
	public IProfilesService getProfilesService() {
		return profilesService;
	}

	public void setProfilesService(IProfilesService profilesService) {
		this.profilesService = profilesService;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#getUploadService()
	 */
	@Override
	public IUploadService getUploadService() {
		return uploadService;
	}

	public void setUploadService(IUploadService uploadService) {
		this.uploadService = uploadService;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#getPhotoService()
	 */
	@Override
	public IPhotoService getPhotoService() {
		return photoService;
	}

	public void setPhotoService(IPhotoService photoService) {
		this.photoService = photoService;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#getServicesService()
	 */
	@Override
	public IServicesService getServicesService() {
		return servicesService;
	}

	public void setServicesService(IServicesService servicesService) {
		this.servicesService = servicesService;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#getGeoService()
	 */
	@Override
	public IGeoService getGeoService() {
		return geoService;
	}

	public void setGeoService(IGeoService geoService) {
		this.geoService = geoService;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#getEchoService()
	 */
	@Override
	public IEchoService getEchoService() {
		return echoService;
	}

	public void setEchoService(IEchoService echoService) {
		this.echoService = echoService;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#getUserService()
	 */
	@Override
	public IUserService getUserService() {
		return userService;
	}

	public void setUserService(IUserService userService) {
		this.userService = userService;
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.IEyeFiService#getSubscriberService()
	 */
	@Override
	public ISubscriberService getSubscriberService() {
		return subscriberService;
	}

	/**
	 * Stores the reference only; the caller must link the service back to this instance if it
	 * needs it.
	 */
	public void setSubscriberService(ISubscriberService subscriberService) {
		this.subscriberService = subscriberService;
	}
    
    
}
