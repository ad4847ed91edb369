/*
 * Maps photo search, summary, delete, download and downsync-marking calls onto remote API
 * requests, and turns the JSON replies into domain objects. Each public method fills a parameter
 * map whose "method" entry names the remote call. It builds the URL with createUrl, sends it with
 * doGet or doGetFile, and digests the reply through the shared commonDigestJson error handling.
 * The photoSearch and photoSearchSummary overloads only choose which filters to set before
 * delegating to searchPhotos or searchPhotoSummaries, which feed parsePhotos or parseSummaries.
 * API and JSON failures are reported inside the result: the parse methods append an entry carrying
 * the error instead of throwing.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.domain.EyeFiServerUpload;
import fi.bralanor.api.domain.EyeFiSummary;
import fi.bralanor.api.responses.EyeFiApiResponse;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.IPhotoService;
import fi.bralanor.api.services.http.EyeFiHTTPInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPhotoService extends JsonService implements IPhotoService {
  @Override
  public List<EyeFiServerUpload> photoSearch() {
    return searchPhotos(null, null, null, null, null, null);
  }

  @Override
  public List<EyeFiServerUpload> photoSearch(final String[] ids) {
    return searchPhotos(ids, null, null, null, null, null);
  }

  @Override
  public List<EyeFiServerUpload> photoSearch(final int minUploadTime, final Integer sortBy) {
    // The bound goes in as text, so a minUploadTime of 0 is still sent as "0"; the summary
    // searches treat 0 as unset instead.
    return searchPhotos(null, null, String.valueOf(minUploadTime), null, null, sortBy);
  }

  @Override
  public List<EyeFiServerUpload> photoSearch(final int minUploadTime, final int maxUploadTime,
      final Integer sortBy) {
    return searchPhotos(null, null, String.valueOf(minUploadTime), String.valueOf(maxUploadTime),
        null, sortBy);
  }

  @Override
  public List<EyeFiServerUpload> photoSearch(final String mac, final int minUploadTime,
      final int maxUploadTime, final Integer sortBy) {
    return searchPhotos(null, mac, String.valueOf(minUploadTime), String.valueOf(maxUploadTime),
        null, sortBy);
  }

  @Override
  public List<EyeFiServerUpload> photoSearch(final String signature) {
    return searchPhotos(null, null, null, null, signature, null);
  }

  @Override
  public List<EyeFiSummary> photoSearchSummary() {
    // Zero bounds mean "not set" to searchPhotoSummaries, so this request carries no time filter
    // and only the default View of 1.
    return searchPhotoSummaries(null, 0, 0, null, null, null);
  }

  @Override
  public List<EyeFiSummary> photoSearchSummary(final Integer groupDuration, final Integer sortBy) {
    return searchPhotoSummaries(null, 0, 0, groupDuration, sortBy, null);
  }

  @Override
  public List<EyeFiSummary> photoSearchSummary(final String mac, final Integer groupDuration,
      final Integer sortBy) {
    return searchPhotoSummaries(mac, 0, 0, groupDuration, sortBy, null);
  }

  @Override
  public List<EyeFiSummary> photoSearchSummary(final String mac, final int minUploadTime,
      final Integer groupDuration, final Integer sortBy) {
    return searchPhotoSummaries(mac, minUploadTime, 0, groupDuration, sortBy, null);
  }

  @Override
  public List<EyeFiSummary> photoSearchSummary(final String mac, final int minUploadTime,
      final int maxUploadTime, final Integer groupDuration, final Integer sortBy,
      final Integer view) {
    return searchPhotoSummaries(mac, minUploadTime, maxUploadTime, groupDuration, sortBy, view);
  }

  @Override
  public List<EyeFiSummary> photoSearchSummary(final String mac, final int minUploadTime,
      final int maxUploadTime, final Integer groupDuration, final Integer sortBy) {
    return searchPhotoSummaries(mac, minUploadTime, maxUploadTime, groupDuration, sortBy, null);
  }

  @Override
  public List<EyeFiSummary> photoSearchSummary(final int minUploadTime, final int maxUploadTime,
      final Integer groupDuration, final Integer sortBy) {
    return searchPhotoSummaries(null, minUploadTime, maxUploadTime, groupDuration, sortBy, null);
  }

  @Override
  public IEyeFiApiResponse deletePhoto(final long id) {
    final Map<String, String> method = new HashMap<>();
    final IEyeFiApiResponse response = new EyeFiApiResponse();

    method.put("method", "photos.delete");
    method.put("Id", String.valueOf(id));

    // With returnResponse false only the error state is kept, and callers read the outcome from
    // response.hasError().
    commonDigestJson(doGet(createUrl(method)), response, false);
    return response;
  }

  @Override
  public EyeFiHTTPInput download(final String id, final long maximumPreWork) {
    final Map<String, String> method = new HashMap<>();

    method.put("method", "photos.download");
    method.put("Id", id);

    // maximumPreWork is passed unchanged to doGetFile, whose result is returned as is.
    return doGetFile(createUrl(method), maximumPreWork);
  }

  @Override
  public boolean markDownsynced(final String mac, final String id) {
    final Map<String, String> method = new HashMap<>();

    method.put("method", "photos.markDownsynced");
    method.put("Mac", mac);
    method.put("Id", id);

    final String response = doGet(createUrl(method));
    final EyeFiServerUpload upload = new EyeFiServerUpload();
    final JSONObject result = commonDigestJson(response, upload, false);
    // With returnResponse false, commonDigestJson hands back its fresh empty object, so success
    // here comes down to no error having been recorded.
    return !upload.hasError() && result.length() == 0;
  }

  private List<EyeFiServerUpload> searchPhotos(final String[] ids, final String mac,
      final String minUploadTime, final String maxUploadTime, final String signature,
      final Integer sortBy) {
    final Map<String, String> method = new HashMap<>();
    method.put("method", "photos.search");

    if (ids != null) {
      // Arrays.toString sends the ids as one bracketed list, e.g. {"12","34"} becomes "[12, 34]".
      // In this branch every other filter, including View, is left out.
      method.put("Id", Arrays.toString(ids));
    } else {
      if (mac != null) {
        method.put("Mac", mac);
      }

      if (minUploadTime != null) {
        method.put("MinUploadTime", minUploadTime);
      }

      if (maxUploadTime != null) {
        method.put("MaxUploadTime", maxUploadTime);
      }

      if (signature != null) {
        method.put("Signature", signature);
      }

      if (sortBy != null) {
        method.put("SortBy", String.valueOf(sortBy));
      }

      // Filtered searches always ask for View 1.
      method.put("View", String.valueOf(1));
    }

    return parsePhotos(doGet(createUrl(method)));
  }

  /**
   * The int bounds use 0 as "unset", so a real time of 0 cannot be sent; the boxed parameters use
   * null instead.
   */
  private List<EyeFiSummary> searchPhotoSummaries(final String mac, final int minUploadTime,
      final int maxUploadTime, final Integer groupDuration, final Integer sortBy,
      final Integer view) {
    final Map<String, String> method = new HashMap<>();
    method.put("method", "photos.search.summary");

    if (mac != null) {
      method.put("Mac", mac);
    }

    if (minUploadTime != 0) {
      method.put("MinUploadTime", String.valueOf(minUploadTime));
    }

    if (maxUploadTime != 0) {
      method.put("MaxUploadTime", String.valueOf(maxUploadTime));
    }

    if (groupDuration != null) {
      method.put("GroupDuration", String.valueOf(groupDuration));
    }

    if (sortBy != null) {
      method.put("SortBy", String.valueOf(sortBy));
    }

    if (view != null) {
      method.put("View", String.valueOf(view));
    } else {
      // A null view falls back to 1, the same value searchPhotos uses.
      method.put("View", String.valueOf(1));
    }

    return parseSummaries(doGet(createUrl(method)));
  }

  /**
   * Builds one EyeFiServerUpload per element of the Photo array. The placeholder response collects
   * any API or parse error and is then added to the list itself, so callers must check hasError on
   * the entries rather than expect an empty list.
   */
  private List<EyeFiServerUpload> parsePhotos(final String result) {
    final List<EyeFiServerUpload> uploads = new ArrayList<>();
    final IEyeFiApiResponse response = new EyeFiServerUpload();

    try {
      // This form returns the Response object, or an empty object when it is absent. In that case
      // getJSONArray("Photo") throws and the catch below records the error.
      final JSONObject json = commonDigestJson(result, response);
      if (isValidResponse(response, json)) {
        final JSONArray jsonPhotos = json.getJSONArray("Photo");

        for (int i = 0; i < jsonPhotos.length(); i++) {

          final JSONObject jsonPhoto = jsonPhotos.getJSONObject(i);
          final EyeFiServerUpload upload = new EyeFiServerUpload();

          // Id arrives as a string and is parsed to long; a non-numeric value raises
          // NumberFormatException, which the JSONException handler does not catch.
          upload.setId(Long.parseLong(jsonPhoto.getString("Id")));
          upload.setSignature(jsonPhoto.getString("Signature"));
          upload.setMac(jsonPhoto.getString("Mac"));
          upload.setUrl(jsonPhoto.getString("Url"));

          final JSONObject thumbnails = jsonPhoto.getJSONObject("Thumbnails");
          upload.setThumbnails(parseThumbnails(thumbnails));

          final JSONObject meta = jsonPhoto.getJSONObject("Meta");
          upload.setFileName(meta.getString("FileName"));
          upload.setFileSize(meta.getInt("FileSize"));
          upload.setMediaType(meta.getInt("MediaType"));
          upload.setTakenTime(meta.getLong("TakenTime"));
          upload.setOrientation(meta.getInt("Orientation"));

          final JSONObject status = jsonPhoto.getJSONObject("Status");
          upload.setStartTime(status.getLong("StartTime"));
          upload.setPercent(status.getInt("Percent"));
          // Any non-zero InProgress value counts as true.
          upload.setInProgress(status.getInt("InProgress") != 0);
          upload.setErrorId(status.getInt("ErrorId"));
          upload.setErrorMessage(status.getString("ErrorMsg"));
          upload.setSyncStatus(status.getInt("SyncStatus"));
          upload.setQueuedDestinations(status.getInt("QueuedDestinations"));
          upload.setServiceName(status.getString("ServiceName"));
          upload.setServiceUrl(status.getString("ServiceUrl"));

          final JSONObject geo = jsonPhoto.getJSONObject("Geo");
          upload.setLatitude(geo.getString("Latitude"));
          upload.setLongitude(geo.getString("Longitude"));
          upload.setCity(geo.getString("City"));
          upload.setState(geo.getString("State"));
          upload.setCountry(geo.getString("Country"));

          uploads.add(upload);

        }
      } else {
        digestInvalidResonse(response);
        // The cast holds because response was created as an EyeFiServerUpload.
        uploads.add((EyeFiServerUpload) response);
      }
    } catch (final JSONException e) {
      // A missing or mistyped field stops the loop. Uploads already parsed stay in the list and
      // the error entry follows them: a failure on the third photo yields two uploads and then the
      // error.
      digestInvalidJsonResponse(response, "digestPhotoSearchResponse", e, null);
      uploads.add((EyeFiServerUpload) response);
    }
    return uploads;
  }

  /**
   * Follows the same pattern as parsePhotos, but over the Summary array, with an EyeFiSummary
   * placeholder carrying any error.
   */
  private List<EyeFiSummary> parseSummaries(final String result) {
    final List<EyeFiSummary> summaries = new ArrayList<>();
    final IEyeFiApiResponse response = new EyeFiSummary();

    try {
      final JSONObject json = commonDigestJson(result, response);
      if (isValidResponse(response, json)) {
        final JSONArray jsonSummary = json.getJSONArray("Summary");

        for (int i = 0; i < jsonSummary.length(); i++) {
          final JSONObject jsonObject = jsonSummary.getJSONObject(i);

          final EyeFiSummary summary = new EyeFiSummary();

          summary.setPhotos(jsonObject.getInt("Photos"));
          summary.setVideos(jsonObject.getInt("Videos"));
          summary.setMinTime(jsonObject.getInt("MinTime"));
          summary.setMaxTime(jsonObject.getInt("MaxTime"));
          summary.setGeo(jsonObject.getInt("Geo"));
          summary.setErrors(jsonObject.getInt("Errors"));

          final JSONObject thumbnails = jsonObject.getJSONObject("Thumbnails");
          summary.setThumbnails(parseThumbnails(thumbnails));

          summaries.add(summary);

        }
      } else {
        digestInvalidResonse(response);
        summaries.add((EyeFiSummary) response);
      }
    } catch (final JSONException e) {
      // As in parsePhotos, summaries read before the failure are kept and the error entry is
      // appended last.
      digestInvalidJsonResponse(response, "digestPhotoSearchSummaryResponse", e, null);
      summaries.add((EyeFiSummary) response);
    }
    return summaries;
  }

  /**
   * The four base sizes are required, and a missing one throws JSONException, which the calling
   * parse method turns into an error entry. xlarge and xlarge2 are added only when present, so
   * looking them up may return null.
   */
  private static Map<String, String> parseThumbnails(final JSONObject thumbnails)
      throws JSONException {
    final Map<String, String> map = new HashMap<String, String>();
    map.put("tiny", thumbnails.getString("tiny"));
    map.put("small", thumbnails.getString("small"));
    map.put("medium", thumbnails.getString("medium"));
    map.put("large", thumbnails.getString("large"));
    if (thumbnails.has("xlarge"))
      map.put("xlarge", thumbnails.getString("xlarge"));
    if (thumbnails.has("xlarge2"))
      map.put("xlarge2", thumbnails.getString("xlarge2"));
    return map;
  }
}
