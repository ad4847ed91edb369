package fi.bralanor.android.domain;

import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.android.utils.MediaFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class EyeFiTarProcessor implements EyeFiCardProtocolErrors {
	
	/**
	 * Creates a new, uniquely named ".el1" file in "<base>/elogs/". It returns null when no
	 * storage path exists or the file cannot be created.
	 */
	public static File getEventLogFile(String macFilename) {
		File eventLogFile = null;			
		// the part before the first dot is the prefix of the temp file
		String[] baseFileParts = macFilename.split("\\.");
		if (baseFileParts[0] != null) {
			String basePath = EyeFiAndroidUtils.getBaseStoragePath(true);
			if (basePath != null) {
				basePath = basePath 
								+ "/elogs/";
				try {
					// createTempFile needs a prefix of at least three characters, so the part of
					// macFilename before the first dot must be that long.
					eventLogFile = File.createTempFile(baseFileParts[0], ".el1", new File(basePath));
				} catch (IOException ioe) {
					// no event log file is returned
				}
			}
		}
		return eventLogFile;
		
	}


	/**
	 * @param eyefiFIS
	 * @param offset
	 * @return byte array from the inputstream at the given offset - should be 512 bytes
	 * 			or null if an error or end of file occurs
	 */
	public static byte[] getTarBytes(FileInputStream eyefiFIS, int offset) {
		// A negative offset reads from the channel's current position. Only one read is made, so
		// bytes past what it returned stay zero in the 512-byte array.
		byte[] retBytes = null;
		FileChannel eyeFiFIC = eyefiFIS.getChannel();
		ByteBuffer tarBB = ByteBuffer.allocate(512);
		int bytesRead = 0;
		try {
			if (offset >= 0) {
				eyeFiFIC.position((long) offset);
			}
			
			bytesRead = eyeFiFIC.read(tarBB);
			if (bytesRead != -1) {
				retBytes = tarBB.array();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	
		
		return retBytes;
	}
	
	// the output file is deleted on error so that no partial file is left behind
	public static MediaFile copyJpegOutOfTar(FileInputStream eyefiFIS, String targetFilePath, int dataOffset, int fileSize, long time) {
		FileChannel eyeFiFIC = eyefiFIS.getChannel();
		int returnStatus = EYEFI_CARD_SUCCESS;
		long srcFileSize;
		FileOutputStream fosJPEG = null;
		MediaFile mediaFile = null;
		int byteCount;

		try {
			srcFileSize = eyeFiFIC.size();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// EYEFI_CARD_ERROR_FILE_IO: nothing has been created yet
			return mediaFile;
		}

		// sanity check
		if ((dataOffset < 0) || (fileSize < 0)
				|| (srcFileSize <= ((long) dataOffset + (long) fileSize))) {
			return mediaFile;
		}
		
		byteCount = fileSize;

		mediaFile = EyeFiMediaInfo.getOutputFile(targetFilePath, time, false);
		if (mediaFile == null) {
			returnStatus = EYEFI_CARD_ERROR_NO_OUTFILE;
		} else {
			try {
				fosJPEG = new FileOutputStream(mediaFile);
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
				returnStatus = EYEFI_CARD_ERROR_NO_OUTSTREAM;
			}
		}
		
		FileChannel fcOut = null;
		if (returnStatus == EYEFI_CARD_SUCCESS) {
			fcOut = fosJPEG.getChannel();
			try {
				fcOut.position((long) 0);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				returnStatus = EYEFI_CARD_ERROR_SEEK_OUT;
			}
		}
		
		
		try {
			if (returnStatus == EYEFI_CARD_SUCCESS) {
				eyeFiFIC.transferTo(dataOffset, byteCount, fcOut);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			returnStatus = EYEFI_CARD_ERROR_IMAGE_COPY;
		} 

		// The stream is closed on both the success and the error paths, before the partial file is
		// deleted.
		if (fosJPEG != null) {
			try {
				fosJPEG.flush();
				fosJPEG.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		// cleanup by deleting the file if not successful and returning null
		if ((returnStatus != EYEFI_CARD_SUCCESS) && (mediaFile != null)) {
			mediaFile.delete();
			mediaFile = null;
		}
		
		return mediaFile;
	}

}
