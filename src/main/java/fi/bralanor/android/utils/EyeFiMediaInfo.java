/*
 * Classifies media files by extension or MIME string and decides where on storage they are
 * written. There are two kinds of extension check. The direct case-insensitive string tests
 * (isJpeg, isPng and the like) compare the text itself. The other kind looks up mediaMap, which
 * initialize() fills from vlist and rlist the first time isVideo, isRaw or getMediaType runs. Type
 * codes are the short bit constants at the end of the class: encodeMimeType and
 * getEncodedMimeTypeFromPath produce them, and getOutputFilePath turns them into a directory.
 * getOutputFile and getUniqueOutputFile build output files and fall back to a counter or a
 * generated number when the plain name is taken.
 */
package fi.bralanor.android.utils;

import android.util.Log;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.domain.EyeFiStorage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Routines and constants for Media information.
 */
public class EyeFiMediaInfo {

	/**
	 * Guards initialize(); it is set after mediaMap is filled, so later calls skip the work.
	 */
	private static boolean initialized=false;
	/**
	 * Maps an extension to its type code. Each extension is stored only in all-upper and all-lower
	 * case, so a mixed-case key such as "Mp4" finds nothing.
	 */
	public static final HashMap<String,Integer> mediaMap = new HashMap<String, Integer>();
	
	public static final void initialize() {
		if (initialized==false) {
			// vlist and rlist are read here at call time, so declaring them below mediaMap has no
			// effect on static initialisation order.
			for (int i = 0; i < vlist.length; i++) {
				mediaMap.put(vlist[i], (int) MEDIA_TYPE_VIDEO);
				mediaMap.put(vlist[i].toLowerCase(), (int) MEDIA_TYPE_VIDEO);
			}
			for (int i = 0; i < rlist.length; i++) {
				mediaMap.put(rlist[i], (int) MEDIA_TYPE_RAW);
				mediaMap.put(rlist[i].toLowerCase(), (int) MEDIA_TYPE_RAW);
			}
			// The four displayable image types are added by hand, in both cases, rather than from
			// a list.
			mediaMap.put("JPG", (int) MEDIA_TYPE_JPEG);
			mediaMap.put("JPEG", (int) MEDIA_TYPE_JPEG);
			mediaMap.put("PNG", (int) MEDIA_TYPE_PNG);
			mediaMap.put("BMP", (int) MEDIA_TYPE_BMP);
			mediaMap.put("jpg", (int) MEDIA_TYPE_JPEG);
			mediaMap.put("jpeg", (int) MEDIA_TYPE_JPEG);
			mediaMap.put("png", (int) MEDIA_TYPE_PNG);
			mediaMap.put("bmp", (int) MEDIA_TYPE_BMP);
			initialized=true;
		}
	}
	
	/**
	 * Check that the extension is present and at least 3 characters long
	 * @param extension file extension
	 * @return true if the extension is long enough
	 */
	private static boolean hasMinimumLength(String extension) {
		// Every string test below goes through this check, so a null is never dereferenced and
		// two-letter extensions are rejected before any comparison.
		if (extension==null || extension.length()<3) {
			return false;
		}
		return true;
	}

	/**
	 * Check that a file name is a single path component
	 * @param name file name
	 * @return true if the name does not refer to another directory
	 */
	private static boolean isPlainFileName(String name) {
		// These two names pass the separator test below yet point at the current or parent
		// directory, so they are refused first.
		if (name.equals(".") || name.equals("..")) {
			return false;
		}
		// File.getName() returns only the last path segment, so the names match only when there is
		// no separator; for example "a/b.jpg" gives "b.jpg" and is refused.
		return new File(name).getName().equals(name);
	}
	
	public static boolean isJpeg(String extension) {
		if (!hasMinimumLength(extension)) {
			return false;
		}
		if (extension.equalsIgnoreCase("JPG") || extension.equalsIgnoreCase("JPEG")) {
			return true;
		}
		return false;
	}
	
	public static boolean isPng(String extension) {
		if (!hasMinimumLength(extension)) {
			return false;
		}
		if (extension.equalsIgnoreCase("PNG")) {
			return true;
		}
		return false;
	}
	
	public static boolean isPDF(String extension) {
		if (!hasMinimumLength(extension)) {
			return false;
		}
		if (extension.equalsIgnoreCase("PDF")) {
			return true;
		}
		return false;
	}
	
