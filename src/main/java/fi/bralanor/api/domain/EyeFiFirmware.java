/*
 * Pairs a device MAC with the firmware version it currently runs and a candidate version, as an
 * API response. No comparison between the two versions is done here.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.EyeFiApiResponse;

public class EyeFiFirmware extends EyeFiApiResponse {

	private String mac;
	private String currentVersion;
	private String candidateVersion;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public String getCandidateVersion() {
		return candidateVersion;
	}

	public void setCandidateVersion(String candidateVersion) {
		this.candidateVersion = candidateVersion;
	}
}
