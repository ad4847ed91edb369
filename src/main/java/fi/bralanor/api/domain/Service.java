package fi.bralanor.api.domain;

import fi.bralanor.api.responses.EyeFiApiResponse;

/**
 * Supported online service class
 */
public class Service extends EyeFiApiResponse {

	/** Identifier of the online service */
	private int id;

	/** Name of the online service */
	private String onlineServiceName;

	/** Description of the online service */
	private String description;

	/** Instructions on how to connect with the online service */
	private String instructions;

	/** URL of the service logo image */
	private String logoUrl;

	/** Configuration URL for web based authentication */
	private String webAuthUrl;

	/** Supported web based authentication */
	private boolean webAuthSupported;

	/** Account creation URL */
	private String createAccountUrl;

	/** Password reset URL */
	private String forgotPasswordUrl;

	/** Supported media types by the online service */
	private int supportedMediaType;


	/**
	 * Every field starts at its Java default: null strings, 0 for id and supportedMediaType, and
	 * false for webAuthSupported. No setter validates its input.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getOnlineServiceName() {
		return onlineServiceName;
	}

	public void setOnlineServiceName(String onlineServiceName) {
		this.onlineServiceName = onlineServiceName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getWebAuthUrl() {
		return webAuthUrl;
	}

	public void setWebAuthUrl(String webAuthUrl) {
		this.webAuthUrl = webAuthUrl;
	}

	/**
	 * This boolean getter uses the get prefix. JavaBeans rules accept it, and the property name
	 * stays webAuthSupported.
	 */
	public boolean getWebAuthSupported() {
		return webAuthSupported;
	}

	public void setWebAuthSupported(boolean webAuthSupported) {
		this.webAuthSupported = webAuthSupported;
	}

	public String getCreateAccountUrl() {
		return createAccountUrl;
	}

	public void setCreateAccountUrl(String createAccountUrl) {
		this.createAccountUrl = createAccountUrl;
	}

	public String getForgotPasswordUrl() {
		return forgotPasswordUrl;
	}

	public void setForgotPasswordUrl(String forgotPasswordUrl) {
		this.forgotPasswordUrl = forgotPasswordUrl;
	}

	/**
	 * supportedMediaType is stored as a raw int. Which values are allowed is not checked here.
	 */
	public int getSupportedMediaType() {
		return supportedMediaType;
	}

	public void setSupportedMediaType(int supportedMediaType) {
		this.supportedMediaType = supportedMediaType;
	}
}
