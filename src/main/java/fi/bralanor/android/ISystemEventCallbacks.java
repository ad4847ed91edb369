/*
 * Receives a call when a preference update broadcast arrives.
 */
package fi.bralanor.android;

public interface ISystemEventCallbacks {
	public void onPreferenceUpdate();
}
