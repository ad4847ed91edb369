/*
 * Wraps the device calls of the API. Each public method builds a parameter map with a "method"
 * entry, usually with the card's Mac, sends it with doGet(createUrl(params)) and hands the reply
 * to the private parser for that reply shape. Device lists become a map keyed by lower-cased MAC,
 * and add replies become a Device with Mac and Name. setDesktop replies become a Device with
 * upload and downsync keys, downsync replies a list of uploads, and settings replies a
 * DeviceSettings. Each parser reads fields only when isValidResponse accepts the reply, and JSON
 * errors met while reading are caught and recorded on the returned object.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.EyeFiApiError;
import fi.bralanor.api.domain.Device;
import fi.bralanor.api.domain.DeviceSettings;
import fi.bralanor.api.domain.EyeFiServerUpload;
import fi.bralanor.api.domain.Feature;
import fi.bralanor.api.responses.EyeFiApiResponse;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.IDeviceService;
import fi.bralanor.api.util.EyeFiApiConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonDeviceService extends JsonService implements IDeviceService {
	private final Logger logger = LoggerFactory.getLogger(JsonDeviceService.class);
	
	@Override
	public Map<String, Device> getDevices() {
		// Passing null omits Mac from devices.get, so every device the reply lists ends up in the
		// map; on failure the map holds a single "ERROR" entry.
		return retryWithoutAuthToken(null);
	}
	
	@Override
	public Device getDevice(String mac) {
		Map<String, Device> devices = retryWithoutAuthToken(mac);
		// Map keys are lower-cased MACs, so the mac is lower-cased for the lookup. An error reply
		// is stored under "ERROR", so this also returns null then.
		return devices.get(mac == null ? null : mac.toLowerCase());
	}
	
	@Override
	public Device updateDevice(String mac, Map<String, String> options) {
		// Options are copied after method and Mac, so an option keyed "method" or "Mac" replaces
		// those entries; options must not be null.
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "devices.update");
		params.put("Mac", mac);
		// Add all of the optional parameters
		for (Map.Entry<String, String> entry : options.entrySet()) {
			params.put(entry.getKey(), entry.getValue());
		}

		// The update reply is parsed like a device list, so the result is null when the reply
		// lists no device with this MAC or when it failed.
		Map<String, Device> devices = attemptReauth(doGet(createUrl(params)));
		return devices.get(mac == null ? null : mac.toLowerCase());
	}

	@Override
	public Device setDesktop(String mac, String desktopId) {
		// A mediatype of 0 leaves MediaType out of the request (see requestSetDesktop).
		return requestSetDesktop(mac, desktopId, 0);
	}
	
	@Override
	public Device setDesktop(String mac, String desktopId, int mediatype) {
		return requestSetDesktop(mac, desktopId, mediatype);
	}
	
	@Override
	public IEyeFiApiResponse removeDesktop(String mac) {
		EyeFiApiResponse response = new EyeFiApiResponse();
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "devices.removeDesktop");
		params.put("Mac", mac);
		
		// Only the reply's status is digested; the caller checks the returned response for an
		// error.
		commonDigestJson(doGet(createUrl(params)), response, false);
		return response;
	}
	
	@Override
	public Device addDevice(String mac, String activationCode) {
		return requestAddDevice(mac, activationCode, 1, null, null);
	}

	@Override
	public Device addDevice(String macWithActivationCode, String activationCode, String deviceId) {
		return requestAddDevice(macWithActivationCode, activationCode, 1, null, deviceId);
	}

	@Override
	public Device addDevice(String deviceId, int deviceType, String name) {
		return requestAddDevice(deviceId, null, deviceType, name, null);
	}

	@Override
	public Device addDevice(String deviceId, int type, String name, String udid) {
		return requestAddDevice(deviceId, null, type, name, udid);
	}
	
	@Override
	public IEyeFiApiResponse deleteDevice(String mac) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "devices.delete");
		params.put("Mac", mac);
		EyeFiApiResponse response = new EyeFiApiResponse();
		commonDigestJson(doGet(createUrl(params)), response);
		return response;
	}

	@Override
	public List<EyeFiServerUpload> getDownsyncFiles(String mac) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "devices.getDownsyncFiles");
		params.put("Mac", mac);
		
		return rewriteUploadUrl(doGet(createUrl(params)));
	}

	@Override
	public DeviceSettings getSettings(String mac) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "devices.getSettings");
		// Without a MAC the settings request carries only the method name.
		if (mac != null) {
			params.put("Mac", mac);
		}
		return parseSettings(doGet(createUrl(params)));
	}
	
	/**
	 * Shared devices.get request for getDevices and getDevice; a null MAC leaves the parameter
	 * out.
	 */
	private Map<String, Device> retryWithoutAuthToken(String macAddr) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "devices.get");
		if (macAddr != null) {
			params.put("Mac", macAddr);
		}
		
		return attemptReauth(doGet(createUrl(params)));
	}

	/**
	 * Shared request for the addDevice overloads that take a MAC address.
	 * 
	 * @param deviceId
	 * @param activationCode
	 * @param deviceType
	 * @param udid
	 * @param deviceName
	 * @return a {@link Device}
	 */
	private Device requestAddDevice(String deviceId, String activationCode, int deviceType, String udid, String deviceName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "devices.add");
		// Lower-casing with Locale.US keeps the result independent of the default locale, e.g.
		// "00:18:56:AB:CD:EF" is sent as "00:18:56:ab:cd:ef".
		params.put("Mac", deviceId.toLowerCase(Locale.US));
		// RegKey, UDID and Name are only sent when non-null, so callers that pass null omit them
		// from the request.
		if (activationCode != null) {
			params.put("RegKey", activationCode);
		}
		params.put("Type", String.valueOf(deviceType));
		if (udid != null) {
			params.put("UDID", udid);
		}
		if (deviceName != null) {
			params.put("Name", deviceName);
		}
		return prepareUrl(doGet(createUrl(params)));
	}

	@Override
	public Device addDevice(String activationCode) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "devices.add");
		params.put("ActivationCode", activationCode);
		return prepareUrl(doGet(createUrl(params)));
	}

	/**
	 * @param responseStr
	 * @return the devices keyed by lower-case MAC, or the failed device under "ERROR"
	 */
	private Map<String, Device> attemptReauth(String responseStr) {
		Map<String, Device> deviceMap = new HashMap<String, Device>();
		// This Device only carries the error: it is stored under "ERROR" on both failure paths and
		// never enters the map on success.
		Device device = new Device();
		try {
			JSONObject json = commonDigestJson(responseStr, device);

			if (isValidResponse(device, json)) {
				// check for "data": {"Device": []
				if (json.has("Device")) {
					JSONArray devicesObjArray = json.getJSONArray("Device");
					for (int i = 0; i < devicesObjArray.length(); ++i) {
						JSONObject deviceObj = devicesObjArray.getJSONObject(i);
						// "data": {"Device": [{
						Device listedDevice = new Device();
						listedDevice.setBrand(deviceObj.getString("Brand"));
						listedDevice.setDesktopId(deviceObj.getString("DesktopId"));
						listedDevice.setDesktopUploadAssist(Integer.parseInt(deviceObj.getString("DesktopUploadAssist")));
						listedDevice.setMac(deviceObj.getString("Mac").toLowerCase());
						listedDevice.setName(deviceObj.getString("Name"));
						// A missing SyncKey becomes the empty string instead of failing the whole
						// list.
						try {
							listedDevice.setSyncKey(deviceObj.getString("SyncKey"));
						} catch (JSONException e) {
							listedDevice.setSyncKey("");
						}
						listedDevice.setType(Integer.parseInt(deviceObj.getString("Type")));
						listedDevice.setEyefiView(Integer.parseInt(deviceObj.getString("EyeFiView")));
						// SoftAPPassphrase is optional and stays unset when absent.
						if (deviceObj.has("SoftAPPassphrase")) {
							listedDevice.setSoftAPPassphrase(deviceObj.getString("SoftAPPassphrase"));
						}
						listedDevice.setMode(Integer.parseInt(deviceObj.getString("Mode")));
						listedDevice.setUploadPolicy(Integer.parseInt(deviceObj.getString("UploadPolicy")));

						// "Features": {
						JSONObject featuresObj = deviceObj.getJSONObject("Features");
						// Each key of Features names one feature; its "enabled" and "on" ints
						// count as true only when equal to 1, so a value of 2 reads as false.
						JSONArray names = featuresObj.names();
						for (int k = 0, size = names.length(); k < size; ++k) {
							String name = names.get(k).toString();
							JSONObject featObj = featuresObj.getJSONObject(name);
							Feature feature = new Feature(name, featObj.getInt("enabled") == 1, featObj.getInt("on") == 1);
							listedDevice.getFeatures().put(name, feature);
						}
						listedDevice.setEndlessMemory(Integer.parseInt(deviceObj.getString("EndlessMemory")));
						// A later entry with the same MAC replaces an earlier one.
						deviceMap.put(listedDevice.getMac(), listedDevice);
					}
				}
			} else {
				// Check error code, 0 == success, anything else == failed
				// hopefully there is an error message
				digestInvalidResonse(device);
				deviceMap.put("ERROR", device);
			}

		} catch (JSONException e) {
			// Any other missing key aborts the rest of the list: devices parsed before it stay in
			// the map and the error entry is added beside them.
			digestInvalidJsonResponse(device, "digestDeviceJson", e, null);
			deviceMap.put("ERROR", device);
		}
		return deviceMap;
	}

	/**
	 * Reads the devices.add reply; Mac and Name come from the nested Device object and are kept as
	 * sent, without lower-casing.
	 */
	private Device prepareUrl(String responseBody) {
		Device response = new Device();
		try {
			JSONObject json = commonDigestJson(responseBody, response);

			if (isValidResponse(response, json)) {
				JSONObject datum = json.getJSONObject("Device");
				response.setMac(datum.getString("Mac"));
				response.setName(datum.getString("Name"));
			} else {
				digestInvalidResonse(response);
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(response, "digestDevicesAddJson", e, null);
		}
		return response;
	}

	/**
	 * Reads the UploadKey and DownsyncKey from the response.
	 */
	private Device isStatusCode(String responseBody) {
		Device response = new Device();

		try {
			JSONObject json = commonDigestJson(responseBody, response);

			if (isValidResponse(response, json)) {
				// Both keys are read at the top level; if DownsyncKey is missing, UploadKey stays
				// set next to the recorded error.
				response.setUploadKey(json.getString("UploadKey"));
				response.setDownsyncKey(json.getString("DownsyncKey"));
			} else {
				digestInvalidResonse(response);
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(response, "digestDesktopJson", e, null);
		}
		return response;
	}

	/**
	 * @param responseBody json returned by API
	 * @return a list of photos for download
	 */
	private List<EyeFiServerUpload> rewriteUploadUrl(String responseBody) {
		List<EyeFiServerUpload> serverUploads = new ArrayList<>();
		// This object doubles as the error entry and is added to the list at most once.
		EyeFiServerUpload response = new EyeFiServerUpload();

		JSONObject json = commonDigestJson(responseBody, response);

		if (isValidResponse(response, json)) {
			// The labelled block lets each failure break out to the final check below instead of
			// returning early.
			parsePhotos: {
				JSONObject photoNode;
				try {
					// A reply without Photos gets its error entry here, so the check after the
					// block adds nothing more.
					photoNode = json.getJSONObject("Photos");
				} catch (JSONException e) {
					if (logger.isWarnEnabled()) {
						logger.warn("digestDownsyncFiles: ", e);
					}
					EyeFiApiError error = new EyeFiApiError(EyeFiApiConstants.EYEFI_API_JSON_ERROR);
					error.setErrorMessage("Photos missing from response");
					response.setError(error);
					serverUploads.add(response);
					break parsePhotos;
				}
				if (photoNode != null) {
					logger.debug("digestDownsyncFiles response: {}", photoNode.toString());
				}
				// An empty Photos object, or one without a Photo array, adds no uploads, so the
				// check after the block leaves the list holding only the error entry.
				if ((photoNode != null) && (photoNode.length() != 0)) {
					JSONArray photoArray;
					try {
						photoArray = photoNode.getJSONArray("Photo");
					} catch (JSONException e) {
						logger.debug("digestDownsyncFiles: no photos");
						break parsePhotos;
					}

					try {
						for (int i = 0; i < photoArray.length(); ++i) {
							JSONObject photoObj = photoArray.getJSONObject(i);
							EyeFiServerUpload upload = new EyeFiServerUpload();
							upload.setFileSize(photoObj.getInt("FileSize"));
							upload.setId(photoObj.getLong("Id"));
							// Shifting right by one drops the lowest bit of Flags: Flags 6 (binary
							// 110) gives 3.
							upload.setQueuedDestinations(photoObj.getInt("Flags") >> 1);
							upload.setStartTime(photoObj.getLong("FileTimestamp"));
							String url = photoObj.getString("Url");
							upload.setUrl(url);
							upload.setSignature(photoObj.getString("Signature"));
							upload.setFileName(photoObj.getString("FileName"));
							serverUploads.add(upload);
						}
					} catch (JSONException e) {
						logger.debug("digestDownsyncFiles: no photos");
						digestInvalidJsonResponse(response, "digestDownsyncFiles", e, "Photos missing from response");
						serverUploads.add(response);
					}
				}
			}
			// the list ends with one "Photos missing" error entry, which ends the card's batch
			if (!serverUploads.contains(response)) {
				EyeFiApiError error = new EyeFiApiError(EyeFiApiConstants.EYEFI_API_JSON_ERROR);
				error.setErrorMessage("Photos missing from response");
				response.setError(error);
				serverUploads.add(response);
			}

		} else {
			// Check error code, 0 == success, anything else == failed
			// hopefully there is an error message
			digestInvalidResonse(response);
			// A rejected reply yields a list holding only the error entry, so the returned list is
			// never empty.
			serverUploads.add(response);
		}
		return serverUploads;
	}

	/**
	 * @param responseStr
	 * @return the device settings
	 */
	private DeviceSettings parseSettings(String responseStr) {
		DeviceSettings response = new DeviceSettings();
		try {
			JSONObject json = commonDigestJson(responseStr, response);
			if (isValidResponse(response, json)) {
				response.setTransferMode(json.getInt("TransferMode"));
				response.setTransferModeTimestamp(json.getLong("TransferModeTimestamp"));
				response.setDownsyncPending(json.getInt("DownsyncPending"));
				response.setPollingPeriod(json.getInt("PollingPeriod"));
				response.setUserMessages(json.getInt("UserHasMessages"));
			} else {
				digestInvalidResonse(response);
			}
		} catch (JSONException e) {
			// A JSON error here is logged and set as the error, and fields read before the
			// failing key keep their values.
			if (logger.isWarnEnabled()) {
				logger.warn("digestDeviceJson", e);
			}
			digestInvalidJsonResponse(response, "digestDeviceJson", e, null);
		}

		return response;
	}
	
	/**
	 * Returns UploadKey and DownsyncKey
	 */
	private Device requestSetDesktop(String deviceId, String desktopId, int mediatype) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "devices.setDesktop");
		params.put("Mac", deviceId);
		params.put("DesktopID", desktopId);
		// MediaType is sent only when non-zero, so the two-argument setDesktop and an explicit
		// mediatype of 0 produce the same request.
		if (mediatype != 0) {
			params.put("MediaType", String.valueOf(mediatype));
		}
		// isStatusCode returns a new Device holding UploadKey and DownsyncKey, with its Mac left
		// unset.
		return isStatusCode(doGet(createUrl(params)));
	}
}
