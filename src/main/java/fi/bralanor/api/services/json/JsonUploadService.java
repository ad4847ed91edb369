/*
 * Drives the photo upload methods: a query that registers a file and returns its id, offset and
 * maximum chunk size, chunk posts of the bytes, then submit or finish. It also publishes to a
 * service profile, shares for a URL, and links uploads. Every call builds a parameter map with a
 * "method" entry and sends it with the inherited doGet on createUrl. Chunk uploads are the
 * exception: they go through doPost with the bytes, an integrity digest and the part name "FILE".
 * Replies are parsed by one of four private helpers, chosen by which fields the method returns,
 * and each helper records JSON failures on the response instead of throwing. Overloads fill
 * missing arguments with null or 0, which the shared builders then leave out or send as "0".
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.responses.EyeFiApiResponse;
import fi.bralanor.api.responses.EyeFiPublishResponse;
import fi.bralanor.api.responses.EyeFiUploadResponse;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.IUploadService;
import fi.bralanor.api.util.EyeFiBufferedInputStream;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUploadService extends JsonService implements IUploadService {

	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUploadService#uploadQuery(java.lang.String, java.lang.String, long)
	 */
	@Override
	public EyeFiUploadResponse uploadQuery(String fileName, String uploadSignature, long size) {
		// The null Mac and TakenTime are left out of the request.
		return uploadQuery(fileName, uploadSignature, size, null, null);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUploadService#uploadQuery(java.lang.String, java.lang.String, long, java.lang.String)
	 */
	@Override
	public EyeFiUploadResponse uploadQuery(String fileName, String uploadSignature, long size, String mac) {
		return uploadQuery(fileName, uploadSignature, size, mac, null);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUploadService#uploadQuery(java.lang.String, java.lang.String, long, java.lang.String, java.lang.String)
	 */
	@Override
	public EyeFiUploadResponse uploadQuery(String fileName, String uploadSignature, long size, String mac,
			String takenTime) {
		
		// FileName, UploadSignature and Size are sent on every call, with size in decimal, so
		// 1048576 bytes becomes "1048576".
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "photos.upload.query");
		paramsMap.put("FileName", fileName);
		paramsMap.put("UploadSignature", uploadSignature);
		paramsMap.put("Size", String.valueOf(size));
		if (mac != null) {
			paramsMap.put("Mac", mac);
		}
		if (takenTime != null) {
			paramsMap.put("TakenTime", takenTime);
		}
		
		String data = doGet(createUrl(paramsMap));
		// The response is filled only if the reply carries Photo.Id, Offset and MaxChunkSize.
		return retryWithoutAuthToken(data);
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUploadService#uploadChunk(long, long, byte[], java.lang.String)
	 */
	@Override
	public EyeFiUploadResponse uploadChunk(long photoId, long offset, byte[] chunk, String integrityDigest) {
		// Offset and Id are passed to createUrl while the bytes go to doPost. The Offset and
		// MaxChunkSize from the reply are copied onto the response.
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "photos.upload.chunk");
		paramsMap.put("Offset", String.valueOf(offset));
		paramsMap.put("Id", String.valueOf(photoId));

		String data = doPost(createUrl(paramsMap), chunk, integrityDigest, "FILE");	// FIXME "FILE" magic const
		return attemptReauth(data);
	}
	

	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUploadService#uploadChunk(long, long, fi.bralanor.api.util.EyeFiBufferedInputStream, java.lang.String)
	 */
	@Override
	public EyeFiUploadResponse uploadChunk(long photoId, long offset, EyeFiBufferedInputStream chunk, 
			String integrityDigest) {
		// Same request as the byte-array overload, except that the body comes from the stream
		// instead of an in-memory array.
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "photos.upload.chunk");
		paramsMap.put("Offset", String.valueOf(offset));
		paramsMap.put("Id", String.valueOf(photoId));
		
		
		String data = doPost(createUrl(paramsMap), chunk, integrityDigest, "FILE");	// FIXME "FILE" magic const
		return attemptReauth(data);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUploadService#submitUpload(long, java.lang.String)
	 */
	@Override
	public EyeFiUploadResponse submitUpload(long uploadId, String integrityDigest) {
		// Retain is sent as "0" and _DesktopOnly is omitted, because both defaults are zero.
		return requestUploadCompletion(String.valueOf(uploadId), integrityDigest, "photos.upload.submit", 0, 0);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUploadService#submitUpload(long, java.lang.String, int, int)
	 */
	@Override
	public EyeFiUploadResponse submitUpload(long uploadId, String integrityDigest, int retain, int desktopOnly) {
		return requestUploadCompletion(String.valueOf(uploadId), integrityDigest, "photos.upload.submit", retain,
				desktopOnly);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUploadService#finishUpload(long, java.lang.String)
	 */
	@Override
	public EyeFiUploadResponse finishUpload(long uploadId, String integrityDigest) {
		// Finish without retain: Retain goes out as "0", and desktopOnly 0 keeps _DesktopOnly out.
		return requestUploadCompletion(String.valueOf(uploadId), integrityDigest, "photos.upload.finish", 0, 0);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUploadService#finishUpload(long, java.lang.String, int)
	 */
	@Override
	public EyeFiUploadResponse finishUpload(long uploadId, String integrityDigest, int retain) {
		return requestUploadCompletion(String.valueOf(uploadId), integrityDigest, "photos.upload.finish", retain, 0);
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUploadService#publishUploads(java.lang.String, long)
	 */
	@Override
	public IEyeFiApiResponse publishUploads(String accessToken, long serviceId) {
		// With an empty preference map, no Preferences[...] parameters are added.
		return publishToService(accessToken, serviceId, new HashMap<String, String>());
	}

	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUploadService#linkUploads(java.lang.String, java.lang.String)
	 */
	@Override
	public EyeFiUploadResponse linkUploads(String mac, String comment) {
		Map<String, String> preferences = new HashMap<String, String>();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "photos.link");
		paramsMap.put("Id", mac);
		paramsMap.put("Mac", comment);
		String data = doGet(createUrl(paramsMap));
		
		// Parsed like submit and finish, so only Photo.Id is read back.
		return prepareUrl(data);
		
	}


	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUploadService#publishUploads(java.lang.String, long, java.util.Map)
	 */
	@Override
	public IEyeFiApiResponse publishUploads(String accessToken, long serviceId, Map<String, String> preferences) {
		return publishToService(accessToken, serviceId, preferences);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUploadService#shareUploads(java.lang.String)
	 */
	@Override
	public IEyeFiApiResponse shareUploads(String accessToken) {
		return requestUploadShare(accessToken, false);
	}
	
	/* (non-Javadoc)
	 * @see fi.bralanor.api.services.IUploadService#shareUploads(java.lang.String, boolean)
	 */
	@Override
	public IEyeFiApiResponse shareUploads(String accessToken, boolean shorten) {
		return requestUploadShare(accessToken, shorten);
	}
	
	/**
	 * Shared by submit and finish, which differ only in methodName. Retain is sent on every call,
	 * even as "0", while _DesktopOnly is sent only when non-zero. For example, retain 1 and
	 * desktopOnly 0 gives method, Id, IntegrityDigest and Retain=1.
	 */
	private EyeFiUploadResponse requestUploadCompletion(String uploadId, String integrityDigest, String methodName,
			int retain, int desktopOnly) {
		
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", methodName);
		paramsMap.put("Id", uploadId);
		paramsMap.put("IntegrityDigest", integrityDigest);
		paramsMap.put("Retain", String.valueOf(retain));
		if (desktopOnly != 0) {
			paramsMap.put("_DesktopOnly", String.valueOf(desktopOnly));
		}
		
		String data = doGet(createUrl(paramsMap));
		return prepareUrl(data);
	}
	
	/**
	 * The access token goes in as Id and serviceId as ProfileId. The preferences are copied in
	 * before the request is built, and the reply is digested into a plain response.
	 */
	private IEyeFiApiResponse publishToService(String accessToken, long serviceId, Map<String, String> preferences) {
		EyeFiApiResponse response = new EyeFiApiResponse();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "photos.publish.service");
		paramsMap.put("Id", accessToken);
		paramsMap.put("ProfileId", String.valueOf(serviceId));
		
		copyPreferences(paramsMap, preferences);
		String data = doGet(createUrl(paramsMap));
		commonDigestJson(data, response, false);
		return response;
	}
	
	/**
	 * Shorten is encoded as "1" or "0" and is sent on every call. The Url in the reply is stored
	 * by isStatusCode.
	 */
	private IEyeFiApiResponse requestUploadShare(String accessToken, boolean shorten) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("method", "photos.upload.share");
		paramsMap.put("Id", accessToken);
		paramsMap.put("Shorten", shorten ? "1" : "0");
		String data = doGet(createUrl(paramsMap));
		return isStatusCode(data);
	}
	
	/**
	 * Flattens preferences into bracketed keys, so an entry with key "title" and value "Trip"
	 * becomes the parameter Preferences[title]=Trip. The prefix keeps these keys distinct from
	 * fixed names such as Id.
	 */
	private static void copyPreferences(Map<String, String> paramsMap, Map<String, String> preferences) {
		for (Map.Entry<String, String> value: preferences.entrySet()) {
			paramsMap.put("Preferences[" + value.getKey() + "]", value.getValue());
		}
	}
	
	/**
	 * Photo.Id comes from a nested object, while Offset and MaxChunkSize sit at the top level. If
	 * a later field is missing, earlier ones remain set on the response when the catch runs.
	 */
	private EyeFiUploadResponse retryWithoutAuthToken(String data) {
		EyeFiUploadResponse response = new EyeFiUploadResponse();
		try {
			JSONObject jsonObj = commonDigestJson(data, response);
			if (isValidResponse(response, jsonObj)) {
				JSONObject photoObj = jsonObj.getJSONObject("Photo");
				response.setId(photoObj.getInt("Id"));
				response.setOffset(jsonObj.getInt("Offset"));
				response.setMaxChunkSize(jsonObj.getLong("MaxChunkSize"));
			} else {
				digestInvalidResonse(response);
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(response, "digestUploadQueryJson", e, null);
		}
		return response;
	}
	
	/**
	 * A chunk reply has no Photo object, so only the top-level Offset and MaxChunkSize are copied.
	 */
	private EyeFiUploadResponse attemptReauth(String data) {
		EyeFiUploadResponse response = new EyeFiUploadResponse();
		try {
			JSONObject jsonObj = commonDigestJson(data, response);
			if (isValidResponse(response, jsonObj)) {
				response.setOffset(jsonObj.getInt("Offset"));
				response.setMaxChunkSize(jsonObj.getLong("MaxChunkSize"));
			} else {
				digestInvalidResonse(response);
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(response, "digestChunkUploadJson", e, null);
		}
		return response;
	}

	/**
	 * Shared by submit, finish and link, and reads only Photo.Id from a valid reply.
	 */
	private EyeFiUploadResponse prepareUrl(String data) {
		EyeFiUploadResponse response = new EyeFiUploadResponse();
		try {
			JSONObject jsonObj = commonDigestJson(data, response);
			if (isValidResponse(response, jsonObj)) {
				JSONObject photoObj = jsonObj.getJSONObject("Photo");
				response.setId(photoObj.getInt("Id"));
			} else {
				digestInvalidResonse(response);
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(response, "digestUploadSubmitFinishJson", e, null);
		}
		return response;
	}
	
	/**
	 * Builds an EyeFiPublishResponse on every path, so that the share Url has a field to go into,
	 * while callers see only the interface type.
	 */
	private IEyeFiApiResponse isStatusCode(String data) {
		EyeFiPublishResponse response = new EyeFiPublishResponse();
		try {
			JSONObject jsonObj = commonDigestJson(data, response);
			if (isValidResponse(response, jsonObj)) {
				response.setUrl(jsonObj.getString("Url"));
			} else {
				digestInvalidResonse(response);
			}
		} catch (JSONException e) {
			digestInvalidJsonResponse(response, "digestShareUploadJson", e, null);
		}
		return response;
	}
}
