package fi.bralanor.api.services.json;

import fi.bralanor.api.EyeFiApiError;
import fi.bralanor.api.responses.EyeFiApiResponse;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.http.HttpService;
import fi.bralanor.api.util.EyeFiApiConstants;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for the JSON services. It turns raw reply text into an error on the response object and,
 * when asked, into the "Response" object.
 */
public class JsonService extends HttpService {
  private final Logger logger = LoggerFactory.getLogger(JsonService.class);

  @Override
  /**
   * Inspects the responding json string and determines whether it reports that the user's
   * authentication token is invalid.
   */
  protected boolean isInvalidAuthToken(final String result) {
    final EyeFiApiError error = getErrorFromResult(result);
    // Error code 6 means the authentication key is not valid.
    return null != error && error.getErrorCode() == 6;
  }

  @Override
  /**
   * @return "{Error: {Code: 6, Message: 'Authentication key is not valid.'}}"
   */
  protected String generateAuthFailureResponse() {
    return "{Error: {Code: 6, Message: 'Authentication key is not valid.'}}";
  }

  @Override
  /**
   * This method when given an error code will return a pertinent response
   * @param errorCode - a given error code
   * @return the matching error string
   */
  protected String generateAuthFailureResponse(final int errorCode) {
    // 404 and 500 both yield code 500 "No connection". Any code not listed, including 6, yields
    // the authentication failure.
    switch (errorCode) {
      case (EyeFiApiConstants.CARD_NOT_FOUND):
        return "{Error: {Code: 3, Message: 'Card not found.'}}";
      case (EyeFiApiConstants.INVALID_DOWNSYNCKEY):
        return "{Error: {Code: 32, Message: 'Invalid downsync key.'}}";
      case (EyeFiApiConstants.API_KEY_DISABLED):
        return "{Error: {Code: 258, Message: 'API key disabled.'}}";
      case (EyeFiApiConstants.EYEFI_API_DOWN):
      case (EyeFiApiConstants.EYEFI_API_NO_CONNECTION):
        return "{Error: {Code: 500, Message: 'No connection.'}}";
      case (6):
      default:
        return "{Error: {Code: 6, Message: 'Authentication key is not valid.'}}";
    }
  }

  @Override
  /** 
   * Checks the provided result string to see if the returned error parameters indicate that the device key is incorrect
   */
  protected boolean isInvalidAuthKeyResponse(final String result) {
    final EyeFiApiError error = getErrorFromResult(result);
    // Code 9 means an invalid key for any credential, while code 32 counts only for a device-based
    // one. With no service or no credential the answer is false.
    return null != error
        && null != getEyeFiService()
        && null != getEyeFiService().getCurrentCredential()
        && ((getEyeFiService().getCurrentCredential().isDeviceBasedCredential() && error
            .getErrorCode() == 32) || error.getErrorCode() == 9);
  }

  /**
   * {@link #commonDigestJson(String, IEyeFiApiResponse, boolean)}
   */
  protected JSONObject commonDigestJson(final String result, final IEyeFiApiResponse response) {
    return commonDigestJson(result, response, true);
  }

  /**
   * This deals with fundamental errors that are specifically noted as rendering the results invalid, including invalid
   * json response objects, or bad response status codes
   * @return the "Response" object of the result when requested and present, otherwise an empty json object
   */
  protected JSONObject commonDigestJson(final String result, final IEyeFiApiResponse response,
      final boolean returnResponse) {
    JSONObject json = new JSONObject();

    // Results of up to three characters are treated as a status code
    if (result.length() <= 3) {
      // An empty result counts as 500. The result must not be null.
      int exceptionCode = 500;
      if (result.length() != 0) {
        try {
          exceptionCode = Integer.parseInt(result);
        } catch (final NumberFormatException e) {
          exceptionCode = 0;
        }
      }

      switch (exceptionCode) {
        case 404:
        case 500:
        case 501:
        case 502:
        case 503:
        case 504:
        case 403:
        case 405:
        case 406:
        case 407:
        case 408:
          response.setError(new EyeFiApiError(exceptionCode,
              "Cannot contact the Eye-Fi Server."));
          break;
        // Short bodies outside the list, such as "200", become 500. Every short body gets an
        // error, so it never reaches the JSON parse below.
        default:
          response.setError(new EyeFiApiError(500, "Unknown response from API server"));
          break;
      }
    }

    if (!response.hasError()) {
      try {
        final JSONObject parsed = new JSONObject(result);
        response.setError(checkForError(parsed));

        if (!response.hasError() && returnResponse) {
          // optJSONObject returns null when Response is absent or not an object. String.valueOf
          // turns that into "null", which leaves the empty object in place.
          if (!String.valueOf(parsed.optJSONObject("Response")).equals("null"))
            json = parsed.getJSONObject("Response");
        }

      } catch (final JSONException e) {
        digestInvalidJsonResponse(response, "commonDigestJson", e, null);
      }
    }
    return json;
  }

  /**
   * Only the error state decides; json is not inspected.
   */
  protected boolean isValidResponse(final IEyeFiApiResponse response, final JSONObject json) {
    return !response.hasError();
  }

  /**
   * This method takes a given json object and checks it for errors returning a pertinent error if any are found. 
   * @param json - a given json object
   * @return an EyeFiApiError describing the error included with the response, or null if there is none.
   */
  private EyeFiApiError checkForError(final JSONObject json) {
    EyeFiApiError error = null;

    // True when the object has at least one key. An empty object {} becomes a 500 error.
    final boolean length = json.keys().hasNext();
    if (!length || json.has("Error")) {
      if (!length) {
        error = new EyeFiApiError(500); // No response or bad response from the api server
      } else {
        try {
          final JSONObject errorObj = json.getJSONObject("Error");
          error =
              new EyeFiApiError(Integer.parseInt(errorObj.getString("Code")), errorObj
                  .getString("Message"));
        } catch (final JSONException e) {
          final IEyeFiApiResponse response = new EyeFiApiResponse();
          // An Error that is not an object, or one missing Code or Message, ends as error 10002.
          digestInvalidJsonResponse(response, "checkForError", e, null);
          error = response.getError();
        }
      }
    }
    return error;
  }

  /**
   * This method tests an inputed string for an error, if one is in the appropriate location it returns that error otherwise it returns null or a cannot parse response error.
   * @return the error found, or null
   */
  private EyeFiApiError getErrorFromResult(final String result) {
    EyeFiApiError error = null;

    if (result != null) {
      // Exactly three characters are taken as a bare status code and give null here.
      // commonDigestJson, by contrast, turns them into an error.
      if (result.length() != 3) {
        try {
          final JSONObject json = new JSONObject(result);
          error = checkForError(json);
        } catch (final JSONException e) {
          final IEyeFiApiResponse response = new EyeFiApiResponse();
          digestInvalidJsonResponse(response, "getErrorFromResult", e, null);
          error = response.getError();
        }
      }
    }
    return error;
  }

  /**
   * This method is used when parsing a json response fails.
   * @param response - IEyeFiApiResponse that will add error information to it.
   * @param methodName - the method calling the json response
   * @param e - the parse exception
   * @param message - optional string
   */
  protected void digestInvalidJsonResponse(final IEyeFiApiResponse response,
      final String methodName, final JSONException e, final String message) {
    if (logger.isWarnEnabled()) {
      logger.warn(methodName, e);
    }
    final EyeFiApiError error = new EyeFiApiError(EyeFiApiConstants.EYEFI_API_JSON_ERROR);
    error.setErrorMessage(message == null ? "Invalid Json Response" : message);
    response.setError(error);
  }

}
