/*
 * Holds a name and a timestamp in package-private fields, with no behavior of its own.
 */
package fi.bralanor.android.utils;

public class ComponentLock {
	String name;
	long timestamp;
}
