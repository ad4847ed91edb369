package fi.bralanor.api.responses;

import fi.bralanor.api.EyeFiApiError;

/**
 * What every API response offers: the error the API returned, if any.
 */
public interface IEyeFiApiResponse {

	public EyeFiApiError getError();

	public void setError(EyeFiApiError error);

	public boolean hasError();
}
