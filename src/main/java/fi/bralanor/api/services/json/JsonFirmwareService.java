/*
 * Queries and sets card firmware versions and fetches firmware files through the API. Both version
 * calls share one parser that reads CurrentVersion and CandidateVersion into an EyeFiFirmware and
 * records rejected replies or missing keys as errors on it. The file fetch skips JSON parsing and
 * returns what doGetFile gives for the request URL.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.domain.EyeFiFirmware;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.IFirmwareService;
import fi.bralanor.api.services.http.EyeFiHTTPInput;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFirmwareService extends JsonService implements IFirmwareService {
	
	@Override
	public EyeFiFirmware getVersions(String mac) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "firmware.getVersions");
		params.put("Mac", mac);
		
		// The cast holds because retryWithoutAuthToken always builds an EyeFiFirmware.
		return (EyeFiFirmware) retryWithoutAuthToken(doGet(createUrl(params)));
	}
	
	@Override
	public IEyeFiApiResponse setVersion(String mac, String version) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "firmware.setVersion");
		params.put("Mac", mac);
		params.put("Version", version);
		
		// setVersion reuses the same parser, so its reply is also read for both version fields,
		// and a missing one is recorded as an error on the result.
		return retryWithoutAuthToken(doGet(createUrl(params)));
	}
	
	@Override
	public EyeFiHTTPInput getFirmware(String mac, String version) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "firmware.get");
		params.put("Mac", mac);
		params.put("Version", version);
		
		return doGetFile(createUrl(params), 0L);
	}
	
	/**
	 * Parses a firmware reply: version strings are read only when isValidResponse accepts it, and
	 * otherwise digestInvalidResonse fills in the error.
	 */
	private IEyeFiApiResponse retryWithoutAuthToken(String responseBody) {
		EyeFiFirmware response = new EyeFiFirmware();
		try {
			JSONObject json = commonDigestJson(responseBody, response);
			if (isValidResponse(response, json)) {
				response.setCurrentVersion(json.getString("CurrentVersion"));
				response.setCandidateVersion(json.getString("CandidateVersion"));
			} else {
				// Check error code, 0 == success, anything else == failed
				// hopefully there is an error message
				digestInvalidResonse(response);
			}

		} catch (JSONException e) {
			digestInvalidJsonResponse(response, "digestFirmwareResponse", e, null);
		}

		return response;
	}
}
