/*
 * Posts a card's event log to devices.getGeo and turns the returned position into signed decimal
 * coordinates on an EyeFiGeoResponse. Country, state and city are added as extras when the reply
 * has them. Rejected replies are recorded as errors and logged, and missing required keys are
 * recorded as errors too.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.responses.EyeFiGeoResponse;
import fi.bralanor.api.services.IGeoService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonGeoService extends JsonService implements IGeoService {
	private final Logger logger = LoggerFactory.getLogger(JsonGeoService.class);
	
	@Override
	public EyeFiGeoResponse getGeo(String mac, byte[] log, String type) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "devices.getGeo");
		params.put("Mac", mac);
		params.put("File", type);
		
		// The file name is built from the type, so a type of "gps" gives "gps.log".
		String responseBody = doPost(createUrl(params), log, type + ".log", "EventLog");
		return retryWithoutAuthToken(responseBody);
	}

	private EyeFiGeoResponse retryWithoutAuthToken(String responseBody) {
		EyeFiGeoResponse response = new EyeFiGeoResponse();

		try {
			JSONObject json = commonDigestJson(responseBody, response);
			if (isValidResponse(response, json)) {
				Double longitude = json.getDouble("Longitude");
				String longitudeRef = json.getString("LongitudeRef");
				Double latitude = json.getDouble("Latitude");
				String latitudeRef = json.getString("LatitudeRef");

				// W is negative
				longitude *= "E".equals(longitudeRef) ? +1.0d : -1.0d;
				// S is negative
				latitude *= "N".equals(latitudeRef) ? +1.0d : -1.0d;
				
				// Only an exact "E" or "N" keeps the value positive; any other reference negates
				// it, so Longitude 24.9 with LongitudeRef "W" is stored as -24.9.
				response.setLongitude(longitude.doubleValue());
				response.setLatitude(latitude.doubleValue());
				
				// Country, State and City are optional and only stored when present.
				if (json.has("Country")) {
					response.setExtra("Country", json.getString("Country"));
				}
				if (json.has("State")) {
					response.setExtra("State", json.getString("State"));
				}
				if (json.has("City")) {
					response.setExtra("City", json.getString("City"));
				}
			} else {
				// Check error code, 0 == success, anything else == failed
				// hopefully there is an error message
				digestInvalidResonse(response);
				logger.error("An error occured with the geo response ");
			}

		} catch (JSONException e) {
			digestInvalidJsonResponse(response, "digestGeoLookup", e, null);
		}

		return response;
	}
	
}
