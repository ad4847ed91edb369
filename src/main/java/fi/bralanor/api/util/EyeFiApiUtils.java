/*
 * normalizeFileName returns its argument unchanged, null included.
 */
package fi.bralanor.api.util;

public class EyeFiApiUtils {
	
	public static String normalizeFileName(String fileName) {
		return fileName;
	}

}
