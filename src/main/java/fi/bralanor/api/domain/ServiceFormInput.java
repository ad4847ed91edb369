/*
 * Describes one input field of a service form: its label, its field name, its current value, and
 * whether it takes a password.
 */
package fi.bralanor.api.domain;

public class ServiceFormInput {

	private String label;
	private String name;
	private String value;
	private boolean password;
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isPassword() {
		return password;
	}
	
	public void setPassword(boolean password) {
		this.password = password;
	}
	
}
