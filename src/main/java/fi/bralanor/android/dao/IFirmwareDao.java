/*
 * Firmware records keyed by a String fwid: fetch one, fetch all as a map, insert or update, and
 * delete.
 */
package fi.bralanor.android.dao;

import fi.bralanor.android.domain.Firmware;

import java.util.Map;

public interface IFirmwareDao  extends IDao {

	Firmware getFirmware(String fwid);
	
	Map<String, Firmware> getFirmwares();

	boolean insertOrUpdate(Firmware firmware);

	boolean deleteFirmwareEntry(String fwid);

}
