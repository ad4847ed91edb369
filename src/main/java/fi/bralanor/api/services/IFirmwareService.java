package fi.bralanor.api.services;

import fi.bralanor.api.domain.EyeFiFirmware;
import fi.bralanor.api.responses.IEyeFiApiResponse;
import fi.bralanor.api.services.http.EyeFiHTTPInput;

/** 
 * Firmware API calls
 * 
 */
public interface IFirmwareService extends IEyeFiSubService {
	
	/**
	 * Get the firmware for the device
	 * 
	 * @param mac 
	 *            00031432D6EF
	 *            
	 * @param bootVersion
	 * 			  Boot version
	 * 
	 * @return EyeFiHTTPInput Firmware as http input stream
	 */
	public EyeFiHTTPInput getFirmware(String mac, String bootVersion);
	
	/**
	 * Get the boot version
	 * 
	 * @param mac 
	 *            00031432D6EF
	 *            
	 * @return EyeFiFirmware Firmware version object
	 */
	public EyeFiFirmware getVersions(String mac);
	
	/**
	 * Set the version of the device
	 * 
	 * @param mac
	 * 			  00031432D6EF
	 * 
	 * @param bootVersion
	 * 			  Boot version
	 * 
	 * @return EyeFiApiResponse Response object
	 */
	public IEyeFiApiResponse setVersion(String mac, String bootVersion);


}
