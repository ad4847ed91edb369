package fi.bralanor.android.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import fi.bralanor.android.domain.MediaItem;
import fi.bralanor.commons.utils.ExifInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/***
 * Utility functions for EXIF tag operations
 */
public class ExifUtils {

	public static final String TAG = "ExifUtils";

	/**
	 * Set geotag information for the file
	 * @param path
	 * @param location
	 * @return true if successful
	 */
	public static boolean setGeoLocation(String path, Location location ){

		ExifData data = new ExifData();
		int ret = data.setGeoTag(path, location.getLongitude(), location.getLatitude());
		// ExifData reports success with 0.
		return ret==0;
	}

	/**
	 * Fetches geo tag info from file.
	 * @param path
	 * @return GeoTag
	 */
	public static GeoTag getGeoLocation(String path){
		ExifData data = new ExifData();

		return data.getGeoTag(path);
	}

	/**
	 * Rotates image either clock- or counterclockwise
	 * @param path
	 * @param toLeft if true, rotate CCW
	 * @return the new orientation
	 */
	public static int rotateImage(String path, boolean toLeft) {

		ExifData data = new ExifData();
		int newo = -1;
		if(toLeft){
			newo = data.rotate(path, 270);
		}else{
			newo = data.rotate(path, 90);
		}
		// Any result outside the EXIF orientation range 1 to 8 is reported as 0.
		return newo>0&&newo<=8 ? newo : 0;
	}

