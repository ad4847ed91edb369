/*
 * Host interface tasks use to subscribe to and unsubscribe from named events and to query work.
 */
package fi.bralanor.android.services;

public interface ITaskCallbacks {
	void removeEvent(IEyeFiTask task, String eventName);
	void removeEvents(IEyeFiTask task);
	void addEvent(IEyeFiTask task, String eventName);
	boolean workAvailable(IEyeFiTask task);
	boolean canWork(IEyeFiTask task);
}
