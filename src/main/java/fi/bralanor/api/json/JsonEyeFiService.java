/*
 * Wires ten API sub-services into one JSON client. Each sub-service first gets a back-reference to
 * this client, and then the client registers it through the inherited setters. A sub-service built
 * on AbstractService reads the API key, secret, credentials and locale through that back-reference
 * when it builds each request.
 */
package fi.bralanor.api.json;

import fi.bralanor.api.EyeFiService;
import fi.bralanor.api.IEyeFiService;
import fi.bralanor.api.services.IAuthService;
import fi.bralanor.api.services.IDeviceService;
import fi.bralanor.api.services.IEchoService;
import fi.bralanor.api.services.IGeoService;
import fi.bralanor.api.services.IPhotoService;
import fi.bralanor.api.services.IProfilesService;
import fi.bralanor.api.services.IServicesService;
import fi.bralanor.api.services.ISubscriberService;
import fi.bralanor.api.services.IUploadService;
import fi.bralanor.api.services.IUserService;

/**
 * JSON REST API client for Eye-Fi EyeFi
 * 
 */

public class JsonEyeFiService extends EyeFiService implements IEyeFiService  {
	
	/** 
	 * The constructor of the client 
	 */
	public JsonEyeFiService(IAuthService authService, 
			IDeviceService deviceService,
			IProfilesService profilesService,
			IUploadService uploadService,
			IPhotoService photoService,
			IServicesService serviceService, 
			IGeoService geoService,
			IEchoService echoService,
			IUserService userService,
			ISubscriberService subscriberService
	) {
		// If any argument is null, this block throws NullPointerException, so none of the setters
		// below runs.
		authService.setEyeFiService(this);
		deviceService.setEyeFiService(this);
		profilesService.setEyeFiService(this);
		uploadService.setEyeFiService(this);
		photoService.setEyeFiService(this);
		serviceService.setEyeFiService(this);
		geoService.setEyeFiService(this);
		echoService.setEyeFiService(this);
		userService.setEyeFiService(this);
		subscriberService.setEyeFiService(this);
		
		// Registers the same instances that now point back at this client, so the link runs both
		// ways.
		setAuthService(authService);
		setDeviceService(deviceService);
		setProfilesService(profilesService);
		setUploadService(uploadService);
		setPhotoService(photoService);
		setServicesService(serviceService);
		setGeoService(geoService);
		setEchoService(echoService);
		setUserService(userService);
		setSubscriberService(subscriberService);
	}
	
}
