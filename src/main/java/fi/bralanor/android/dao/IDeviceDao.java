/*
 * Device storage keyed by a MAC address string: insert or update, with an optional int flag about
 * local settings, delete, look up one or all as a map, and report status.
 */
package fi.bralanor.android.dao;

import fi.bralanor.api.domain.Device;

import java.util.Map;

public interface IDeviceDao extends IDao{

	boolean insertOrUpdate(Device device, int preserveLocalSettings);

	boolean insertOrUpdate(Device device);
	
	boolean deleteDevice(String mac);

	Map<String, Device> getDevices();

	boolean reportStatus(String mac);

	Device getDevice(String mac);

}
