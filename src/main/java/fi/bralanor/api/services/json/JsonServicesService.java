/*
 * Fetches the list of services and the form for one service. Each request builds a parameter map
 * with a "method" entry and sends it through the inherited doGet on createUrl, then turns the JSON
 * reply into domain objects. The four getServices overloads all go through requestServices, which
 * leaves out any filter that is null or zero. Its reply goes to retryWithoutAuthToken, which maps
 * each element of the "Service" array through checkForError. getServiceForm follows the same path,
 * but attemptReauth parses a single "Service" object plus a "ServiceDetails" object whose "Input"
 * array becomes the form inputs. JSON parse failures are recorded on the returned object instead
 * of being thrown.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.domain.Service;
import fi.bralanor.api.domain.ServiceForm;
import fi.bralanor.api.domain.ServiceFormInput;
import fi.bralanor.api.services.IServicesService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonServicesService extends JsonService implements IServicesService {

	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IServicesService#getServices()
	 */
	@Override
	public List<Service> getServices() {
		// A null mac and zeros mean that no Mac, MediaType or CategoryType filter is sent.
		return requestServices(null, 0, 0);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IServicesService#getServices(java.lang.String)
	 */
	@Override
	public List<Service> getServices(String mac) {
		return requestServices(mac, 0, 0);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IServicesService#getServices(java.lang.String, int)
	 */
	@Override
	public List<Service> getServices(String mac, int mediaType) {
		return requestServices(mac, mediaType, 0);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IServicesService#getServices(java.lang.String, int, int)
	 */
	@Override
	public List<Service> getServices(String mac, int mediaType, int categoryType) {
		return requestServices(mac, mediaType, categoryType);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IServicesService#getServiceForm(int)
	 */
	@Override
	public ServiceForm getServiceForm(int serviceId) {
		// The id is sent as its decimal string under ServiceID, so serviceId 7 becomes "7".
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "services.getForm");
		paramsMap.put("ServiceID", String.valueOf(serviceId));

		String data = doGet(createUrl(paramsMap));
		return attemptReauth(data);
	}
	
	/**
	 * A null mac, or a zero mediaType or categoryType, is left out, so 0 can never be sent as a
	 * real filter value. For example, mac set, mediaType 2 and categoryType 0 yields only the
	 * method, Mac and MediaType parameters.
	 */
	private List<Service> requestServices(String mac, int mediaType, int categoryType) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "services.get");
		if (mac != null) {
			paramsMap.put("Mac", mac);
		}
		if (mediaType != 0) {
			paramsMap.put("MediaType", String.valueOf(mediaType));
		}
		if (categoryType != 0) {
			paramsMap.put("CategoryType", String.valueOf(categoryType));
		}
		String data = doGet(createUrl(paramsMap));
		return retryWithoutAuthToken(data);
	}
	
	/**
	 * On a valid reply, each array element becomes one Service, and a valid reply with no
	 * "Service" key gives an empty list. On an invalid reply or a JSONException, the list instead
	 * receives the one Service that was handed to digestInvalidResonse or
	 * digestInvalidJsonResponse. Callers must therefore inspect the entries rather than rely on
	 * list size.
	 */
	private List<Service> retryWithoutAuthToken(String data) {
		List<Service> services = new ArrayList<Service>();
		Service service = new Service();
		try {
			// The same Service receives the common digest, so it doubles as the error holder when
			// validation fails.
			JSONObject jsonObj = commonDigestJson(data, service);
			if (isValidResponse(service, jsonObj)) {
				if (jsonObj.has("Service")) {
					JSONArray jsonServices = jsonObj.getJSONArray("Service");
					
					for (int i = 0; i < jsonServices.length(); i ++) {
						JSONObject obj = jsonServices.getJSONObject(i);
						// If an element lacks a required field, this throws to the catch. Entries
						// already added stay in the list, and the error Service is appended after
						// them.
						Service srv = checkForError(obj);
						services.add(srv);
					}
				}
			} else {
				digestInvalidResonse(service);
				services.add(service);
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(service, "digestServicesJson", e, null);
			services.add(service);
		}
		return services;
	}
	
	/**
	 * Parses a services.getForm reply. On a valid reply, both "Service" and "ServiceDetails" are
	 * required; if either is missing, the JSONException path records the failure on the form. The
	 * form is returned on every path, whether or not parsing succeeded.
	 */
	private ServiceForm attemptReauth(String data) {
		ServiceForm serviceForm = new ServiceForm();
		try {
			JSONObject jsonObj = commonDigestJson(data, serviceForm);
			if (isValidResponse(serviceForm, jsonObj)) {
				// Get service
				JSONObject serviceObj = jsonObj.getJSONObject("Service");
				serviceForm.setService(checkForError(serviceObj));
				
				// Get service details
				JSONObject serviceDetailsObj = jsonObj.getJSONObject("ServiceDetails");
				// This is read back after setService, so the web-auth URL lands on the same
				// Service object that the form holds.
				Service service = serviceForm.getService();
				Map<String, List<ServiceFormInput>> inputMap = new HashMap<String, List<ServiceFormInput>>();
				// The map stays empty when ServiceDetails has no Input array.
				parseServiceInputs(serviceDetailsObj, inputMap);

				if (serviceDetailsObj.has("WebauthUrl")) {
					String webauthUrl = serviceDetailsObj.getString("WebauthUrl");
					service.setWebAuthUrl(webauthUrl);
				}
				
				if (serviceDetailsObj.has("Title")) {
				}
				if (serviceDetailsObj.has("AlbumName")) {
				}
				if (serviceDetailsObj.has("AddEyeFiToAlbum")) {
				}
				if (serviceDetailsObj.has("AddTags")) {
				}
				if (serviceDetailsObj.has("Tags")) {
				}
				if (serviceDetailsObj.has("AddLocation")) {
				}
				if (serviceDetailsObj.has("AddDescription")) {
				}
				if (serviceDetailsObj.has("Description")) {
				}
				// The map is set even when empty. On the invalid-reply and exception paths, no
				// details map is set at all.
				serviceForm.setServiceDetails(inputMap);
			} else {
				digestInvalidResonse(serviceForm);
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(serviceForm, "digestServiceFormJson", e, null);
		}
		return serviceForm;
	}

	/**
	 * Id, RealName, Description, LogoUrl and SupportedMediaType are required, and a missing one
	 * throws JSONException to the caller. Webauth is optional: the value 1 sets web-auth support
	 * to true, any other value sets false, and an absent key leaves the Service default unchanged.
	 */
	private static Service checkForError(JSONObject obj) throws JSONException {
		Service service = new Service();
		service.setId(obj.getInt("Id"));
		service.setOnlineServiceName(obj.getString("RealName"));
		service.setDescription(obj.getString("Description"));
		service.setLogoUrl(obj.getString("LogoUrl"));
		service.setSupportedMediaType(obj.getInt("SupportedMediaType"));
		if (obj.has("Webauth")) {
			service.setWebAuthSupported(obj.getInt("Webauth") == 1);
		}
		return service;
	}
	
	/**
	 * Collects the key names into an array first, then sets label, name and value from their
	 * string entries. It marks the input as a password field whenever a password key is present,
	 * whatever its value. Other keys are ignored, and an empty object returns a blank input.
	 */
	private static ServiceFormInput parseServiceFormInput(JSONObject obj) throws JSONException {
		ServiceFormInput input = new ServiceFormInput();
		int length = obj.length();
		String[] names = length == 0 ? null : new String[length];
		int i = 0;
		for (Iterator it = obj.keys(); it.hasNext();) {
			names[i++] = (String) it.next();
		}
		if (names == null) {
			return input;
		}
		for (int j = 0; j < names.length; j ++) {
			String name = names[j];
			if (name.equalsIgnoreCase("label")) {
				input.setLabel(obj.getString("label"));
			} else if (name.equalsIgnoreCase("name")) {
				input.setName(obj.getString("name"));
			} else if (name.equalsIgnoreCase("password")) {
				input.setPassword(true);
			} else if (name.equalsIgnoreCase("value")) {
				input.setValue(obj.getString("value"));
			}
		}
		return input;
	}
	
	/**
	 * The parsed list is stored under the fixed key "Input", replacing any earlier entry. Nothing
	 * is added when the key is absent, and a bad element throws to the caller.
	 */
	private static void parseServiceInputs(JSONObject obj, Map<String, List<ServiceFormInput>> inputs) throws JSONException {
		if (obj.has("Input")) {
			List<ServiceFormInput> inp = new ArrayList<ServiceFormInput>();
			JSONArray array = obj.getJSONArray("Input");
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonInp = array.getJSONObject(i);
				inp.add(parseServiceFormInput(jsonInp));
			}
			inputs.put("Input", inp);
		}
	}
}
