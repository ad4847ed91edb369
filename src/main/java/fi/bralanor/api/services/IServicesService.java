package fi.bralanor.api.services;

import fi.bralanor.api.domain.Service;
import fi.bralanor.api.domain.ServiceForm;

import java.util.List;

/** 
 * Various user device service related  functions
 * 
 */
public interface IServicesService extends IEyeFiSubService {
	
	/**
	 * Get a list of services
	 * 
	 * @return List<Service>
	 */
	public List<Service> getServices();
	
	/**
	 * Get a list of services, filtered by a user device. <br>
	 * 
	 * @param deviceMac
	 *            Device mac for the request
	 * 
	 * @return List<Service>
	 */
	public List<Service> getServices(String deviceMac);
	
	/**
	 * Get a list of services
	 * 
	 * @param deviceMac
	 *            Device mac for the request
	 * @param serviceQuery
	 * 			  Service query
	 * 
	 * @return List<Service>
	 */
	public List<Service> getServices(String deviceMac, int serviceQuery);
	
	/**
	 * Get services
	 * 
	 * @param deviceMac Device MAC
	 * @param serviceId Service ID 
	 * @param showSets Display service sets
	 * 
	 * @return List<Service>
	 */
	public List<Service> getServices(String deviceMac, int serviceId, int showSets);
	
	/**
	 * Get Service form
	 * 
	 * @param serviceId
	 * 
	 * @return ServiceForm
	 */
	public ServiceForm getServiceForm(int serviceId);

}
