package fi.bralanor.api.domain;

import java.io.Serializable;

/**
 *	Feature set
 */
public class Feature implements Serializable {

	/** Serialization ID */
	private static final long serialVersionUID = 1L;

	/** Support webshare in firmware */
	public static final String EYEFI_WEBSHARE_FEATURE = "webshare";
	/** Support hotspots in firmware */
	public static final String EYEFI_HOTSPOTS_FEATURE = "hotspots";
	/** Support geolocation in firmware */
	public static final String EYEFI_GEOTAGGING_FEATURE = "geo";
	/** Support endless memory in firmware */
	public static final String EYEFI_ENDLESS_MEMORY_FEATURE = "endless_memory";
	/** Support raw in firmware */
	public static final String EYEFI_RAW_FEATURE = "raw";

	private String name;
	/**
	 * Device.hasFeatureEnabled reads enabled. The on flag is kept alongside it and is not read
	 * there.
	 */
	private boolean enabled;
	private boolean on;

	/**
	 * There is no no-argument constructor, so the name and both flags must be given at creation.
	 */
	public Feature(String name, boolean enabled, boolean on) {
		this.name = name;
		this.enabled = enabled;
		this.on = on;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		this.on = on;
	}

	/**
	 * Static accessor for the serialization ID; it does not depend on any instance.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	
}
