/*
 * Plain holder pairing a card MAC with a firmware file path and version string; each field starts
 * null and changes only through its setter.
 */
package fi.bralanor.android.domain;

/**
 * 
 * Holds information about firmware
 * 
 */
public class Firmware {

	private String mac;
	private String filepath;
	private String version;
	
	public String getMac() {
		return mac;
	}
	
	public void setMac(final String mac) {
		this.mac = mac;
	}
	
	public String getFilepath() {
		return filepath;
	}
	
	public void setFilepath(final String filepath) {
		this.filepath = filepath;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(final String version) {
		this.version = version;
	}
	
}
