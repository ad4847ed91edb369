/*
 * Contract for the API client hub: it holds the credentials and the current one, the options map,
 * the per-area service objects, and the method names, locales and error codes consulted around
 * requests. Callers initialize it, add credentials, then reach each area through its getter;
 * checkForReauth refreshes the current credential's token after an auth failure.
 */
package fi.bralanor.api;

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

import java.util.Map;

public interface IEyeFiService {
	
	/**
	 * One of the eight tags EyeFiService.initialize puts in the supported locale map.
	 */
	public static final String DEFAULT_LOCALE = "en_US";

	public boolean isUnrecoverableError(EyeFiApiError error);

	public void initialize(Map<String, String> map);

	public void setCurrentCredential(String authId);

	public EyeFiCredential getCurrentCredential();

	public void addCredential(EyeFiCredential credential, boolean setCurrent);

	public void removeAllAuthTokens();

	public EyeFiAuthResponse checkForReauth();

	public void onAutomaticReauthFailure(EyeFiApiError error);

	/**
	 * Builds a new service wired to fresh service objects; EyeFiService returns null when a caught
	 * reflection step fails.
	 */
	public IEyeFiService cloneNewApiService(boolean copyCredentials);

	/*
	 * If api_url is defined in the options map, return it, otherwise return the
	 * default api url.
	 */
	public String determineApiUrl();

	public Map<String, String> getApiOptions();

	public Map<String, Boolean> getUnauthenticatedApiMethods();

	public void setUnauthenticatedApiMethods(Map<String, Boolean> unauthenticatedApiMethods);

	public Map<String, Boolean> getSupportedLocales();

	public void setSupportedLocales(Map<String, Boolean> supportedLocales);

	public String getResponseFormat();

	public void setResponseFormat(String responseFormat);

	public boolean isValid();

	public void setValid(boolean valid);

	/**
	 * EyeFiService returns its live map keyed by auth id, not a copy.
	 */
	public Map<String, EyeFiCredential> getCredentials();

	public void setCredentials(Map<String, EyeFiCredential> credentials);

	public IAuthService getAuthService();

	public IDeviceService getDeviceService();

	public IProfilesService getProfilesService();

	public IUploadService getUploadService();

	public IPhotoService getPhotoService();

	public IServicesService getServicesService();

	public IGeoService getGeoService();

	public IEchoService getEchoService();

	public IUserService getUserService();

	public ISubscriberService getSubscriberService();

}
