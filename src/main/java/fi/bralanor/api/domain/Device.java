/*
 * Holds one device record as returned by the API and decodes its packed integer settings into
 * plain answers. The endless-memory value packs an on/off flag and a percentage into one int, and
 * the mode packs a 2-bit transfer-mode field for each of the destinations 1, 2 and 4.
 * determineTransferMode picks one such field. hasValidLocalDestination and the no-argument
 * hasAnyValidLocalDestination test bit 0x2 of those fields, and the static overload gets the same
 * answer from a raw mode with a single mask. Feature lookups go through the features map, keyed by
 * feature name.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.EyeFiApiResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Eye-Fi device class.
 */
public class Device extends EyeFiApiResponse implements Serializable {

	/**
	 * Possible values of the type field; isCard and isHistory compare type against two of them.
	 */
	public static final int CARD_DEVICE = 1;
	public static final int IOS_DEVICE = 2;
	public static final int ANDROID_DEVICE = 3;
	public static final int CAMERA_DEVICE = 4;
	public static final int MOBI_CARD_DEVICE = 5;
	public static final int VIRTUAL_DEVICE = 127;

	/** Serialization ID */
	private static final long serialVersionUID = 100L;

	/** Device MAC */
	private String mac;

	/** Device name*/
	private String name;

	/** Device brand */
	private String brand;

	/** Device type */
	private int type;

	/** Eye-Fi device key to upload media files */
	private String uploadKey;

	/** Eye-Fi device key for downsync */
	private String downsyncKey;

	/** Eye-Fi device key for sync */
	private String syncKey;

	/** Eye-Fi endless memory settings */
	private int endlessMemory;

	/** Eye-Fi view setting */
	private int eyefiView;

	/** Passphrase of the soft AP */
	private String softAPPassphrase;

	/** Default online service profiles */
	private long defaultJpegOnlineServiceProfile;
	/**
	 * Default profile ids for video and raw media, alongside the JPEG one above.
	 */
	private long defaultVideoOnlineServiceProfile;
	private long defaultRawOnlineServiceProfile;

	/** Firmware version */
	private String firmwareVersion;

	/** Eye-Fi device mode */
	private int mode;

	/** Device timestamp */
	private long timestamp;

	/** Upload policy */
	private int uploadPolicy;

	/** Desktop ID */
	private String desktopId;

	/** Desktop upload assist setting */
	private int desktopUploadAssist;

	/** Device firmware feature set */
	private Map<String, Feature> features = new HashMap<String, Feature>();

	/**
	 * The hash comes only from the MAC, so two devices with equal MACs hash alike whatever their
	 * other fields hold; a null MAC gives 31 * 7 + 0 = 217.
	 */
	@Override
	public int hashCode() {
		return 31 * 7 + (mac == null ? 0 : mac.hashCode());
	}

	/**
	 * Bit 7 of endlessMemory is the on/off flag: 0xB2 (178) has bit 7 set, so this returns true,
	 * while 0x32 returns false.
	 */
	public boolean isEndlessMemoryEnabled() {
		return (((endlessMemory >> 7) & 0x01) == 1 ? true : false);
	}

	/**
	 * The low 7 bits give 0 to 127, capped at 100: 0xB2 & 0x7f = 50 gives 50, and 0x7F gives 127,
	 * which becomes 100. The bit-7 flag never affects this value.
	 */
	public int getEndlessMemoryPercentage() {
		int percentage = (endlessMemory & 0x0000007f);

		return percentage <= 100 ? percentage : 100;
	}

	/**
	 * A device whose type is VIRTUAL_DEVICE (127) counts as history.
	 */
	public boolean isHistory() {
		return type == VIRTUAL_DEVICE;
	}

	public boolean isCard() {
		return type == CARD_DEVICE;
	}

	/**
	 * Returns the transfer mode for the specific destination
	 * @param destination
	 * @return Flag denoting the transfer mode
	 */
	public int determineTransferMode(int destination) {

		// mode holds one 2-bit field per destination, 4 bits apart.
		int transferMode = getMode();
		int result = 0;

		// each destination uses its own 2-bit field of the mode
		switch (destination) {

			// Destination 1 reads bits 0-1, destination 2 reads bits 4-5 and destination 4 reads
			// bits 8-9; any other destination keeps the result 0. With mode 0x231 these give 1, 3
			// and 2.
			case 1:
			result = (transferMode >> 0) & 0x03;
			break;

			case 2:
			result = (transferMode >> 4) & 0x03;
			break;

			case 4:
			result = (transferMode >> 8) & 0x03;
			break;
		}

		return result;
	}


