/*
 * Describes one subscriber to user notifications as an API response: record id, title, owning user
 * id, subscriber id, a type name, and flags for attached devices and verification. Unlike the
 * device type, the type here is a free string.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.EyeFiApiResponse;

/**
 * Eye-Fi user notification subscriber
 */
public class Subscriber extends EyeFiApiResponse {

	private int id;
	private String title;
	private int userId;
	private int subscriberId;
	private String type;
	private boolean attachedDevices;
	private boolean isVerified;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getSubscriberId() {
		return subscriberId;
	}

	public void setSubscriberId(int subscriberId) {
		this.subscriberId = subscriberId;
	}

	/**
	 * The lower-case accessor names are the ones any property-name lookup for this field must use.
	 */
	public boolean getattachedDevices() {
		return attachedDevices;
	}

	public void setattachedDevices(boolean attachedDevices) {
		this.attachedDevices = attachedDevices;
	}

	public boolean getIsVerified() {
		return isVerified;
	}

	public void setIsVerified(boolean isVerified) {
		this.isVerified = isVerified;
	}
}
