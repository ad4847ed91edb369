/*
 * Describes an upload's server-side result, adding a URL, an online source and service details to
 * the common upload type. The error id and error message are not stored here: they map onto the
 * inherited status code and status message. A separate API error object sits beside them.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.EyeFiApiError;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.commons.EyeFiUpload;

public class EyeFiServerUpload extends EyeFiUpload implements IEyeFiApiResponse {

	private String url;
	private int onlineSource;
	private String serviceName;
	private String serviceUrl;
	private EyeFiApiError error = null;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url=url;
	}

	/**
	 * Reads the inherited status code, so setErrorId and setStatusCode change the same value.
	 */
	public int getErrorId() {
		return getStatusCode();
	}

	public void setErrorId(int errorId) {
		this.setStatusCode(errorId);
	}

	public String getErrorMessage() {
		return getStatusMessage();
	}

	public void setErrorMessage(String errorMessage) {
		this.setStatusMessage(errorMessage);
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	@Override
	public EyeFiApiError getError() {
		return error;
	}

	@Override
	public void setError(EyeFiApiError error) {
		this.error = error;
	}

	/**
	 * Looks only at the error object, so a nonzero error id alone does not make this true.
	 */
	@Override
	public boolean hasError() {
		return this.error == null ? false : true;
	}

	public int getOnlineSource() {
		return onlineSource;
	}

	public void setOnlineSource(int onlineSource) {
		this.onlineSource = onlineSource;
	}
}
