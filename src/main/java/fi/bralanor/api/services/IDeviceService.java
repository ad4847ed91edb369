package fi.bralanor.api.services;

import fi.bralanor.api.domain.Device;
import fi.bralanor.api.domain.DeviceSettings;
import fi.bralanor.api.domain.EyeFiServerUpload;
import fi.bralanor.api.responses.IEyeFiApiResponse;

import java.util.List;
import java.util.Map;

/** 
 * Device related API commands
 * 
 */
public interface IDeviceService extends IEyeFiSubService {
	
	/**
	 * Add a device (without name)
	 * 
	 * @param mac The MAC address of the device
	 */
	public Device addDevice(String mac);

	/**
	 * Add a device (with display name)
	 * 
	 * @param mac The MAC address
	 * @param name Display name
	 */
	public Device addDevice(String mac, String name);
	
	/**
	 * Add a device (with display name and photo order)
	 * 
	 * @param mac The MAC address
	 * @param name Display name
	 * @param photoOrder Suggested photo order
	 */
	public Device addDevice(String mac, String name, String photoOrder);
	
	/**
	 * Add a device
	 * 
	 * @param mac The MAC address
	 * @param name Name value
	 * @param photoOrder Suggested photo order
	 */
	public Device addDevice(String mac, int name, String photoOrder);
	
	/**
	 * Add a device
	 * 
	 * @param mac The MAC address
	 * @param name Name value
	 * @param photoOrder Suggested photo order
	 * @param secret Device secret
	 */
	public Device addDevice(String mac, int name, String photoOrder, String secret);
	
	/**
	 * Remove an Eye-Fi device 
	 */
	public IEyeFiApiResponse deleteDevice(String mac);

	/**
	 * Get a device 
	 */
	public Device getDevice(String mac);
	
	/**
	 * Get device settings 
	 */
	public DeviceSettings getSettings(String mac);

	/**
	 * Get devices 
	 */
	public Map<String, Device> getDevices();
	
	/**
	 * Set desktop 
	 */
	public Device setDesktop(String mac, String photoId);
	
	/**
	 * Set desktop 
	 */
	public Device setDesktop(String mac, String photoId, int deviceWidth);
	
	/**
	 * Remove desktop 
	 */
	public IEyeFiApiResponse removeDesktop(String mac);
	
    /**
	 * Get a list of files that need to be downsynced
	 * 
	 * @param macs
	 *            User devices
	 * @return List<EyeFiServerUpload>
	 */
	public List<EyeFiServerUpload> getDownsyncFiles(String macs);
	
	/**
	 * Updates various device settings
	 * 
	 * @param mac
	 *            00031432D6EF
	 * @param options
	 *            Values to update
	 *            
	 * @return Device response object
	 */
	public Device updateDevice(String mac, Map<String, String> options);
	


}
