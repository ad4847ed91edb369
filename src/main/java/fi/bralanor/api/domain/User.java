/*
 * Describes a logged-in user, adding profile data, a verified flag and string preferences to an
 * auth response. Whether the user counts as authorized rests only on the inherited auth token
 * being present, not on any field declared here.
 */
package fi.bralanor.api.domain;

import fi.bralanor.api.responses.EyeFiAuthResponse;

import java.io.Serializable;
import java.util.Map;

/**
 * Eye-Fi user class
 */
public class User extends EyeFiAuthResponse implements Serializable {

	/** Serialization */
    private static final long serialVersionUID = 1L;

    /** User ID */
	private int id;

	/** User first name */
	private String firstName;

	/** User last name */
	private String lastName;

	/** Accepted locale */
	private String locale;

	/** User login */
	private String login;

	/** Verified flag */
	private int verified;

	/** User preferences */
	private Map<String,String> preferences;

	/**
	 * Check whether current user is authorized or not
	 */
	public boolean isAuthorized() {
		// Checks only that a token is present, not whether the server would still accept it, so
		// any non-null token counts.
		return (getAuthToken() != null);
	}


	public int getId() {
		return id;
	}


	public void setId(int id) {
		this.id = id;
	}


	public String getFirstName() {
		return firstName;
	}


	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}


	public String getLastName() {
		return lastName;
	}


	public void setLastName(String lastName) {
		this.lastName = lastName;
	}


	public String getLocale() {
		return locale;
	}


	public void setLocale(String locale) {
		this.locale = locale;
	}


	public String getLogin() {
		return login;
	}


	public void setLogin(String login) {
		this.login = login;
	}


	/**
	 * verified is an int flag, not a boolean; its values are not interpreted here.
	 */
	public int getVerified() {
		return verified;
	}


	public void setVerified(int verifed) {
		this.verified = verifed;
	}


	/**
	 * Returns the stored map itself, which is null until setPreferences is called, so changes made
	 * through it show up in this user.
	 */
	public Map<String, String> getPreferences() {
		return preferences;
	}


	public void setPreferences(Map<String, String> preferences) {
		this.preferences = preferences;
	}
}
