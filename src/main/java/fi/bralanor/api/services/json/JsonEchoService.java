/*
 * Calls test.echo and reads the echoed format, api_sig, method, api_key and Locale fields into an
 * EyeFiEchoResponse, recording a rejected reply or a missing key as an error on that response.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.responses.EyeFiEchoResponse;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.IEchoService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonEchoService extends JsonService implements IEchoService {
	
	@Override
	public IEyeFiApiResponse echo() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "test.echo");
		return retryWithoutAuthToken(doGet(createUrl(params)));
	}

	private IEyeFiApiResponse retryWithoutAuthToken(String responseBody) {
		EyeFiEchoResponse response = new EyeFiEchoResponse();
		try {
			JSONObject json = commonDigestJson(responseBody, response);
			// All five keys are required: a missing one stops reading and leaves the fields read
			// before it set next to the error.
			if (isValidResponse(response, json)) {
				response.setFormat(json.getString("format"));
				response.setApiSignature(json.getString("api_sig"));
				response.setMethod(json.getString("method"));
				response.setApiKey(json.getString("api_key"));
				response.setLocale(json.getString("Locale"));
			} else {
				// Check error code, 0 == success, anything else == failed
				// hopefully there is an error message
				digestInvalidResonse(response);
			}

		} catch (JSONException e) {
			digestInvalidJsonResponse(response, "digestEchoResponse", e, null);
		}

		return response;
	}
}
