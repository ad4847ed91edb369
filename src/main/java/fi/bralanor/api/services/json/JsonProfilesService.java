/*
 * Lists, adds, updates and attaches or detaches upload profiles through the remote JSON API. Each
 * call builds a parameter map naming the remote method and sends it with createUrl and doGet. The
 * reply then either has only its error state kept by commonDigestJson or is passed through
 * parseProfiles. parseProfiles turns each Profile array element into a Profile, delegates the
 * selectable option lists to parsePrivacy and parseCategory, and gives absent optional fields
 * fixed defaults. Failures come back as a Profile entry carrying the error rather than as
 * exceptions.
 */
package fi.bralanor.api.services.json;

import fi.bralanor.api.domain.Profile;
import fi.bralanor.api.domain.ServiceFormInput;
import fi.bralanor.api.responses.EyeFiApiResponse;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.IProfilesService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonProfilesService extends JsonService implements IProfilesService {

  /**
   * Used only for debug output when a privacy or category entry cannot be stored.
   */
  private final Logger logger = LoggerFactory.getLogger(JsonProfilesService.class);

  @Override
  public List<Profile> getProfiles() {
    // A null MAC and a media type of 0 both mean "no filter", so the full overload leaves those
    // parameters out.
    return getProfiles(null, 0);
  }

  @Override
  public List<Profile> getProfiles(final String mac) {
    return getProfiles(mac, 0);
  }

  @Override
  public List<Profile> getProfiles(final String mac, final int mediaType) {
    final Map<String, String> method = new HashMap<>();
    method.put("method", "profiles.get");
    if (mac != null)
      method.put("Mac", mac);
    if (mediaType != 0)
      method.put("MediaType", String.valueOf(mediaType));

    return parseProfiles(doGet(createUrl(method)));
  }

  @Override
  public Profile addProfile(final int serviceId, final List<ServiceFormInput> serviceFormInputs) {
    final Map<String, String> method = new HashMap<>();
    method.put("method", "profiles.add");
    method.put("ServiceID", String.valueOf(serviceId));
    // Inputs are put after method and ServiceID, so an input with either name replaces them;
    // repeated names keep the last value.
    for (final ServiceFormInput input : serviceFormInputs) {
      method.put(input.getName(), input.getValue());
    }

    // On failure get(0) returns the error entry. A valid reply without a Profile array gives an
    // empty list, however, and get(0) then throws IndexOutOfBoundsException.
    return parseProfiles(doGet(createUrl(method))).get(0);
  }

  @Override
  public Profile addProfile(final int serviceId, final String title,
      final Map<String, String> values) {
    // The caller's map is used directly, so it must be mutable; afterwards it still holds the
    // method and ServiceID entries, and any earlier values under those keys are overwritten.
    final Map<String, String> method = values;
    method.put("method", "profiles.add");
    method.put("ServiceID", String.valueOf(serviceId));

    return parseProfiles(doGet(createUrl(method))).get(0);
  }

  @Override
  public IEyeFiApiResponse addToDevice(final String mac, final int profileId) {
    // Media type 0 leaves out the MediaType parameter.
    return addToDevice(mac, profileId, 0);
  }

  @Override
  public IEyeFiApiResponse addToDevice(final String mac, final int profileId, final int mediaType) {
    final IEyeFiApiResponse response = new EyeFiApiResponse();

    final Map<String, String> method = new HashMap<>();
    method.put("method", "profiles.addToDevice");
    method.put("Mac", mac);
    method.put("ProfileID", String.valueOf(profileId));
    if (mediaType != 0)
      method.put("MediaType", String.valueOf(mediaType));

    // Only the error state is kept, and the caller checks response.hasError().
    commonDigestJson(doGet(createUrl(method)), response, false);
    return response;
  }

  @Override
  public List<Profile> updateProfile(final int profileId, final Map<String, String> settings) {
    final Map<String, String> method = new HashMap<>();
    method.put("method", "profiles.update");
    method.put("ProfileID", String.valueOf(profileId));
    // Settings are copied after ProfileID, so a setting named ProfileID or method overrides the
    // values set above.
    for (final Map.Entry<String, String> entry : settings.entrySet()) {
      method.put(entry.getKey(), entry.getValue());
    }

    return parseProfiles(doGet(createUrl(method)));
  }

  @Override
  public IEyeFiApiResponse removeFromDevice(final String mac, final int profileId,
      final int mediaType) {
    final IEyeFiApiResponse response = new EyeFiApiResponse();

    final Map<String, String> method = new HashMap<>();
    method.put("method", "profiles.removeFromDevice");
    method.put("Mac", mac);
    method.put("ProfileID", String.valueOf(profileId));
    if (mediaType != 0)
      method.put("MediaType", String.valueOf(mediaType));

    commonDigestJson(doGet(createUrl(method)), response, false);
    return response;
  }

  /**
   * Fills privacy from the optional Privacy array of label/value/selected objects and returns
   * whether that array was present. The label of an entry with selected equal to 1 becomes the
   * current privacy; when several are selected, the last one wins. Each label maps to its value,
   * parsed as an int, in the share-privacy map, and a later duplicate label overwrites an earlier
   * one.
   */
  private boolean parsePrivacy(final Profile profile, final JSONObject serviceDetails)
      throws JSONException {
    boolean hasPrivacy;
    if (serviceDetails.has("Privacy")) {
      hasPrivacy = true;

      final JSONArray sharePrivacy = serviceDetails.getJSONArray("Privacy");
      final Map<String, Integer> privacy = new HashMap<>();

      for (int j = 0, l = sharePrivacy.length(); j < l; j++) {
        final JSONObject eachSharePrivacy = sharePrivacy.getJSONObject(j);
        final String privacyLabel = eachSharePrivacy.getString("label");
        final String privacyValue = eachSharePrivacy.getString("value");
        if (eachSharePrivacy.getInt("selected") == 1) {
          profile.setPrivacy(eachSharePrivacy.getString("label"));
        }

        try {
          // A value that is not an integer, e.g. "public", is only logged, so that label is left
          // out of the map while the other entries still load.
          privacy.put(privacyLabel, Integer.parseInt(privacyValue));
        } catch (final Exception e) {
          if (logger.isDebugEnabled()) {
            logger.debug("parsePrivacy Exception", e);
          }
        }
      }
      profile.setSharePrivacy(privacy);
    } else {
      hasPrivacy = false;
      // With no Privacy array, the privacy becomes a single space and the share-privacy map is not
      // set.
      profile.setPrivacy(" ");
    }
    return hasPrivacy;
  }

  /**
   * Has the same shape as parsePrivacy but works on the Category array, and keeps values as
   * strings, so no entry is dropped for its value. With no Category array the category is a single
   * space.
   */
  private boolean parseCategory(final Profile profile, final JSONObject serviceDetails)
      throws JSONException {
    boolean hasCategory;
    if (serviceDetails.has("Category")) {
      hasCategory = true;
      JSONObject eachCategory;
      final JSONArray category = serviceDetails.getJSONArray("Category");
      final Map<String, String> profileCategory = new HashMap<>();
      for (int i = 0, length = category.length(); i < length; i++) {
        eachCategory = category.getJSONObject(i);
        final String categoryLabel = eachCategory.getString("label");
        final String categoryValue = eachCategory.getString("value");
        if (eachCategory.getInt("selected") == 1) {
          profile.setCategory(eachCategory.getString("label"));
        }
        try {
          profileCategory.put(categoryLabel, categoryValue);
        } catch (final Exception e) {
          if (logger.isDebugEnabled()) {
            logger.debug("parseCategory Exception", e);
          }
        }
      }
      profile.setShareCategory(profileCategory);
    } else {
      hasCategory = false;
      profile.setCategory(" ");
    }
    return hasCategory;
  }

  /**
   * Reads the Response object's Profile array into Profile objects, using a placeholder Profile to
   * carry any API or JSON error.
   */
  private List<Profile> parseProfiles(final String response) {
    final List<Profile> profiles = new ArrayList<>();
    final IEyeFiApiResponse apiResponse = new Profile();

    try {
      final JSONObject jsonObject = commonDigestJson(response, apiResponse);
      if (isValidResponse(apiResponse, jsonObject)) {
        // A valid reply without a Profile key yields an empty list rather than an error entry.
        if (jsonObject.has("Profile")) {
          final JSONArray jsonProfiles = jsonObject.getJSONArray("Profile");

          for (int i = 0; i < jsonProfiles.length(); i++) {

            final JSONObject jsonProfile = jsonProfiles.getJSONObject(i);
            final JSONObject jsonService = jsonProfile.getJSONObject("Service");

            final Profile profile = new Profile();

            profile.setId(jsonProfile.getInt("Id"));
            profile.setTitle(jsonProfile.getString("Title"));
            profile.setUserName(jsonProfile.getString("Username"));
            // -1 stays as the marker when the reply carries no Resize value.
            profile.setResize(-1);
            if (jsonProfile.has("Resize"))
              profile.setResize(jsonProfile.getInt("Resize"));
            profile.setProfileImageSource(jsonService.getString("LogoUrl"));
            profile.setSupportedMediaType(jsonService.getInt("SupportedMediaType"));

            final JSONObject serviceDetails = jsonProfile.getJSONObject("ServiceDetails");

            parsePrivacy(profile, serviceDetails);

            profile.setShareSetName(null);
            // The label is set only when AlbumName exists; otherwise the name stays null and the
            // label is not touched.
            if (serviceDetails.has("AlbumName")) {
              final JSONObject shareSetName = serviceDetails.getJSONObject("AlbumName");
              profile.setShareSetLabel(shareSetName.getString("label"));
              profile.setShareSetName(shareSetName.getString("value"));
            } else
              profile.setShareSetName(null);

            // Absent optional flags default to 0 and absent optional texts to null.
            profile.setAddTags(0);
            if (serviceDetails.has("AddTags")) {
              final JSONObject addTags = serviceDetails.getJSONObject("AddTags");
              profile.setAddTags(addTags.getInt("value"));
            }

            profile.setShareTags(null);
            if (serviceDetails.has("Tags")) {
              final JSONObject shareTags = serviceDetails.getJSONObject("Tags");
              profile.setShareTags(shareTags.getString("value"));
            }

            profile.setAddDescription(0);
            if (serviceDetails.has("AddDescription")) {
              final JSONObject addDescription = serviceDetails.getJSONObject("AddDescription");
              profile.setAddDescription(addDescription.getInt("value"));
            }

            profile.setShareDesc(null);
            if (serviceDetails.has("Description")) {
              final JSONObject shareDesc = serviceDetails.getJSONObject("Description");
              profile.setShareDesc(shareDesc.getString("value"));
            }

            parseCategory(profile, serviceDetails);

            profiles.add(profile);
          }
        }
      } else {
        digestInvalidResonse(apiResponse);
        profiles.add((Profile) apiResponse);
      }
    } catch (final JSONException e) {
      // A missing required field, such as Id, Title, Username, Service or ServiceDetails, stops
      // parsing. Profiles already read stay in the list, with the error entry appended after them.
      digestInvalidJsonResponse(apiResponse, "digestGetProfilesJson", e, null);
      profiles.add((Profile) apiResponse);
    }
    return profiles;
  }
}
