/*
 * Wraps native RAW photo routines for thumbnail extraction and dcraw conversion. Each wrapper
 * returns -1 without calling native code when the library failed to load.
 */
package fi.bralanor.android.utils;

public class PhotoConversion {
	public final static String TAG = "PhotoConversion";
	static boolean libraryLoaded = false;
	static {
		try {
			// The flag is set before loading and reset to false if loading throws, so it ends true
			// only after a successful load.
			libraryLoaded = true;
			System.loadLibrary("eyefiutils");
		} catch (UnsatisfiedLinkError ule) {
			libraryLoaded = false;
			ule.printStackTrace();
		}
	}
	private native int nefGetThumbN(String inputFile, String outputFile);
	
	public int nefGetThumb(String inputFile, String outputFile) {
		int result = -1;
		if (libraryLoaded) {
			result = nefGetThumbN(inputFile, outputFile);
		}
		return result;
	}
	
	private native int dcrawN(String inputFile, String options, String outputFile);
	
	public int dcraw(String inputFile, String options, String outputFile) {
		int result = -1;
		if (libraryLoaded) {
			result = dcrawN(inputFile, options, outputFile);
		}
		return result;
	}

}
