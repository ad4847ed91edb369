package fi.bralanor.api.services;

import fi.bralanor.api.responses.IEyeFiApiResponse;

/** 
 * Echo service
 * 
 */
public interface IEchoService extends IEyeFiSubService {
		
	/**
	 * Check api status
	 * 
	 * @return EyeFiApiResponse
	 */
	public IEyeFiApiResponse echo();

}
