/*
 * Holds one static version string built from two joined parts.
 */
package fi.bralanor.android;

public class EyeFiAndroidVer {
	public static String version = "1.0.1919" + " - " + "30.06.2011 15:59";
}
