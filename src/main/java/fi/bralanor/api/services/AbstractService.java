package fi.bralanor.api.services;

import fi.bralanor.api.EyeFiApiError;
import fi.bralanor.api.IEyeFiService;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.commons.EyeFiDigestUtils;

import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Base class that carries a reference for the eye-fi service connection information
 * and the calculateApiSignature / addDefaultOptions functions. 
 * 
 */
public abstract class AbstractService implements IEyeFiSubService {
	
	private IEyeFiService eyeFiService;
	
	private final Logger logger = LoggerFactory.getLogger(AbstractService.class);

	
	@Override
	public IEyeFiService getEyeFiService() {
		return eyeFiService;
	}

	@Override
	public void setEyeFiService(IEyeFiService service) {
		this.eyeFiService = service;
	}

	/**
	 * Generate failure JSON response for invalid authentication
	 * 
	 */
	protected abstract String generateAuthFailureResponse();

	
	/**
	 * Generate failure response with error code
	 * 
	 * @param nErrorId Error ID
	 */
	protected abstract String generateAuthFailureResponse( int nErrorId);
	
	
	/**
	 * Check if the response from the API call is invalid authentication in the format of a list or map
	 * @param response
	 */
	protected abstract boolean isInvalidAuthKeyResponse(String response);
	
	
	/**
	 * Check if the response from the API call is invalid authentication in the format JSON
	 * @param response
	 */
	protected abstract boolean isInvalidAuthToken(String response);


	
	protected void addDefaultOptions(Map<String, String> options) {
		
		// getEyeFiService() is dereferenced here, before the null check below, so the service
		// reference must already be set.
		options.put("api_key", getEyeFiService().getApiOptions().get("api_key"));
		if (getEyeFiService() != null) {
			// Unauthenticated methods, or calls made with no current credential, go out with only
			// api_key and no auth_token or call_id.
			if (!getEyeFiService().getUnauthenticatedApiMethods().containsKey(options.get("method")) &&
					(getEyeFiService().getCurrentCredential() != null)) {
				// If authentication is needed, just add the auth token to the request
				options.put("auth_token", getEyeFiService().getCurrentCredential().getAuthToken());
				options.put("call_id", "" + getEyeFiService().getCurrentCredential().getCallId());		
			}
		}
		

		options.put("format", getEyeFiService().getResponseFormat());
		// The "locale" API option overrides the JVM default locale.
		String locale = Locale.getDefault().toString();
		if (getEyeFiService().getApiOptions().containsKey("locale")) {
			locale = getEyeFiService().getApiOptions().get("locale");
		}
		
		String localeChecked = locale;
		// Unsupported values are mapped: "fr" becomes "fr_FR", "EN" becomes "en_US". The mapped
		// value is not checked against the supported list again.
		if (!getEyeFiService().getSupportedLocales().containsKey(locale)) {
			if (locale.equalsIgnoreCase("en")) {
				localeChecked = "en_US";
			} else if (locale.equalsIgnoreCase("fr_ch") || locale.equalsIgnoreCase("fr")) {
				localeChecked = "fr_FR";
			} else if (locale.equalsIgnoreCase("de_ch") || locale.equalsIgnoreCase("de")) {
				localeChecked = "de_DE";
			} else if (locale.equalsIgnoreCase("ja")) {
				localeChecked = "ja_JP";
			}
			// An unsupported value the mapping left unchanged, e.g. "it_IT", is cleared here and
			// then falls back to "en_US".
			if (locale.equalsIgnoreCase(localeChecked)) {
				localeChecked = "";
			}
		}
		if ("".equals(localeChecked)) {
			// Use en_US if default and other checks fail
			localeChecked = "en_US";
		}
		
		// The request key is "Locale", capitalised, unlike the "locale" option read above.
		options.put("Locale", localeChecked);
		// Must stay last: the signature covers every option already in the map, and anything added
		// afterwards would be unsigned.
		options.put("api_sig", calculateApiSignature(options));
	}

	/**
	 * Calculates the API signature and returns as a String.
	 * @param data Request data
	 */
	protected String calculateApiSignature(Map<String,String> data) {
		StringBuffer sortedArgs = new StringBuffer();
		// Input is api_secret, then each key and value in case-sensitive sorted key order,
		// skipping api_sig. With secret s, {format=json, api_key=k} hashes "sapi_keykformatjson".
		// "Locale" sorts before lowercase keys.
		sortedArgs.append(getEyeFiService().getApiOptions().get("api_secret"));
		TreeSet<String> ks = new TreeSet<String>(data.keySet());
		
		for (String value : ks) {
			if (!value.equals("api_sig")) {
				sortedArgs.append(value);
				// A null value, or a null secret, is appended as the text "null".
				sortedArgs.append(data.get(value));
			}
		}
		return EyeFiDigestUtils.md5Hex(sortedArgs.toString());
	}
	
	/**
	 * This method is for marking invalid responses from the endpoint
	 * 
	 * @param response API Response
	 */
	protected void digestInvalidResonse(IEyeFiApiResponse response) {
		// Keeps an existing error and otherwise adds a generic 500, so hasError() is always true
		// afterwards.
		if (response.hasError() == false) {
			if (logger.isDebugEnabled()) logger.debug("digestInvalidResponse: {}", "Empty response from the API server. Setting default 500 error in the API response");
			response.setError(new EyeFiApiError(500, "Empty response from API server."));
		}
		// Only logs; an invalid client does not change the response.
		if (getEyeFiService().isValid() == false) {
			if (logger.isDebugEnabled()) logger.debug("digestInvalidResponse: {}", "API Client has been marked as invalid.");
		}
	}
}
