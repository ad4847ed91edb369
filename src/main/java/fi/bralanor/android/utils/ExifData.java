/*
 * Writes and reads image geotags and rotates images through the native library when the static
 * initializer loaded it, otherwise falling back to ExifUtils. libraryLoaded is decided once per
 * class load, so every instance takes the same path.
 */
package fi.bralanor.android.utils;

import android.util.Log;

public class ExifData {
	static boolean libraryLoaded = false;
	
	static {
		try
		{
			System.loadLibrary ( "exiflib" );
			libraryLoaded = true;
		}
		catch (UnsatisfiedLinkError e)
		{
			libraryLoaded = false;
			Log.e("Exif", "Unable to load library");
			e.printStackTrace();
		}
	}	
	
	// returns 1 when the native library is not available
	public int setGeoTag(String imagePath, double log, double lat)
	{
		if (libraryLoaded)
			return setGeoTagN(imagePath, log, lat);
		
		return 1;
	}
	
	
	public GeoTag getGeoTag(String imagePath)
	{
		if (libraryLoaded)
			return getGeoTagN(imagePath);
		else 
			return ExifUtils.getExifGpsInfo(imagePath);
	}
	
	// Without the native library this turns the orientation tag through ExifUtils instead.
	public int rotate(String imagePath, int degress)
	{
		if (libraryLoaded)
			return rotateN(imagePath, degress);
		
		// Treats getOrientation as degrees and maps the sum to EXIF orientation 6, 3 or 8 for 90,
		// 180 or 270, else 1; e.g. 90+180 gives 8, while a negative sum stays negative under % and
		// maps to 1.
		int turned = (ExifUtils.getOrientation(imagePath) + degress) % 360;
		return ExifUtils.setOrientation(imagePath, turned == 90 ? 6 : turned == 180 ? 3 : turned == 270 ? 8 : 1);
	}
	
	private native int setGeoTagN(String imagePath, double log, double lat);
	private native GeoTag getGeoTagN(String imagePath);
	private native int rotateN(String imagPath, int degrees);
}
