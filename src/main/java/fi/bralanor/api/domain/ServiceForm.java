/*
 * Links an online service to its form fields, grouped by string key, with each key holding a list
 * of input fields. Both fields stay null until set.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.EyeFiApiResponse;

import java.util.List;
import java.util.Map;

public class ServiceForm extends EyeFiApiResponse {

	private Service service;
	private Map<String, List<ServiceFormInput>> serviceDetails;

	public Map<String, List<ServiceFormInput>> getServiceDetails() {
		return serviceDetails;
	}

	public void setServiceDetails(Map<String, List<ServiceFormInput>> serviceDetails) {
		this.serviceDetails = serviceDetails;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

}