	/**
	 * Converts EXIF orientation to degrees
	 * @param exifOrientation
	 * @return orientation in degrees
	 */
	public static int exifDecodeOrientationToDegrees(int exifOrientation) {
		int rotation = 0;
		// Only the three plain rotations map to degrees; normal, mirrored and unknown orientations
		// give 0.
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotation = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotation = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotation = 270;
		}
		return rotation;
	}

	/**
	 * Set new orientation for the image
	 * @param path image location
	 * @param newo new 
	 * @return final image orientation
	 */
	public static int setOrientation(String path, Integer newo) {
		int ret = 0;	
		ExifInterface ei = null;

		try {
			ei = new ExifInterface(path);
		} catch (IOException ex) {
			Log.e(TAG,"Error loading EXIF for "+path);
			return ret;
		}


		ei.setAttribute(ExifInterface.TAG_ORIENTATION, newo.toString());
		try {
			ei.saveAttributes();
		} catch (IOException ex) {
			Log.e(TAG,"Error saving EXIF for "+path);
			return ret;
		}
		// Returns 0 when loading or saving fails, so writing 0 cannot be told apart from a
		// failure.
		ret = newo;
		return ret;
	}


	public static int getOrientation(String path) {
		int ret = 0;	
		ExifInterface ei = null;

		try {
			ei = new ExifInterface(path);
		} catch (IOException ex) {
			Log.e(TAG,"Error loading EXIF for "+path);
			return ret;
		}
		int res = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
		ret = exifDecodeOrientationToDegrees(res);
		return ret;
	}
	
	public static String getDateTaken(String path) {
		String ret = "1970:01:01 00:00:00";
		ExifInterface ei = null;

		try {
			ei = new ExifInterface(path);
		} catch (IOException ex) {
			Log.e(TAG,"Error loading EXIF for "+path);
			return ret;
		}
		ret = ei.getAttribute(ExifInterface.TAG_DATETIME);
		// The fallback keeps the result in EXIF date format so convertDateTime can always parse
		// it.
		if (ret==null) ret = "1970:01:01 00:00:00";

		return ret;
	}
	
	public static long convertDateTime(String ext) {
		// typical: 2007:12:29 19:34:20
		long ret = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		try {
			Date d = df.parse(ext);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			ret = d.getTime();
		} catch (ParseException pe) {
			// ret already at 0
		}
		// Returns 0 when the string does not match the EXIF date pattern.
		return ret;
	}
	
	public static long getDateTakenMillis(String path) {
		String ext = getDateTaken(path);
		// typical: 2007:12:29 19:34:20
		long ret = 0;
		
		ret = convertDateTime(ext);
		
		return ret;
	}

	
	/**
	 * Convert exif gps latitude/longitude pairs to decimal
	 * @param input
	 * @return decimal representation
	 */
	public static Double convertToDecimal(String input) {
		Double ret;

		// Returns null unless there are exactly three parts, each with a slash; a non-numeric part
		// throws NumberFormatException, and a zero denominator gives infinity or NaN.
		String[] sets = input.split(",",3);
		if(sets.length==3){
			Double[] result = new Double[3];
			for(int i=0; i<sets.length; i++){
				String[] vals = sets[i].split("/",2);
				if(vals.length!=2) return null;
				Double val = Double.valueOf(vals[0]);
				Double base = Double.valueOf(vals[1]);
				result[i] = val/base;
			}
			// Degrees, minutes and seconds as rationals, e.g. "52/1,30/1,1800/100" gives 52 +
			// 30/60 + 18/3600 = 52.505.
			ret = result[0] + result[1]/60.0 + result[2]/3600.0;
		}else{
			return null;
		}

		return ret;
	}

	public static boolean convertGpsStrings(ExifInfo info, String latStr, String lngStr, String latRefStr, String lngRefStr){
		boolean ret = false;

		// Returns true once all four strings are present, even if they do not parse to
		// coordinates.
		if(latStr!=null && lngStr!=null && latRefStr!=null && lngRefStr!=null){
			// Any reference other than exactly "N" or "E" makes the value negative.
			Double lat = convertToDecimal(latStr);
			Double lng = convertToDecimal(lngStr);
			info.setLat(lat == null || latRefStr.equals("N") ? lat : Double.valueOf(0-lat));
			info.setLng(lng == null || lngRefStr.equals("E") ? lng : Double.valueOf(0-lng));
			ret = true;
		}
		
		return ret;
	}

	/**
	 * Gets geo info using exif interface
	 * @param path
	 * @return
	 */
	public static GeoTag getExifGpsInfo(String path) {
		GeoTag ret = null;
		ExifInterface ei = null;

		Log.i(TAG,"Using android exif interface for geo info");


		try {
			ei = new ExifInterface(path);
		} catch (IOException ex) {
			Log.e(TAG,"Error loading EXIF for "+path);
			return ret;
		}
		
		// create exif info object
		ExifInfo info = new ExifInfo();
		
		convertGpsStrings(info, ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE), ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE), ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF), ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));

		
		// Returns null unless both latitude and longitude were set.
		if(info.getLat() != null && info.getLng() != null){ 
			ret = new GeoTag();
			ret.lng = info.getLng();
			ret.lat = info.getLat();
		}

		return ret;
	}

	/**
	 * Gets useful exif info
	 * @param path
	 * @return
	 */
	public static ExifInfo getExifInfo(String path) {
		ExifInterface ei = null;

		try {
			ei = new ExifInterface(path);
		} catch (IOException ex) {
			Log.e(TAG,"Error loading EXIF for "+path);
			return null;
		}
		
		// create exif info object
		ExifInfo info = new ExifInfo();
		File f = new File(path);
		info.setMediaName(f.getName());
		// File.length gives 0 if the file does not exist.
		info.setSize(f.length());
		// get camera-specific data
		info.setOrientation((short) ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1));
		info.setImageWidth(ei.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
		info.setImageLength(ei.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
		info.setMake(ei.getAttribute(ExifInterface.TAG_MAKE));
		info.setModel(ei.getAttribute(ExifInterface.TAG_MODEL));
		info.setWhiteBalance(ei.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, 0));
		info.setFlash(ei.getAttributeInt(ExifInterface.TAG_FLASH, 0));
		
		// GPS info
		convertGpsStrings(info, ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE), ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE), ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF), ei.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
		
		String dateString = ei.getAttribute(ExifInterface.TAG_DATETIME);
		if(dateString != null) info.setDate(convertDateTime(dateString));
		
		// This runs after convertGpsStrings, so a coordinate found here or by getLatLong
		// overwrites the string-derived values; those remain only when both lookups fail.
		ExifData data = new ExifData();
		// GPS: prefer our own parser, fall back to the android exif interface
		GeoTag tag = data.getGeoTag(path);
		if(tag != null){
			info.setLat(tag.lat);
			info.setLng(tag.lng);
		}else{
			float[] latLong = new float[2];
			boolean ret = ei.getLatLong(latLong);
			if(ret){
				info.setLat((double) latLong[0]);
				info.setLng((double) latLong[1]);
			}
		}
		
		// extension for api >= 8
		if(Build.VERSION.SDK_INT >= 8){
			Double focalLength = ei.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0);
			// round to one decimal place
			info.setFocalLength((double)(Math.round(Double.valueOf(focalLength) * Math.pow(10, 1)))/Math.pow(10, 1));
			info.setGpsDate(ei.getAttribute("GPSDateStamp"));
			info.setGpsTime(ei.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
			info.setGpsProcessingMethod(ei.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
		}
		// extension for api >= 9
		if(Build.VERSION.SDK_INT >= 9){
			info.setAlt(ei.getAttributeDouble(ExifInterface.TAG_GPS_ALTITUDE, 0.0));
			info.setAltRef(ei.getAttributeInt(ExifInterface.TAG_GPS_ALTITUDE_REF, 0));
		}
		// extension for api >= 11
		if(Build.VERSION.SDK_INT >= 11){
			info.setExposureTime(ei.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
			info.setAperture(ei.getAttribute(ExifInterface.TAG_APERTURE));
			info.setIso(ei.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
		}
		
		return info;
	}

	/**
	 * Gather exif information and a thumbnail from a block of the file
	 * @param path	the file to process
	 * @param offset	offset to the exif data in file
	 * @return
	 */
	public static ExifInfo processExif(String path, int offset) {
		ExifInfo info = new ExifInfo();
		File g = null;
		FileOutputStream fos = null;
		FileInputStream in = null;

		// The temp file is left in place because its path becomes the thumbnail path; if there is
		// no thumbnail it stays too, and the returned orientation is 0, not 1, when the tag is
		// missing.
		try {
			String ext;
			ext = EyeFiAndroidUtils.getBaseStoragePath(true);
			if(ext==null){
				return info;
			}

			String extRootDir = ext+"/temp/";

			g = File.createTempFile("eyefilm_thm_", ".jpg", new File(extRootDir));
			fos = new FileOutputStream(g, true);
			FileChannel targetFc = fos.getChannel();
			FileChannel sourceFc;

			File f2 = new File(path);
			in = new FileInputStream(f2);
			sourceFc = in.getChannel();
			// copy a 128 KB block starting at the offset into the temp file
			sourceFc.transferTo(offset, 131072L, targetFc);
			fos.flush();
			// The output stream is nulled after closing so the finally block does not close it a
			// second time.
			fos.close(); fos=null;
			in.close();
			ExifInterface ei = new ExifInterface(g.getPath());
			if(ei.hasThumbnail()){
				info.setThumbpath(g.getPath());
			}
			info.setOrientation((short) ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
			return info;
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
				if(fos != null){
					try {
						fos.close();
					} catch (IOException ex) {
					}
				}
				if(in != null){
					try {
						in.close();
					} catch (IOException ex) {
					}
				}
		}

		// return empty info what's left
		return info;
	}
	
	/***
	 * Updates media store record after geo tagging via mediastore operations
	 * @param uri uri of the new file
	 * @param item our scanned media record
	 * @param cr
	 * @param longitude
	 * @param latitude
	 * @return true if successful
	 */
	public static boolean updateMediaStorePostGeotagging(Uri uri, MediaItem item, ContentResolver cr, double longitude, double latitude){
		ContentValues cv = new ContentValues();
		File f = new File(item.path);
		cv.put(MediaStore.Images.ImageColumns.LONGITUDE, Double.valueOf(longitude));
		cv.put(MediaStore.Images.ImageColumns.LATITUDE, Double.valueOf(latitude));
		// The size is refreshed because geotagging rewrote the file.
		cv.put(MediaStore.Images.ImageColumns.SIZE, f.length());
		// don't update date in mediastore
		
		
		int res = cr.update(uri,
				cv,
				MediaStore.Images.ImageColumns._ID+"=?", new String[]{String.valueOf(item.id)});
		
		// Counts as success, and notifies observers, only when exactly one row with this item id
		// was updated.
		if(res ==1){
			cr.notifyChange(uri, null);
			return true;
		}
		
		return false;
	}
}