	public static boolean isBmp(String extension) {
		if (!hasMinimumLength(extension)) {
			return false;
		}
		if (extension.equalsIgnoreCase("BMP")) {
			return true;
		}
		return false;
	}

	/**
	 * True only for the JPEG and RAW codes, so PNG and BMP are not photos here. Because
	 * MEDIA_TYPE_RAW equals MEDIA_TYPE_OTHER, the OTHER code is also reported as a photo.
	 */
	public static boolean isPhoto(char mediatype) {
		switch (mediatype) {
		case MEDIA_TYPE_JPEG:
		case MEDIA_TYPE_RAW:
			return true;
		}
		return false;
	}

	public static boolean isVideo(char mediatype) {
		switch (mediatype) {
		case MEDIA_TYPE_VIDEO:
			return true;
		}
		return false;
	}

	/**
	 * Equivalent to a test for MEDIA_TYPE_OTHER, since the two constants share the value 0x04.
	 */
	public static boolean isRAWPhoto(char mediatype) {
		return (mediatype==MEDIA_TYPE_RAW);
	}

	/**
	 * Accepts the same three formats as isSupportedVideo; getOutputFile uses this test to choose a
	 * video MIME type.
	 */
	public static boolean isMediaStoreVideo(String extension) {
		if (!hasMinimumLength(extension)) {
			return false;
		}		
		if (extension.equalsIgnoreCase("3GP") || 
		    extension.equalsIgnoreCase("MP4") ||
		    extension.equalsIgnoreCase("M4V")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Determine if a filename is supported by Video viewer
	 * @param extension
	 * @return
	 */
	public static boolean isSupportedVideo(String extension) {
		if (!hasMinimumLength(extension)) {
			return false;
		}		
		// This local list shadows the class field vlist, so formats that the field holds, such as
		// AVI or MOV, are not accepted here.
		String[] vlist={"MP4","3GP","M4V"};
		for (String format:vlist) {
			if (format.equalsIgnoreCase(extension)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isVideo(String extension) {
		if (!initialized) {
			initialize();
		}
		// A null extension is allowed: HashMap.get(null) finds no entry and the method returns
		// false. Keys match only in their stored all-upper or all-lower form.
		Integer type=mediaMap.get(extension);
		if (type!=null && type==EyeFiMediaInfo.MEDIA_TYPE_VIDEO) {
			return true;
		}
		return false;
	}

	public static boolean isRaw(String extension) {
		if (!initialized) {
			initialize();
		}
		Integer type=mediaMap.get(extension);
		if (type!=null && type==EyeFiMediaInfo.MEDIA_TYPE_RAW) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the mapped code, or MEDIA_TYPE_OTHER for a null or unknown extension. That value
	 * equals MEDIA_TYPE_RAW, so an unknown extension and a raw one give the same result. For
	 * example, "NEF" gives 0x04, "jpg" gives 0x01 and "Jpg" gives 0x04.
	 */
	public static int getMediaType(String extension) {
		if (!initialized) {
			initialize();
		}
		Integer type=mediaMap.get(extension);
		if (type==null) {
			return MEDIA_TYPE_OTHER;
		}
		return type.intValue();
	}

	
	public static String getExtension(String filename) {
		String extension = null;
		if (filename != null) {
			// String.split drops trailing empty strings, so "photo." yields one element and the
			// result is null, while "a.b.jpg" yields "jpg" and ".jpg" yields "jpg".
			String[] filesplit = filename.split("\\.");
			if (filesplit.length > 1) {
				extension = filesplit[filesplit.length - 1];
			}
		}
		return extension;
	}

	/**
	 * Splits at the first dot. The first part is the base, and every later part is joined without
	 * its dots, so "a.b.jpg" gives {"a", "bjpg"}. Returns null for null input or a name with no
	 * dot.
	 */
	public static String[] parseFilename(String filename) {
		String[] filesplit = null;
		if (filename != null) {
			String[] split = filename.split("\\.");
			if (split.length > 1) {
				filesplit = new String[2];
				filesplit[0] = split[0];
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i < split.length; i++) {
					sb.append(split[i]);
				}
				filesplit[1] = sb.toString();
			} else {
				filesplit = null;
			}
		}
		return filesplit;
	}

	/**
	 * Works on the last dot-separated part. The image and PDF tests ignore case; the video test
	 * uses mediaMap. For example, "clip.MOV" reaches getVideoMimetype and gives "video/quicktime".
	 * Any other extension gives "image/unknown", and null or dot-less names give null.
	 */
	public static String getMimeTypeFromPath(String filename) {
		String mimetype = null;
		if (filename != null) {
			String[] split = filename.split("\\.");
			if (split.length > 1) {
				String extension=split[split.length-1];
				if (split[0] != null && split[1] != null) {
					if (isJpeg(extension)) {
						mimetype="image/jpeg";
					} else if (isPng(extension)) {
						mimetype="image/png";
					} else if (isBmp(extension)) {
						mimetype="image/bmp";
					} else if (isPDF(extension)) {
						mimetype="application/pdf";
					} else if (isVideo(extension)) {
						mimetype=getVideoMimetype(extension);
					} else {
						mimetype="image/unknown";
					}
				}
			}
		}
		return mimetype;
	}
	
	public static String getVideoMimetype(String extension) {
		
		// Extensions shorter than three characters return the bare string "unknown", not a
		// "video/" type.
		if (!hasMinimumLength(extension)) {
			return "unknown";
		}
		if (extension.equalsIgnoreCase("3GP")) {
			return "video/3gpp";
		}
		if (extension.equalsIgnoreCase("MP4")) {
			return "video/mp4";
		}
		if (extension.equalsIgnoreCase("M4V")) {
			return "video/mp4";
		}
		if (extension.equalsIgnoreCase("MPG") || extension.equalsIgnoreCase("MPA") || extension.equalsIgnoreCase("MPE") || extension.equalsIgnoreCase("MPV2")) {
			return "video/mpeg";
		}
		if (extension.equalsIgnoreCase("MOV") || extension.equalsIgnoreCase("QT")) {
			return "video/quicktime";
		}
		if (extension.equalsIgnoreCase("AVI")) {
			return "video/x-msvideo";
		}
		if (extension.equalsIgnoreCase("ASF") || extension.equalsIgnoreCase("ASX") ||extension.equalsIgnoreCase("ASR") ||
		    extension.equalsIgnoreCase("LSF") || extension.equalsIgnoreCase("LSX")) {
			return "video/x-ms-asf";
		}
		if (extension.equalsIgnoreCase("MOVIE")) {
			return "video/x-sgi-movie";
		}
		return "video/unknown";		
	}
	
	public static String convertMimeType(int type) {
		String mimetype="image/*";
		switch (type) {
		case MEDIA_TYPE_JPEG:
			mimetype="image/jpeg";
			break;
		case MEDIA_TYPE_VIDEO:
			mimetype="video/*";
			break;
		case MEDIA_TYPE_PNG:
			mimetype="image/png";
			break;
		case MEDIA_TYPE_BMP:
			mimetype="image/bmp";
			break;
		case MEDIA_TYPE_RAW:
			mimetype="image/unknown";
			break;

		}
		return mimetype;
	}

	public static boolean isDisplayablePhoto(String contentType) {
		// A plain, case-sensitive substring search, so contentType must not be null. "image/png"
		// matches; "IMAGE/JPEG" does not.
		if (contentType.indexOf("jpeg")!=-1 || 
		    contentType.indexOf("jpg")!=-1 || 
		    contentType.indexOf("png")!=-1 || 
		    contentType.indexOf("bmp")!=-1) {
			return true;
		}
		return false;
	}

	public static boolean isDisplayablePhoto(char mediatype) {
		switch (mediatype) {
		case MEDIA_TYPE_JPEG:
		case MEDIA_TYPE_PNG:
		case MEDIA_TYPE_BMP:				
			return true;
		}
		return false;
	}

	/**
	 * Order matters: the jpg/jpeg test runs first, then video, then png and bmp, so a string
	 * containing both "jpeg" and "video" is coded as JPEG.
	 */
	public static final int encodeMimeType(String contentType) {
		if (contentType==null) {
			return MEDIA_TYPE_OTHER;
		}
		if (contentType.indexOf("jpg")!=-1 ||
	        contentType.indexOf("jpeg")!=-1) {
			return MEDIA_TYPE_JPEG;
		}
		if (contentType.indexOf("video")!=-1) {
			if (contentType.indexOf("eye-fi")!=-1) {
				// The short operands widen to int with sign extension, so 0x0002 | (short)0x8000
				// becomes 0xFFFF8002, the negative int -32766.
				return MEDIA_TYPE_VIDEO | MEDIA_TYPE_NOTHUMB;				
			}
			return MEDIA_TYPE_VIDEO;
		}
		if (contentType.indexOf("png")!=-1) {
			return MEDIA_TYPE_PNG;
		}
		if (contentType.indexOf("bmp")!=-1) {
			return MEDIA_TYPE_BMP;
		}
		if (contentType.indexOf("eye-fi")!=-1) {
			// A non-video type carrying the same marker string tested in the video branch is coded
			// as RAW with no thumbnail, which is again a negative int.
			return MEDIA_TYPE_RAW | MEDIA_TYPE_NOTHUMB;
		}
		// Default (Eye-Fi), an unknown Mime-Type is likely raw
		return MEDIA_TYPE_OTHER;
	}
	
	/**
	 * Returns 0, not MEDIA_TYPE_OTHER, for null or dot-less names. Otherwise the result is only
	 * JPEG, VIDEO or OTHER, so "img.png" gives MEDIA_TYPE_OTHER.
	 */
	public static int getEncodedMimeTypeFromPath(String fileName) {
		if (fileName!=null) {
			String[] split = fileName.split("\\.");
			if (split.length>= 2) {
				String extension=split[split.length-1];
				if (extension==null) {
					return MEDIA_TYPE_OTHER;
				}
				if (isJpeg(extension)) {
					return MEDIA_TYPE_JPEG;
				}
				if (isVideo(extension)) {
					return MEDIA_TYPE_VIDEO;
				}
				return MEDIA_TYPE_OTHER;
			}
		}
		return 0;
	}	

	/**
	 * Provide a unique name in the storage directory
	 * @param strStorageDir storage directory where file will reside
	 * @param strFileName Suggested filename.extension (ex: test.jpg)
	 * @return File object for output
	 */
	public static final File getUniqueOutputFile(String strStorageDir, String strFileName) {
		File objFile;
		int nSlashPos;
		int nDotPos;
		// Names containing separators are refused with null, which keeps the result directly
		// inside strStorageDir.
		if (!isPlainFileName(strFileName)) {
			return null;
		}
		nSlashPos = strFileName.lastIndexOf('.');
		String strName;
		String strExt;
		// A name with no dot gets an empty extension, so its retries take the form "dir/test_1."
		// with a trailing dot.
		if (nSlashPos < 0) {
			strExt = "";
			strName = strFileName;
		} else {
			strName = strFileName.substring(0, nSlashPos);
			nDotPos = strFileName.lastIndexOf('.');
			strExt = strFileName.substring(nDotPos + 1);
		}
		String strOutputFile = strStorageDir + "/" + strFileName;
		objFile = new File(strOutputFile);
		// Counts up from 1 until a name is free: if "test.jpg" and "test_1.jpg" both exist, the
		// result is "test_2.jpg". Only the last dot splits the name, so "a.b.jpg" becomes
		// "a.b_1.jpg". The file itself is not created.
		int i = 1;
		while (objFile.exists()) {
		    // File exists, use a unique name
			strOutputFile = String.format("%s/%s_%d.%s",
														strStorageDir,
														strName,
														i, strExt);
			objFile = new File(strOutputFile);
			i++;
		}
		return objFile;
	}

	/**
	 * Provide the path name to store file
	 * @param nMediaType Type of file to save
	 * @param lnFileDate File date, used to name a dated subdirectory when positive
	 * @return Name of path to store file
	 */
	public static String getOutputFilePath(int nMediaType, long lnFileDate) {
		String strMediaDirectory;
		EyeFiStorage objStorage=new EyeFiStorage(EyeFiAndroid.mContext);
		
		// PNG, BMP and any unlisted code fall to the default and use the general media directory.
		// MEDIA_TYPE_OTHER equals RAW, so it goes to the raw directory.
		switch (nMediaType) {
		case MEDIA_TYPE_VIDEO:
			strMediaDirectory=objStorage.getVideoDir();
			break;
		case MEDIA_TYPE_JPEG:
			strMediaDirectory=objStorage.getImageDir();
			break;
		case MEDIA_TYPE_RAW:
			strMediaDirectory=objStorage.getRawDir();
			break;
		default:
			Log.i("getOutputFilePath", "Unknown media type "+nMediaType+", use photo directory");
			strMediaDirectory=objStorage.getMediaDir();
			break;
		}
		// A positive date adds a dated subdirectory. For the age test the calendar is moved back
		// ten years from now. If the date is older than that, the calendar is moved forward again,
		// so the current time is used instead.
		if (lnFileDate>0) {
			Calendar objCalendar = Calendar.getInstance();
			objCalendar.add(Calendar.YEAR, -10);
			if (lnFileDate>objCalendar.getTimeInMillis()) {
				objCalendar.setTimeInMillis(lnFileDate);
			} else {
				objCalendar.add(Calendar.YEAR, 10);
			}
			// The pattern "M-d-yyyy" has no zero padding, while getOutputFile uses "MM_dd_yyyy",
			// so the two produce different folder names for the same day.
			SimpleDateFormat sdfDate = new SimpleDateFormat("M-d-yyyy");
			String strNowDate = sdfDate.format(objCalendar.getTime());
			strMediaDirectory += "/" + strNowDate;
		}
		EyeFiAndroidUtils.makeDir(strMediaDirectory);
		return strMediaDirectory;
	}

	/**
	 * Get file for storing images and videos
	 * @param filename Filename generated for file
	 * @param filedatetime File timestamp, used for the dated subdirectory
	 * @param usedirdateformat Whether to store the file in a dated subdirectory
	 * @return MediaFile (subclass of File) for storing image
	 */
	public static MediaFile getOutputFile(String filename, long filedatetime,
			boolean usedirdateformat) {
		MediaFile mediafile = null;
		String mimetype=null;
		// Each rejected input returns null: a null name, a name with separators, a name with no
		// dot, or a missing base storage path.
		if (filename==null) {
			return mediafile;
		}
		if (!isPlainFileName(filename)) {
			return mediafile;
		}
		String [] filesplit=filename.split("\\.");
		String extension=null;
		if (filesplit.length>1) {
			extension=filesplit[filesplit.length-1];
		} else {
			return mediafile;
		}
		
		if (filesplit[0] != null && filesplit[1] != null) {
			String teststr = "Checking extension: " + extension;
			String storagedir = EyeFiAndroidUtils.getBaseStoragePath(false);
			if (storagedir == null) {
				return mediafile;
			}
			String outputDirName;
			// Every branch uses the same subdirectory under the base storage path; only the MIME
			// type differs.
			if (isMediaStoreVideo(extension)) {
				outputDirName = storagedir + "/Eye-Fi";
				mimetype=getVideoMimetype(extension);
			} else if (isJpeg(extension)) {
				outputDirName = storagedir + "/Eye-Fi";
				mimetype="image/jpeg";
			} else if (isPng(extension)) {
				outputDirName = storagedir + "/Eye-Fi";
				mimetype="image/png";
			} else if (isBmp(extension)) {
				outputDirName = storagedir + "/Eye-Fi";
				mimetype="image/bmp";				
			} else {
				outputDirName = storagedir + "/Eye-Fi";
				Log.i("getOutputFile", "Filename type not recognized: "
						+ filename);
				mimetype="image/unknown";
			}
			// Here an old or non-positive timestamp leaves the calendar at ten years before now,
			// whereas getOutputFilePath falls back to the current time.
			if (usedirdateformat) {
				Calendar objCalendar = Calendar.getInstance();
				objCalendar.add(Calendar.YEAR, -10);
				if (objCalendar.getTimeInMillis()<filedatetime) {
					objCalendar.setTimeInMillis(filedatetime);					
				}
				SimpleDateFormat sdfDate = new SimpleDateFormat("MM_dd_yyyy");
				String strNowDate = sdfDate.format(objCalendar.getTime());
				outputDirName += "/" + strNowDate;
			}
			EyeFiAndroidUtils.makeDir(outputDirName);
			// The MediaFile carries the MIME type chosen above.
			mediafile = new MediaFile(outputDirName +"/"+filename);
			mediafile.setMimeType(mimetype);
			// When the name is taken, the prefix is every dot-separated part except the extension,
			// joined without dots ("a.b.jpg" gives "ab"). File.createTempFile then creates a new
			// file in the same directory named from that prefix, a generated number, and "." plus
			// the extension.
			if (mediafile.exists()) {
				mediafile=null;
				Log.i("getOutputFile", outputDirName + " exists, adding random digits");
				try {
					StringBuilder sbuf=new StringBuilder(100);
					int maxpos=filesplit.length-1;
					for (int i=0;i<maxpos;i++) {
						sbuf.append(filesplit[i]);
					}
					File outputFile = File.createTempFile(sbuf.toString(), "."+extension, new File(outputDirName));
					mediafile = new MediaFile(outputFile.getPath());
					teststr = "Create output file: " + mediafile.getPath();
				} catch (IOException exception) {
					teststr = "Unable to create file: " + outputDirName;
				}
			} else {
				try {
					// Otherwise the empty file is created here; an IOException makes the result
					// null.
					mediafile.createNewFile();
					teststr = "Create output file: " + mediafile.getPath();
				} catch (IOException exception) {
					mediafile=null;
					teststr = "Unable to create file: " + outputDirName;
				}
			}
		}
		return mediafile;
	}

	/**
	 * Genearte filename of full image
	 * @param filedate Timestamp
	 * @return Path to full image
	 */
	public static String getRawFullImage(long filedate) {
    	// The timestamp is appended straight to the directory string with no separator added; a
    	// value of 1234 gives the directory string followed by "1234_thm.JPG".
    	EyeFiStorage objStorage=new EyeFiStorage(EyeFiAndroid.mContext);
    	String strImageGenDir=objStorage.getImageGenDir();
		return strImageGenDir + filedate + "_thm.JPG";
	}

	/**
	 * Genearte filename of thumbnail
	 * @param filedate Timestamp
	 * @return Path to thumbnail image
	 */
	public static String getRawThumbImage(long filedate) {
    	// Differs from getRawFullImage only in the "_smthm.JPG" suffix; rawDeleteImage removes
    	// both names.
    	EyeFiStorage objStorage=new EyeFiStorage(EyeFiAndroid.mContext);
    	String strImageGenDir=objStorage.getImageGenDir();
		return strImageGenDir + filedate + "_smthm.JPG";
	}
	
	/**
	 * Deletes both derived images for the timestamp, when present, under the same names
	 * getRawFullImage and getRawThumbImage build. It returns true whatever the deletes report.
	 */
	public static boolean rawDeleteImage(long lnTimeStamp) {
    	EyeFiStorage objStorage=new EyeFiStorage(EyeFiAndroid.mContext);
    	String strImageGenDir=objStorage.getImageGenDir();
		String strFileName = strImageGenDir + lnTimeStamp;
		String strFullImagePath=strFileName+"_thm.JPG";
		File objFile=new File(strFullImagePath);
		if (objFile.exists()) {
			objFile.delete();
		}
		String strThumbImagePath=strFileName+"_smthm.JPG";
		objFile=new File(strThumbImagePath);
		if (objFile.exists()) {
			objFile.delete();
		}
		return true;
	}

	
	/**
	 * initialize() maps every entry to MEDIA_TYPE_RAW, in upper and lower case.
	 */
	public static final String rlist[] = { "3FR", "ARW", "BAY", "CAP", "CR2",
			"DCR", "DCS", "DNG", "DRF", "ERF", "FFF", "K25", "KDC", "MEF",
			"MOS", "MPO", "MRW", "NEF", "NRW", "ORF", "PDF", "PEF", "PTX",
			"PXN", "R3D", "RAF", "RAW", "RW2", "RWL", "SR2", "SRF", "SRW",
			"TIF", "X3F" };
	
	/**
	 * initialize() maps these to MEDIA_TYPE_VIDEO; isSupportedVideo uses its own shorter list
	 * instead.
	 */
	public static final String vlist[] = { "ASF", "ASX", "AVI", "3GP", "FLV", "M4V", "MOV", "MP4", "MPG", "MTS", "WMV" };
	
	/**
	 * This is the high bit of a short, so its value is -32768 and it widens to a negative int;
	 * encodeMimeType ORs it onto another code.
	 */
	public static final short MEDIA_TYPE_NOTHUMB=(short) 0x8000;			// No thumbnail generation
	public static final short MEDIA_TYPE_JPEG=0x01;			// Photo, JPEG, or similar type
	public static final short MEDIA_TYPE_VIDEO=0x02;		// Video
	/**
	 * Shares its value with MEDIA_TYPE_RAW below, so the two are interchangeable in every switch
	 * and comparison.
	 */
	public static final short MEDIA_TYPE_OTHER=0x04;		// RAW
	public static final short MEDIA_TYPE_PNG=0x08;			// PNG Type
	public static final short MEDIA_TYPE_BMP=0x10;			// BMP Type
	public static final short MEDIA_TYPE_RAW=MEDIA_TYPE_OTHER;	// RAW Type
	/**
	 * The sum of three distinct bits, 0x01 + 0x02 + 0x04 = 7, the same as ORing JPEG, VIDEO and
	 * OTHER.
	 */
	public static final short ACCEPTABLE_TYPES=MEDIA_TYPE_JPEG+MEDIA_TYPE_VIDEO+MEDIA_TYPE_OTHER;
}