	/**
	 * Check whether device has local destination enabled
	 * @return True if device has local destination enabled
	 */
	public boolean hasValidLocalDestination(List<Integer> outputs) {
		for (Integer output : outputs) {
			// Only bit 0x2 of each field marks a local destination. With mode 0x231, destination 1
			// gives 1 and fails, while destination 2 gives 3 and passes. An empty list returns
			// false, and a null list or a null element throws NullPointerException.
			if ((determineTransferMode(output) & 0x2) > 0) {
				return true;
			}
		}

		return false;
	}

	public boolean hasAnyValidLocalDestination() {
		List<Integer> outputs = new ArrayList<Integer>();

		// check all destinations
		outputs.add(1);
		// Destinations 1, 2 and 4 are the only ones determineTransferMode decodes.
		outputs.add(2);
		outputs.add(4);

		return hasValidLocalDestination(outputs);
	}

	/**
	 * 0x222 sets bit 0x2 inside each of the three fields, bits 1, 5 and 9, so this matches the
	 * instance method run on all three destinations. For example, 0x231 & 0x222 = 0x220, which is
	 * above zero, so the result is true.
	 */
	public static final boolean hasAnyValidLocalDestination(int mode) {
		// bit 0x2 of each destination's transfer mode field
		return ((mode & 0x222) > 0);
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getUploadPolicy() {
		return uploadPolicy;
	}

	public void setUploadPolicy(int uploadPolicy) {
		this.uploadPolicy = uploadPolicy;
	}

	public String getDesktopId() {
		return desktopId;
	}

	public void setDesktopId(String desktopId) {
		this.desktopId = desktopId;
	}

	public int getDesktopUploadAssist() {
		return desktopUploadAssist;
	}

	public void setDesktopUploadAssist(int desktopUploadAssist) {
		this.desktopUploadAssist = desktopUploadAssist;
	}

	public Map<String, Feature> getFeatures() {
		return features;
	}

	public void setFeatures(Map<String, Feature> features) {
		this.features = features;
	}

	/**
	 * A name missing from the map gives false, and a present feature gives its enabled flag. Names
	 * are keys such as Feature.EYEFI_RAW_FEATURE.
	 */
	public boolean hasFeatureEnabled(String name) {
		Feature feature =  this.features.get(name);

		if (null == feature) {
			return false;
		}

		return feature.isEnabled();
	}

	/**
	 * Tests only whether the key is present, so a feature whose enabled flag is false still
	 * returns true here.
	 */
	public boolean hasFeature(String name) {
		Feature feature =  this.features.get(name);

		if (null == feature) {
			return false;
		}

		return true;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUploadKey() {
		return uploadKey;
	}

	public void setUploadKey(String uploadKey) {
		this.uploadKey = uploadKey;
	}


	public String getDownsyncKey() {
		return downsyncKey;
	}

	public void setDownsyncKey(String downsyncKey) {
		this.downsyncKey = downsyncKey;
	}

	public int getEndlessMemory() {
		return endlessMemory;
	}

	public void setEndlessMemory(int endlessMemory) {
		this.endlessMemory = endlessMemory;
	}

	public String getSyncKey() {
		return syncKey;
	}

	public void setSyncKey(String syncKey) {
		this.syncKey = syncKey;
	}

	public int getEyefiView() {
		return eyefiView;
	}

	public void setEyefiView(int eyefiView) {
		this.eyefiView = eyefiView;
	}

	public String getSoftAPPassphrase() {
		return softAPPassphrase;
	}

	public void setSoftAPPassphrase(String softAPPassphrase) {
		this.softAPPassphrase = softAPPassphrase;
	}

	public long getDefaultJpegOnlineServiceProfile() {
		return defaultJpegOnlineServiceProfile;
	}

	public void setDefaultJpegOnlineServiceProfile(long defaultJpegOnlineServiceProfile) {
		this.defaultJpegOnlineServiceProfile = defaultJpegOnlineServiceProfile;
	}

	public long getDefaultVideoOnlineServiceProfile() {
		return defaultVideoOnlineServiceProfile;
	}

	public void setDefaultVideoOnlineServiceProfile(long defaultVideoOnlineServiceProfile) {
		this.defaultVideoOnlineServiceProfile = defaultVideoOnlineServiceProfile;
	}
	
	public long getDefaultRawOnlineServiceProfile() {
		return defaultRawOnlineServiceProfile;
	}

	public void setDefaultRawOnlineServiceProfile(long defaultRawOnlineServiceProfile) {
		this.defaultRawOnlineServiceProfile = defaultRawOnlineServiceProfile;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}
}
