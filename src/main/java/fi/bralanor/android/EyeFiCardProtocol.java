/*
 * Runs the receiving side of a camera card's HTTP/SOAP upload exchange, fed piece by piece with
 * raw socket bytes through processRawReceivedData. Headers are buffered first. SOAP requests then
 * go to handleSoapRequest, which parses XML tags into fields and builds a SOAP reply, while upload
 * requests stream their multipart body through parseUploadBody into a spool file. StartSession
 * must come first because it sets macAddress and snonce, which the GetPhotoStatus credential check
 * needs. GetPhotoStatus in turn sets fileSignature, fileSize, flags and deviceUpload, which the
 * upload depends on. Once the whole body is spooled, its digest is checked and the tar content is
 * unpacked and handed to a delivery recipient.
 */
package fi.bralanor.android;

import android.util.Log;

import fi.bralanor.android.domain.DeviceUpload;
import fi.bralanor.android.domain.EyeFiCardProtocolErrors;
import fi.bralanor.android.domain.EyeFiCardProtocolHeaders;
import fi.bralanor.android.domain.EyeFiTarProcessor;
import fi.bralanor.android.domain.HttpMultipart;
import fi.bralanor.android.utils.ExifInfo;
import fi.bralanor.android.utils.EyeFiAndroidUtils;
import fi.bralanor.android.utils.EyeFiMediaInfo;
import fi.bralanor.api.domain.EyeFiTarHeader;
import fi.bralanor.api.util.EyeFiDigestUtils;
import fi.bralanor.api.util.FileMessageDigest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance serves one connection's sequence of requests, and its fields carry session state
 * from StartSession through GetPhotoStatus to the upload body.
 */
public class EyeFiCardProtocol extends EyeFiCardProtocolHeaders implements EyeFiCardProtocolErrors {
	/**
	 * Fault codes that startSessionResponse places in the SOAP Fault value and also reports
	 * through connection.error.
	 */
	public final static int ERROR_SESSION_NOT_AUTHORIZED = 1001;
	public final static int ERROR_SESSION_NO_MAC = 1004;
	public final static int ERROR_SESSION_NO_NONCE = 1005;
	

	/**
	 * setThreadId appends the thread id to this value, so each call adds another bracketed suffix.
	 */
	String logTag = "EyeFiCardProtocol";
	
	/**
	 * Volatile so that reads from other threads see the latest state. A normal upload goes
	 * INITIALIZE, TRANSFERRING_DATA, RECEIVED, VALIDATED, COMPLETED, or ends in FAILED.
	 * handleSoapRequest compares another thread's state against the literals 0x20 and 0x40, so
	 * these values must not be renumbered.
	 */
	public volatile int uploadState = UPLOAD_STATE_INITIALIZE;
	public final static int UPLOAD_STATE_FAILED = -1;
	public final static int UPLOAD_STATE_INITIALIZE = 1;	
	public final static int UPLOAD_STATE_RECEIVED = 0x20;
	public final static int UPLOAD_STATE_TRANSFERRING_DATA = 0x10;
	public final static int UPLOAD_STATE_VALIDATED = 0x40;
	public final static int UPLOAD_STATE_COMPLETED = 0x80;
	
	/**
	 * Passed to findThread together with a file signature when looking for another thread handling
	 * the same file.
	 */
	public int threadId;
	
	
	
	/**
	 * Stored as the notify id inside uploadInfo, which is the object passed to every connection
	 * callback.
	 */
	public void setUploadId(int id) {		
		uploadInfo.setNotifyId(id);
	}
	
	public void setThreadId(int tid) {
		threadId = tid;
		logTag = logTag + "[" + tid + "]";
	}
	
	
	private IEyeFiCardMediaRecipient deliveryRecipient;
	private IEyeFiCardConnection connection;
	private IEyeFiCardConfigProvider configProvider;
	private IEyeFiCardUploadTracker uploadTracker;
	
	/**
	 * Setters take Object and cast, so an argument of the wrong type fails with ClassCastException
	 * here rather than at first use.
	 */
	public void setDeliveryRecipient(Object recipient) {
		deliveryRecipient = (IEyeFiCardMediaRecipient)recipient;
	}
	
	public void setConnectionStatus(Object connectionStatus) {
		connection = (IEyeFiCardConnection)connectionStatus;
	}		
	
	public IEyeFiCardMediaRecipient getDeliveryRecipient() {
		return deliveryRecipient;
	}
	
	public void setCardConfigProvider(Object configProvider) {
		this.configProvider = (IEyeFiCardConfigProvider)configProvider;
	}
			
	public IEyeFiCardConfigProvider getCardConfigProvider() {
		return configProvider;
	}
	
	public void setCardUploadTracker(Object uploadTracker) {
		this.uploadTracker = (IEyeFiCardUploadTracker)uploadTracker;
	}
	
	public IEyeFiCardUploadTracker getCardUploadTracker() {
		return uploadTracker;
	}

	// expected values from the camera
	String cnonce;
	/**
	 * Lowercase 32-hex-digit value from GetPhotoStatus, or null if malformed. It must equal the
	 * MD5 that createGetPhotoStatusResponse computes from mac, upload key and snonce.
	 */
	String credential;
	/**
	 * Reduced by the filename tag handler to its first two dot-separated parts, and used as the
	 * base name of the extracted image and log files.
	 */
	String fileName;
	/**
	 * Lowercase 32 hex digits or null. It names the spool file and is the key for upload tracker
	 * lookups and for duplicate-thread checks.
	 */
	String fileSignature;
	/**
	 * Total number of bytes to be spooled. Completion is detected when bytesWritten reaches it.
	 */
	long fileSize;
	/**
	 * Request flags. Bits 2 and 4 (mask 6) are compared with the tracker's recorded flags, and bit
	 * 4 selects delivery of the extracted image rather than the spool file.
	 */
	int flags;
	
	/**
	 * Server nonce issued by startSessionResponse and cleared by finish. While it is null the
	 * credential check cannot pass.
	 */
	private String snonce;
	/**
	 * Set only after GetPhotoStatus authenticates. Its hex bytes are appended to the integrity
	 * digest input.
	 */
	private String uploadKey;
	/**
	 * First 32 characters of the INTEGRITYDIGEST part's data. It stays null until that part is
	 * seen, and a null value fails validation.
	 */
	private String integrityDigest;

	
	/**
	 * Value of the Content-Length header, or -1 when it is absent or unparsable. A value of -1
	 * routes the request to the upload path.
	 */
	private int contentLength;
	/**
	 * Position in requestBuffer where the next search for the end of the headers starts.
	 */
	private int headerSearchPos;
	
	/**
	 * Recreated for every request. The request line is stored under key "POST" with the path as
	 * its value, and other lines are stored as name to value.
	 */
	private Hashtable<String, String> headers;
	
	
	private String boundary = null;
	/**
	 * Spool file for the current signature. It is kept after a failure so that a later
	 * GetPhotoStatus can resume from its length.
	 */
	private File spoolFile = null;

	String macAddress = null;
	private FileOutputStream spoolStream = null;
	/**
	 * Counts bytes in the spool file, including the offset already present when an upload resumes.
	 */
	private int bytesWritten = 0;
	/**
	 * Resume offset reported to the card in GetPhotoStatus. It is also used to compute
	 * expectedLength.
	 */
	private int offset = 0;
	/**
	 * Captured at construction and used both for response headers and as the transfer start time.
	 */
	private Date startTime = Calendar.getInstance().getTime();
	private int bodyBytesSeen;

	
	private String computedDigest = null;
	/**
	 * Denominator of the progress percentage, computed once the file part's data start is found.
	 */
	private int expectedLength = 0;
	
	
	/**
	 * Static so that all instances serialize unique-name selection, keeping two threads from
	 * picking the same output file.
	 */
	private static Object spoolLock = new Object();
	/**
	 * Guards the EXIF extraction so it runs at most once per instance.
	 */
	private boolean exifExtracted = false;
	/**
	 * Set when no recipient exists at extraction time, which makes finish skip its finishTransfer
	 * call.
	 */
	private boolean deliveryDisabled = false;
		
	
	RxUploadInfo uploadInfo = new RxUploadInfo();
	
	/**
	 * Maps lowercase tag names to the case numbers used by the parseTag switches. It is built once
	 * by the first constructed instance.
	 */
	static Map<String, Integer> tagIds;
	private int progress = 0;	
	/**
	 * Earliest time in milliseconds when the next unforced UI update may be sent. A value of 0
	 * means no update has been sent yet.
	 */
	private long nextUpdateTime = 0;
	/**
	 * Tracker record for this file, found or created in createGetPhotoStatusResponse. The upload
	 * path relies on it being set.
	 */
	private DeviceUpload deviceUpload;
	
	private HttpMultipart multipart = new HttpMultipart();
	
	/**
	 * Holds header and SOAP body text as ISO-8859-1 characters, one per byte, capped at 16384
	 * characters.
	 */
	private StringBuilder requestBuffer;
	/**
	 * Parser state: 0 new request, 1 reading headers, 2 SOAP body, 3 upload body, 4 body being
	 * discarded.
	 */
	private int parseState;
	/**
	 * Upload bytes held back as characters until the file part start or the trailing digest part
	 * can be located.
	 */
	private StringBuilder bodyBuffer;
	/**
	 * Stays -1 until the FILENAME part's data start is found, after which parseUploadBody writes
	 * incoming bytes straight to the spool.
	 */
	private int bodyStart;

	
	public EyeFiCardProtocol() {
		super();		
				
		if(tagIds == null) {
			tagIds = new HashMap<String, Integer>();
			tagIds.put("cnonce", 1);
			tagIds.put("credential", 2);
			tagIds.put("encryption", 3);
			tagIds.put("fileid", 4);
			tagIds.put("filename", 5);
			tagIds.put("filesignature", 6);
			tagIds.put("filesize", 7);
			tagIds.put("flags", 8);
			tagIds.put("geotag", 9);
			tagIds.put("macaddress", 10);
			tagIds.put("mergedelta", 11);
			tagIds.put("mode", 12);
			tagIds.put("offset", 13);
			tagIds.put("snonce", 14);
			tagIds.put("success", 15);
			tagIds.put("transfermode", 16);
			tagIds.put("transfermodetimestamp", 17);
			tagIds.put("upsyncallowed", 18);			
		}
		
		requestBuffer = new StringBuilder();
		parseState = 0;
		bodyBuffer = new StringBuilder();
	}	
	
	public String getFileSignature() {
		return fileSignature;
	}
			
	/**
	 * Exposes uploadState for other threads' duplicate checks.
	 */
	public final int rxState() {
		return uploadState;
	}

	
	
	
	
	/**
	 * The spool file is deleted only on COMPLETED, so a partial or failed upload remains on disk
	 * for a later resume at its length.
	 */
	public void cleanup() {				
		requestBuffer.setLength(0);
		if(spoolFile != null) {
			if(uploadState == UPLOAD_STATE_COMPLETED) {			
				Log.i(logTag, "Remove " + spoolFile.getName());
				spoolFile.delete();
			}
			spoolFile = null;
		}
	}
	
	
	
	/**
	 * Synchronized so that the stream close and state reset are not interleaved with another
	 * finish call. Clearing the nonces and mac means a new StartSession is needed before another
	 * credential check can succeed.
	 */
	public synchronized void finish() {		
		if(spoolStream != null) {
			try {spoolStream.flush();} catch (IOException e) {}
			try {spoolStream.close();} catch (IOException e) {}
			spoolStream = null;
			spoolFile = null;
		}
				
		if(!deliveryDisabled) {
			// Status code -100 marks a transfer closed by finish rather than by parseUploadBody's
			// own result.
			uploadInfo.setStatusCode(-100);
			uploadInfo.setCompletionStatus(true);
			connection.finishTransfer(uploadInfo);
		}
		
		if(deviceUpload != null) {
			deviceUpload.setInProgress(false);
			uploadTracker.updateUpload(deviceUpload);
		}
		
		snonce = null;		
		cnonce = null;
		macAddress = null;		
	}
	
	
	public void initialize() {		
	}
	
	
	/**
	 * Example: an update sent at time t sets nextUpdateTime to t+1000. An unforced call at t+500
	 * is throttled, while a forced one or one at t+1000 is not.
	 */
	private final boolean isUpdateThrottled(boolean forced) {
		long curTime = System.currentTimeMillis();
		if(!forced && nextUpdateTime > 0 && nextUpdateTime > curTime)
			return true;		
		return false;
	}
	
	private final void updateStatus(String status, boolean forced) {
		if(!isUpdateThrottled(forced)) {
			uploadInfo.setStatus(status);
			uploadInfo.uploadState = uploadState;
			connection.updateUI(uploadInfo);
			nextUpdateTime = System.currentTimeMillis() + 1000;
		}
	}

	
	

	/**
	 * Handles one chunk of upload body, using the first bufofs bytes of rxbuf. It returns "" while
	 * more data is needed, or a complete HTTP response once the file is finished or already
	 * complete. The first calls locate the FILENAME part. Middle chunks are appended directly to
	 * the spool. The chunk that reaches fileSize is buffered so the trailing INTEGRITYDIGEST part
	 * can be cut off and read before validation.
	 */
	private String parseUploadBody(byte[] rxbuf, int bufofs) {
		byte[] bytemap = rxbuf;
		String result = "";
		int copySize = bufofs;
	
	
		// check for the first body upload call
		if(bodyStart < 0) {
			// ISO-8859-1 maps each byte to exactly one character, so string indexes equal byte
			// offsets and converting back yields the original bytes.
			try {bodyBuffer.append(new String(bytemap, 0, copySize, "ISO-8859-1"));}
			catch (UnsupportedEncodingException e) {}
	
			int ofs = -1;
			// Searches for a boundary line that sits at the buffer start or right after CRLF and
			// whose part header is the FILENAME one. The header must begin at
			// ofs+4+boundary.length, which skips "--", the boundary and CRLF; for boundary "abc"
			// that is 7 characters.
			do {
				ofs = bodyBuffer.indexOf("--" + boundary + "\r\n", ofs + 1);				
				if(ofs < 0 ||
						(ofs == 0 ||
								(bodyBuffer.charAt(ofs-2) == '\r' && bodyBuffer.charAt(ofs-1) == '\n')) &&
								bodyBuffer.indexOf("Content-Disposition: form-data; name=\"FILENAME\"", ofs) == ofs+4+boundary.length())
					break;								
			} while(true);
			
			// Until the part start arrives, everything stays in bodyBuffer and "" is returned so
			// the next chunk is appended to it.
			if(ofs < 0)
				return result;
			
			// The file data starts after the blank line that ends the part headers. Everything
			// before it is removed from the buffer.
			bodyStart = bodyBuffer.indexOf("\r\n\r\n", ofs);
			if(bodyStart < 0)
				return result;
			bodyStart += 4;
			bodyBuffer.delete(0, bodyStart);						
			uploadState = UPLOAD_STATE_TRANSFERRING_DATA;
			connection.startBody(uploadInfo);
			
			// Example: offset 0, contentLength 1000 and bodyStart 200 give an expected length of
			// 800 for the progress calculation.
			expectedLength = offset + contentLength - bodyStart;
			
			// What remains after the part headers becomes this call's data to write, replacing the
			// caller's buffer.
			try {bytemap = bodyBuffer.toString().getBytes("ISO-8859-1");
				copySize = bodyBuffer.length();				
			} catch(UnsupportedEncodingException e) {				
			}			
			bodyBuffer.setLength(0);						
		}		
		
		
		
		if(deviceUpload == null) {
			Log.e(logTag, "Unable to setup a new upload");
		} else if(deviceUpload.isComplete()) {
			uploadInfo.setCompletionStatus(true);
			uploadInfo.setProgress(100);			
			deviceUpload.setComplete(true);
			
			Log.i(logTag, "Re-upload completed: filelen=" + bytesWritten);
			uploadInfo.setStatusCode(0);			
			connection.finishTransfer(uploadInfo);
			deviceUpload.setTransferEndTime(System.currentTimeMillis());
			uploadState = UPLOAD_STATE_COMPLETED;
			EyeFiAndroid.incrementCardUploadCount(false);
			result = createUploadResponse(true);
		} else {
		    try {
		        
		        // The spool file is opened in append mode, so on resume new data lands after the
		        // offset bytes already kept.
		        if(spoolFile == null) {
		        	spoolFile = createSpoolFile();		        	
		        	
		        	deviceUpload.setPath(spoolFile.getPath());
		        	uploadTracker.updateUpload(deviceUpload);
		        }
		        
		        if(spoolStream == null)
		            spoolStream = new FileOutputStream(spoolFile, true);
		        
		    } catch (IOException e) {
		        return result;
		    }
		    

			
			// Starts buffering when this chunk reaches the end of the file data, or when an
			// earlier tail is still waiting, so the digest part can be found intact.
			if(bytesWritten + copySize >= fileSize || bodyBuffer.length() > 0) {				
				try {bodyBuffer.append(new String(bytemap, 0, copySize, "ISO-8859-1"));}
				catch (UnsupportedEncodingException e) {}

				int ofs = -1;
				do {
					ofs = bodyBuffer.indexOf("--" + boundary + "\r\n", ofs + 1);
					// Accepts a boundary line only if it follows CRLF and begins the
					// INTEGRITYDIGEST part.
					if(ofs < 0 ||
							bodyBuffer.charAt(ofs-2) == '\r' && bodyBuffer.charAt(ofs-1) == '\n' &&
							bodyBuffer.indexOf("Content-Disposition: form-data; name=\"INTEGRITYDIGEST\"", ofs) == ofs+4+boundary.length())
						break;								
				} while(true);
				
				// Returning "" leaves the text in bodyBuffer, so the next chunk is searched
				// together with it.
				if(ofs < 0) {
					return "";
				}
			
				
				// may not be here yet, wait for rest of text
				int minicount = 0;	
				// Length from the boundary line to the digest text: "--", boundary, CRLF, the
				// 54-character part header and the blank line. With a 10-character boundary that
				// is 72, so ofs+104 characters must be buffered to hold the 32-digit digest.
				minicount += 2 + boundary.length();
				minicount += 2;
				minicount += "Content-Disposition: form-data; name=\"INTEGRITYDIGEST\"".length();
				minicount += 4;
																
				int start = minicount + ofs;
				if(start + 32 > bodyBuffer.length())
					return "";
				
				
				String s1;
				try {s1 = bodyBuffer.substring(ofs);} catch(Exception e) {return result;}
				
				// The first blank line after the boundary ends the part headers, so the second
				// piece starts with the digest.
				String[] pair = s1.split("\r\n\r\n");
				if(pair.length <= 1)
					return "";
			
				// This local shadows the offset field and only feeds the skipInfo text.
				int offset = pair[0].length() + 4;
					
				
				integrityDigest = pair[1].substring(0, 32);						
				String skipInfo = "Skip = " + offset + ", indigest=" + integrityDigest;
				
				
				
			
				// trim off the stuff that comes before the digest data
				bodyBuffer.setLength(ofs - 2);

				
				try {bytemap = bodyBuffer.toString().getBytes("ISO-8859-1");
					copySize = bodyBuffer.length();				
				} catch(UnsupportedEncodingException e) {}
				
				bodyBuffer.setLength(0);
			}
				
			
			try {
			    if(copySize > 0) {
			        spoolStream.write(bytemap, 0, copySize);
		            spoolStream.flush();
		            bytesWritten += copySize;
			    }

			    // we write 128K bytes, then handle the metadata
			    if(!exifExtracted && bytesWritten > 128 * 1024) {
			    	if(deliveryRecipient != null) {
			    		ExifInfo info = deliveryRecipient.extractEXIFThumbnail(spoolFile.getPath());
				

				        if(info.thumbpath != null) {
				        	uploadInfo.setThumbpath(info.thumbpath);
				        }
				        if(info.orientation != null) {
				        	uploadInfo.orientation = info.orientation.shortValue();
				        }
			    	}
			        
			        exifExtracted = true;
			    }
			} catch (IOException e) {				
				return result;
			}

			
			if(bytesWritten < fileSize) {
				// Example: 400 bytes written of an expected 800 gives progress 50.
				progress = (int) (((float)bytesWritten / (float)expectedLength) * 100);
				
				uploadInfo.setProgress(progress);
					
				int tmpsize = bytesWritten;
				if(!isUpdateThrottled(false)) {
					boolean forced = false;
					updateStatus("received bytes: " + tmpsize, forced);
				}					
				
				return "";
			} else {					
				// should be exactly the expected # of bytes
				int ecode = -1;
				
				try {
					spoolStream.close();
					spoolStream = null;
					
					uploadState = UPLOAD_STATE_RECEIVED;
					// validate integrity
					ecode = extractPhotoBostBody();
				} catch(IOException e) {e.printStackTrace();}
				
				// On success the request flags are merged into the tracker's flags, so a later
				// GetPhotoStatus with the same bits reports the upload as already complete.
				if(ecode == 0) {														
				    deviceUpload.setComplete(true);
				    deviceUpload.setFlags(deviceUpload.getFlags() | flags);
								    
				    uploadInfo.setProgress(100);
					
					Log.i(logTag, "Upload completed: filelen=" + bytesWritten + " expected len: " + expectedLength);
					uploadState = UPLOAD_STATE_COMPLETED;
					deviceUpload.setTransferEndTime(System.currentTimeMillis());
					uploadTracker.updateUpload(deviceUpload);
					EyeFiAndroid.incrementCardUploadCount(true);
					result = createUploadResponse(true);
				} else {
					uploadInfo.setStatusCode(ecode);
					
					Log.e(logTag, "Upload failed(" + ecode + ")");
					connection.finishTransfer(uploadInfo);
					
					deviceUpload.setTransferEndTime(0);
					uploadState = UPLOAD_STATE_FAILED;
					uploadTracker.updateUpload(deviceUpload);
					result = createUploadResponse(false);
				}				
			}			
		}
		
		return result;
	}
	
	
	
	
	
	
	
	/**
	 * The request line "POST /path HTTP/1.1" is stored as "POST" mapped to "/path".
	 * matches("POST") requires the whole first token to be POST. Other lines are split on ": ", so
	 * a value that itself contains ": " keeps only its first piece.
	 */
	public void extractHeaders(String[] list) {		
		for(int i=0; i<list.length; i++) {
			
			String[] ss = list[i].split(" ");
		
			if(ss.length >= 2 && ss[0].matches("POST")) {			
				headers.put(ss[0], ss[1]);				
			} else {
				ss = list[i].split(": ");				
				if(ss.length >= 2) {
					headers.put(ss[0], ss[1]);
				}
			}
		}
	}
	
	
	
	/**
	 * Builds the path base/spool/card/<mac>/<signature>. An existing file is reused so that a
	 * resume appends to it. It returns null if there is no storage path or if the folder or the
	 * file cannot be created.
	 */
	private File createSpoolFile() {
		File outputFile = null;
		// look for SD card
		String baseFilePath = EyeFiAndroidUtils.getBaseStoragePath(true);
		if(baseFilePath != null) {
			String path = baseFilePath + "/spool/";
			path += "card/";
			path += macAddress;
			File folder = new File(path);
			if(folder.isDirectory() || folder.mkdirs()) {
				path += "/" + fileSignature;									
				outputFile = new File(path);
				if(!outputFile.exists()) {
					try {
						outputFile.createNewFile();
					} catch (java.io.IOException e) {
						outputFile = null;
					}
				}				
			}
		}
		
		return outputFile;
	}
	
	
	/**
	 * The naming is delegated to getUniqueOutputFile and done under spoolLock, so concurrent
	 * uploads of the same file name get distinct files. It returns null if the file cannot be
	 * created.
	 */
	private File createUniqueSpoolFile(String outputName) {
		File outputFile = null;
		
		synchronized(spoolLock) {
			
			// look for SD card
			String baseFilePath = EyeFiAndroidUtils.getBaseStoragePath(true);
			if(baseFilePath != null) {
				String path = baseFilePath + "/spool/";
				path += "card/";
				path += macAddress;
				File folder = new File(path);
				if(folder.isDirectory() || folder.mkdirs()) {
					
					outputFile = EyeFiMediaInfo.getUniqueOutputFile(path, outputName);
						
					try { 
						outputFile.createNewFile();
					} catch(IOException e) {
						Log.e(logTag, "Unable to create file: " + path);
						outputFile = null;
					}
				}
			}
		}
		
		return outputFile;
	}
	
	
	
	
	
	/**
	 * The digest is computed by calcIntegrityDigest over the first fsize bytes, then the upload
	 * key's bytes are appended and the hex result must match indigest exactly. Files over 16 MiB
	 * extend the connection's processing time to ten minutes before hashing.
	 */
	public boolean validateIntegrityCheck(FileInputStream fis, String indigest, String uploadKey, long fsize) {
        FileMessageDigest digester = new FileMessageDigest();
        boolean success = true;
        
        if(!digester.setDigestType("MD5")) {
            Log.e(logTag, "Unable to get MD5 digest instance");
            success = false;
        } else {
        
        	if(fsize > 16 * 1048576) {
        		connection.setProcessingTime(10 * 60 * 1000);
        	}
        	
            digester.setMaxLength(fsize);                
            digester.reset();
                                    
            EyeFiDigestUtils.calcIntegrityDigest(fis, 0/*offset*/, fsize, digester);
            digester.update(EyeFiDigestUtils.hexStringToByteArray(uploadKey));
            computedDigest = digester.getDigestHex();

            if(!computedDigest.equals(indigest)) {
                success = false;
                Log.e(logTag, "Integrity failed: " + computedDigest + " vs " + indigest);                        
                Log.e(logTag, " input file sz: " + fsize);
            }
        }
        return success;
	}
	
	
	/**
	 * Validates the spool and unpacks its tar content. The result codes are 0 for success, -1 for
	 * I/O, -3 when the image file cannot be opened, -5 for reposition failure, -6 for a bad tar
	 * header, -7 when the recipient refuses, and -10 for an integrity failure. Each while(ok)
	 * block runs once and serves as a breakable block.
	 */
	public int extractPhotoBostBody() {		
		updateStatus("File received, validating...", true);
		
		FileInputStream spoolFIS = null;		
		int status = 0;		
		FileOutputStream imageStream = null;
		FileOutputStream logStream = null;
		File logFile = null;
		File imageFile = null;		

		FileChannel spoolChannel = null;
		boolean ok = true;		
		long filepos = 0;
		EyeFiTarHeader hdr = null;
		
		while(ok) {
			try {					
				spoolFIS = new FileInputStream(spoolFile);				
				spoolChannel = spoolFIS.getChannel();
				
			} catch (IOException e) {			
				e.printStackTrace();
				status = -1;				
				break;
			}	

			// An integrity failure deletes the spool file, so a retry of this file starts again
			// from zero.
			if(integrityDigest == null || !validateIntegrityCheck(spoolFIS, integrityDigest, uploadKey, fileSize)) {
				Log.e(logTag, "Integrity failed - remove download");
				try {spoolFIS.close(); spoolFIS = null;} catch (IOException e) {}
				spoolFile.delete();
				spoolFile = null;
				status = -10;
				break;
			}			
			// 0x40 is UPLOAD_STATE_VALIDATED, the value that makes a duplicate GetPhotoStatus for
			// this file return no response.
			uploadState = 0x40;
			try {spoolChannel.position(0);}
			catch (IOException e) {e.printStackTrace(); status = -5; break;}
						
			
			// Reads the first tar header. filepos tracks the header bytes consumed so the next
			// header can be located.
			byte[] tarData = EyeFiTarProcessor.getTarBytes(spoolFIS, 0);
			if(tarData == null) {
				status = -6;
				break;
			}
			filepos += tarData.length;

			try {hdr = new EyeFiTarHeader(tarData);}
			catch(IllegalArgumentException iae) {status = -6; break;}
							
			hdr.debugPrint();
			
			imageFile = createUniqueSpoolFile(fileName);
						
			try {imageStream = new FileOutputStream(imageFile);}
			catch(FileNotFoundException fnf) {fnf.printStackTrace();status = -3;break;}
		
			// copy the file data portion into image file
			try {				
				FileChannel fc = imageStream.getChannel();
						
				// Copies hdr.size bytes from the current position in steps of at most 2 MiB,
				// advancing by what transferTo reports, since one transfer may move fewer bytes.
				long bytesRemaining = hdr.size;				
				long xfered = 0;
				final long chunkSize = 2 * 1048576;
				long xfersize;
				
				long startpos = spoolChannel.position();
				long endpos = startpos + bytesRemaining;
				long curpos = startpos;
				while(curpos < endpos) {				
					xfersize = endpos - curpos < chunkSize ? endpos - curpos : chunkSize;					
					xfered = spoolChannel.transferTo(curpos, xfersize, fc);
					curpos += xfered;
				}				
			} catch(IOException e) {e.printStackTrace(); status = -1;imageFile.delete();imageFile=null;break;}
			
			// flush the output and set the timestamp
			try {imageStream.flush();} catch (IOException e) {e.printStackTrace();status=-1;break;}
	
			java.util.Calendar cal = java.util.Calendar.getInstance();			
			// Tar mtime is in seconds. Subtracting the local zone offset treats the stored time as
			// local wall-clock time.
			imageFile.setLastModified(hdr.getMTime() * 1000 - cal.getTimeZone().getOffset(java.lang.System.currentTimeMillis()));
						
			break;
		}
		
		ok = true;	
		while(ok) {		
			if(imageStream != null) {
				try {imageStream.close();imageStream=null;}
				catch(IOException e) {e.printStackTrace(); status = -1;}
			}

			if(status != 0)
				break;
						
			
			if(spoolChannel != null) {
				// Rounds the data size up to the 512-byte tar block: a size of 1000 gives a pad of
				// 1024. header length + pad is then the position of the next header.
				long pad = (hdr.size + 0x1ff)&(~0x1ff);
				try {spoolChannel.position(filepos + pad);}
				catch(IOException e) {e.printStackTrace();break;}
			}
			
			byte[] bytez = EyeFiTarProcessor.getTarBytes(spoolFIS, -1);
			if(bytez == null) {
				Log.e(logTag, "No log file or invalid");
				break;
			}
			// check if the file was empty
			int slot = 0;
			while(slot < bytez.length) {
				if(bytez[slot] != (byte)0)
					break;
				++slot;
			}
			if(slot >= bytez.length)
				break;

				
			EyeFiTarHeader loghdr;				
			try {loghdr = new EyeFiTarHeader(bytez);}				
			catch(IllegalArgumentException iae) {break;}
			loghdr.debugPrint();

			logFile = createUniqueSpoolFile(fileName + ".log");
			
			try {logStream = new FileOutputStream(logFile);}
			catch(FileNotFoundException fnf) {fnf.printStackTrace(); break;}
			
			// copy the file data portion into log file
			try {						
				FileChannel fc = logStream.getChannel();
								
				// Copies the log data in a single transfer from the position just after its
				// header.
				spoolChannel.transferTo(spoolChannel.position(), loghdr.size, fc);
			} catch(IOException e) {e.printStackTrace();logFile.delete();logFile = null;break;}
			
			// flush the output and set the timestamp
			try {logStream.flush();} catch (IOException e) {break;}					
			// The log file's timestamp comes from the image header's mtime, not from the log
			// header's.
			logFile.setLastModified(hdr.getMTime() * 1000 - TimeZone.getDefault().getOffset(java.lang.System.currentTimeMillis()));
			deviceUpload.setEventLogPath(logFile.getAbsolutePath());				
			
			break;
		}
										
		if(logStream != null)
			try {logStream.close();} catch (IOException e) {}
		
		if(spoolFIS != null)
			try {spoolFIS.close();} catch (IOException e) {}
		
		// With flag bit 4 the recipient gets the extracted image and log path. Otherwise it gets
		// the spool path and the extracted image is deleted. A true return from takeDelivery keeps
		// the files and returns 0. If it returns false, the extracted files are removed and status
		// becomes -7.
		if(status == 0) {
			if(deliveryRecipient != null) {
				if((flags & 4) != 0) {
					if(deliveryRecipient.takeDelivery(deviceUpload, imageFile.getAbsolutePath(), logFile != null ? logFile.getAbsolutePath() : null, flags))
						return status;
				} else {
					// let the ultimate recipient extract the file
					if(deliveryRecipient.takeDelivery(deviceUpload, spoolFile.getAbsolutePath(), null, flags)) {
						imageFile.delete();
						return status;
					}
				}
			}

			imageFile.delete();					
			if(logFile != null)
				logFile.delete();
			
			if(deliveryRecipient != null) {
				status = -7;
			} else {
				// there is no recipient, turn off handling
				deliveryDisabled = true;
			}
		}
		
		return status;
	}
	
	
	
	
	
	/**
	 * Returns the new length, 0 when truncation failed and the file was deleted instead, -1 when
	 * that delete also failed, and 0 when the file could not be opened.
	 */
	private int truncateFile(String fileName, int truncateTo) {
		int status = 0;
		File file = new File(fileName);
		while(true) {
			try {
				RandomAccessFile f = new RandomAccessFile(file, "rw");
				try {f.setLength(truncateTo); status = truncateTo;}
				catch(IOException e) {
					Log.e(logTag, "Truncate failed, delete file " + fileName);
					status = file.delete() ? 0 : -1; 
				}				
				try {f.close();} 
				catch(IOException e) {}
				
				break;
			} catch (FileNotFoundException e) {
								
				break;
			}
			
		}
		return status;
	}
	
	

	   
	
	
	
	/**
	 * Builds a full HTTP response: status line, generated headers sized to the SOAP body, then the
	 * body with the success flag.
	 */
	public final String createUploadResponse(boolean success) {
		StringBuilder data = new StringBuilder(300);
		
		data.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		data.append("<SOAP-ENV:Envelope " + "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		data.append(String.format("<SOAP-ENV:Body><%s xmlns=\"EyeFi/SOAP/EyeFilmService\">", "UploadPhotoResponse"));
		data.append("<success>" + success + "</success>");		
		data.append(String.format("</%s></SOAP-ENV:Body></SOAP-ENV:Envelope>", "UploadPhotoResponse"));
		StringBuilder headers = createResponseHeader(startTime, data.toString().length());
		
		StringBuilder response = new StringBuilder(300);
		response.append("HTTP/1.1 200 OK\r\n");
		response.append(headers);
		response.append(data);
		
		String msg = "uploadResponse: " + response.toString();
		
		return response.toString();
	}	

	
	
	
	/**
	 * Text is reported with the name of the most recently opened element, and only until an end
	 * tag appears. Because the parser is namespace aware, names are local names without prefixes.
	 * It returns false on a parse or read error.
	 */
	private boolean parseXml(String data, TagListener listener) {		
		boolean ok = true;

		try {
					
			XmlPullParserFactory pf = XmlPullParserFactory.newInstance();
			pf.setNamespaceAware(true);
			XmlPullParser xpp = pf.newPullParser();		
			StringReader reader = new StringReader(data);
			xpp.setInput(reader);		
			int event = xpp.getEventType();
			boolean currentTag = false;
			String currentTagStr = "";
			
			
			while (event != XmlPullParser.END_DOCUMENT) {            
				if (event == XmlPullParser.START_TAG)
				{
					currentTag = true;
					currentTagStr = xpp.getName();
	
				} else if (event == XmlPullParser.END_TAG) {
					currentTag = false;					
					currentTagStr = "";
					
				} else if (event == XmlPullParser.TEXT)
				{
					if(currentTag)						
						listener.parseTag(currentTagStr, xpp.getText());
				}
				event = xpp.next();
	        }
		    
		    
		} catch (XmlPullParserException e) {
	        Log.e(logTag, "xml pull parser exception");
	        ok = false;
		} catch (IOException e) {			
			Log.e(logTag, "io exception");
			ok = false;
		}
		
		return ok;
	}
	
	public String createGetPhotoStatusResponse() {
		
		long phpFileId = -1;
		// The expected credential is the MD5 over the hex bytes of the colon-free mac, the upload
		// key and snonce, so a missing key or nonce always gives status 1.
		String uploadKey = configProvider.getUploadKey(macAddress);
		offset = 0;
		int status = 0;
		
		String temp = null;
		if(uploadKey != null && snonce != null) {
			temp = macWithoutColons() + uploadKey + snonce;
			temp = EyeFiDigestUtils.md5Hex(EyeFiAndroidUtils.getHexBytes(temp));
		}
		
		
		if(credential == null || !credential.equals(temp))
			status = 1;
		
		
		String result = null;
		
		
		while(true) {			
			if(uploadKey == null || status != 0)
				break;
			
			this.uploadKey = uploadKey;
						
			deviceUpload = uploadTracker.getUpload(fileSignature);
			if(deviceUpload != null) {
				// The file counts as complete when every requested bit among 2 and 4 is already in
				// the tracker's flags. Flags 6 against a tracked 6 gives 0, meaning complete.
				// Flags 6 against a tracked 2 leaves 4, meaning a resume.
				if((flags & ~deviceUpload.getFlags() & 6) == 0) {
									
					Log.i(logTag, "Upload already complete");
					// Reporting an offset equal to fileSize tells the card that nothing remains,
					// and parseUploadBody then takes its already-complete branch.
					offset = (int)fileSize;
					flags = 0;
					deviceUpload.setComplete(true);					
					
				} else {
					spoolFile = createSpoolFile();
					offset = (int) spoolFile.length();
					Log.i(logTag, "In-progress upload, have " + offset + " need " + deviceUpload.getFileSize());
					if(offset != deviceUpload.getFileSize()) {						
						
						// truncate to a 4K block boundary
						int rem = offset & (~0xfff);
						if(offset != rem) {
							offset = truncateFile(spoolFile.getPath(), rem);
							if(offset >= 0)
								spoolFile = new File(spoolFile.getPath());
						}
						
					}
					
					// clear complete bits
					flags &= ~(deviceUpload.getFlags() & 6);
					deviceUpload.setComplete(false);
					deviceUpload.setPath(spoolFile.getPath());
					uploadTracker.updateUpload(deviceUpload);
				}
				
				phpFileId = deviceUpload.getFileId();
				
				Log.i(logTag, "FileID=" + phpFileId + ", Offset=" + offset);
					
				// Starting bytesWritten at the resume offset makes the completion test against
				// fileSize count the kept bytes.
				bytesWritten = offset;
			}
						
			if(deviceUpload == null) {
				Log.i(logTag, "New file " + fileName);
				
				boolean updatedUploadInfo = false;
				
				if(deviceUpload == null) {
					deviceUpload = new DeviceUpload();
					deviceUpload.setMac(macAddress);
					deviceUpload.setFileName(fileName);
					
					deviceUpload.setSignature(fileSignature);
					 
					deviceUpload.setFileSize((int)fileSize);										
					
					deviceUpload.setFlags(0);
					deviceUpload.setSyncStatus(1);
					deviceUpload.setTransferStartTime(startTime.getTime());					
					deviceUpload.setInProgress(true);		
					
					// startTransfer is reported only if the tracker accepted the new record.
					updatedUploadInfo = uploadTracker.addUpload(deviceUpload);						
				}
				
				if(updatedUploadInfo) {
					connection.startTransfer(uploadInfo);					
				}
				
				phpFileId = deviceUpload.getFileId();
				
				
				offset = 0;
			}
			
							
			break;
		}
		
		
		StringBuilder data;

		// On success the reply carries the tracker's file id, the resume offset and a mode of 0.
		if(uploadKey != null && status == 0) {
			data = new StringBuilder();
			data.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			data.append("<SOAP-ENV:Envelope " + "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		
			data.append(String.format("<SOAP-ENV:Body><%s xmlns=\"EyeFi/SOAP/EyeFilmService\">", "GetPhotoStatusResponse"));
			data.append("<fileid>" + phpFileId + "</fileid><offset>" + offset + "</offset><mode>" + 0 + "</mode>");
			data.append(String.format("</%s></SOAP-ENV:Body></SOAP-ENV:Envelope>", "GetPhotoStatusResponse"));
			
			StringBuilder headers = createResponseHeader(startTime, data.length());
			StringBuilder response = new StringBuilder();
			response.append("HTTP/1.1 200 OK\r\n");						
			response.append(headers);
			response.append(data);
			
			String msg = "createGetPhotoStatusResponse: " + response.toString();
			
			result = response.toString();
		} else {
			if(status != 0) 
				connection.credentialMismatch(macAddress);
			
			data = new StringBuilder();
			data.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			data.append("<SOAP-ENV:Envelope " + "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">");
			data.append("<SOAP-ENV:Body><SOAP-ENV:Fault>");
			// The fault code is 1002 when space is available and 1003 when it is not.
			if(uploadTracker.spaceAvailable(fileSize))
				data.append("<SOAP-ENV:Code><SOAP-ENV:Value>1002</SOAP-ENV:Value></SOAP-ENV:Code><SOAP-ENV:Reason><SOAP-ENV:Text xml:lang=\"en-US\">Authentication failure</SOAP-ENV:Text></SOAP-ENV:Reason>");
			else
				data.append("<SOAP-ENV:Code><SOAP-ENV:Value>1003</SOAP-ENV:Value></SOAP-ENV:Code><SOAP-ENV:Reason><SOAP-ENV:Text xml:lang=\"en-US\">No space available</SOAP-ENV:Text></SOAP-ENV:Reason>");
			data.append("</SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");

			StringBuilder headers = createResponseHeader(startTime, data.toString().length()); 
			
			StringBuilder response = new StringBuilder();
			response.append("HTTP/1.1 200 OK\r\n");						
			response.append(headers);
			response.append(data);
			
			result = response.toString();
		}
		
		return result;
	}
		
	
	
	
	
	/**
	 * Expects the dash-separated form "aa-bb-cc-dd-ee-ff" produced by the StartSession handler,
	 * taking the two characters at each of positions 0, 3, 6, 9, 12 and 15.
	 */
	private String macWithoutColons() {
	    return macAddress == null ? null :
		macAddress.substring(0,2) +
		macAddress.substring(3,5) +
		macAddress.substring(6,8) +
		macAddress.substring(9,11) +
		macAddress.substring(12,14) +
		macAddress.substring(15,17);
	}


	/**
	 * Callback that parseXml uses to receive each tag name with its text.
	 */
	interface TagListener {
		public void parseTag(String tag, String text);
	}
	
	
	/**
	 * The credential returned to the card is the MD5 over the hex bytes of the colon-free mac,
	 * cnonce and upload key. A fresh snonce is made from 16 seed bytes for the later
	 * GetPhotoStatus check. The checks run in order: missing key, then missing mac, then missing
	 * cnonce.
	 */
	public String startSessionResponse() {
		String credentialDigest = null;
		int status = 0;
		
		String uploadKey = configProvider.getUploadKey(macAddress);
		String errorString = null;
		if(uploadKey == null) {
			status = ERROR_SESSION_NOT_AUTHORIZED;
			errorString = "Agent is not authorized to receive pictures";
		} else if (macAddress == null) {
			status = ERROR_SESSION_NO_MAC;
			errorString = "No mac address provided in StartSession";
		} else if(cnonce == null) {
			status = ERROR_SESSION_NO_NONCE;
			errorString = "No cnonce provided in StartSession";
		} else {			
			credentialDigest = macWithoutColons() + cnonce + uploadKey;			
			credentialDigest = EyeFiDigestUtils.md5Hex(EyeFiAndroidUtils.getHexBytes(credentialDigest));
		}
				
		StringBuilder data = new StringBuilder();
				data.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				data.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		
				if(status == 0) {					
					Integer transferMode = configProvider.getTransferMode(macAddress);
					Long transferModeTimestamp = configProvider.getTransferModeTimestamp(macAddress);	
					snonce = EyeFiDigestUtils.md5Hex(SecureRandom.getSeed(16));
					
					data.append(String.format("<SOAP-ENV:Body><%s xmlns=\"EyeFi/SOAP/EyeFilmService\">", "StartSessionResponse"));
					data.append("<credential>" + credentialDigest + "</credential>");
					data.append("<snonce>" + snonce + "</snonce>");
					data.append("<transfermode>");
					data.append(transferMode.toString());
					data.append("</transfermode>");
					data.append("<transfermodetimestamp>");
					data.append(transferModeTimestamp.toString());
					data.append("</transfermodetimestamp>");
					data.append("<upsyncallowed>1</upsyncallowed>");
					data.append(String.format("</%s></SOAP-ENV:Body></SOAP-ENV:Envelope>", "StartSessionResponse"));
				} else {					
					Log.e(logTag, errorString);

					data.append("<SOAP-ENV:Body><SOAP-ENV:Fault>");
					data.append("<SOAP-ENV:Code><SOAP-ENV:Value>" + status + "</SOAP-ENV:Value></SOAP-ENV:Code>");
					data.append("<SOAP-ENV:Reason><SOAP-ENV:Text xml:lang=\"en-US\">");
					data.append(errorString);
					data.append("</SOAP-ENV:Text></SOAP-ENV:Reason>");
					data.append("</SOAP-ENV:Fault>");
					
					data.append("</SOAP-ENV:Body></SOAP-ENV:Envelope>");
					
					connection.error(status);
				}
		StringBuilder headers = createResponseHeader(startTime, data.toString().length());
		StringBuilder response = new StringBuilder();
		response.append("HTTP/1.1 200 OK\r\n");						
		response.append(headers);
		response.append(data);
		
		String msg = "startSessionResponse: " + response.toString();
		
		return response.toString();
	}


	/**
	 * Parses the buffered SOAP body according to the SOAPAction header. It returns the response
	 * text, or "" when the action is unknown, the XML fails or a duplicate upload is still being
	 * handled. The while(true) runs once as a breakable block.
	 */
	private String handleSoapRequest() {
		String result = "";
		
		String soapHeader = "";
		while(true) { 
			soapHeader = headers.get("SOAPAction");
			if(soapHeader == null)
				break;
			String s = "SoapAction == " + soapHeader;
	
			if(soapHeader.equals("\"urn:StartSession\"")) {				
				boolean ok = parseXml(requestBuffer.toString(), new TagListener() {												

					@Override
					public void parseTag(String tag, String text) {
						switch((int)tagIds.get(tag)) {
						case 1 /*"cnonce"*/:
							cnonce = text.trim().toLowerCase();
							// Only a value of exactly 32 lowercase hex digits is kept; anything
							// else leaves cnonce null and the session is refused.
							if(!Pattern.compile("^[0-9a-f]{32}$").matcher(cnonce).matches()) {
								cnonce = null;																
							}
							break;						
						case 16: /*transfermode*/
						{
							int temp = -1;
							try {
								temp = Integer.parseInt(text);
								Log.i(logTag, "StartSession tag: name = \"" + tag + "\"  text = \"" + Integer.toHexString(temp) + "\"");
							} catch (Exception e) {
								Log.i(logTag, "StartSession tag: name = \"" + tag + "\"  text = \"" + text + "\"");
							}
							break;
						}
						case 10 /*"macaddress"*/:
							Log.i(logTag, "StartSession tag: name = \"" + tag + "\"  text = \"" + text + "\"");
							// Twelve hex digits are normalized to dash-separated pairs. Any other
							// form leaves macAddress null, so StartSession fails with
							// ERROR_SESSION_NO_MAC.
							macAddress = text.trim().toLowerCase();
							Pattern p = Pattern.compile("^([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})([0-9a-f]{2})$");
							
							Matcher m = p.matcher(macAddress);
							if(!m.matches())
								macAddress = null;
							else
								macAddress = m.group(1) + "-" + m.group(2) + "-" + m.group(3) +
											  "-" + m.group(4) + "-" + m.group(5) + "-" + m.group(6);
							break;
						}
					}											
				});
				
				result = ok ? startSessionResponse() : "";
				
			} else if(soapHeader.equals("\"urn:GetPhotoStatus\"")) {
				
				boolean ok = parseXml(requestBuffer.toString(), new TagListener() {
	
					@Override
					public void parseTag(String tag, String text) {
						String temp = "GetPhotoStatus tag: name = \"" + tag + "\"  text = \"" + text + "\"";
						
						switch((int)tagIds.get(tag)) {
						case 5 /*"filename"*/:
							// Keeps the first two dot-separated parts: "IMG_0001.JPG.tar" becomes
							// "IMG_0001.JPG". A name without a dot throws an index exception here.
							String s[] = text.split("\\.");
							fileName = s[0] + "." + s[1];
							uploadInfo.setFilename(fileName);
							break;
						case 2 /*"credential"*/:
							credential = text.trim().toLowerCase();
							if(!Pattern.compile("^[0-9a-f]{32}$").matcher(credential).matches()) {
								credential = null;								
							}
							break;
						case 7 /*"filesize"*/:
							fileSize = Integer.parseInt(text.trim());
							uploadInfo.setSize((int)fileSize);
							
							break;
						case 6 /*"filesignature"*/:
							fileSignature = text.trim().toLowerCase();
							if(!Pattern.compile("^[0-9a-f]{32}$").matcher(fileSignature).matches()) {
								fileSignature = null;								
							}
							break;
						case 8: // flags
							flags = Integer.parseInt(text.trim());
							break;
						}
					}
				});
				
				if(ok) {
					
					Log.i(logTag, "PhotoStatus: fname=" + fileName + ", size=" + fileSize + ", flags=" + flags + ", sig=" + fileSignature);
					// Checks whether another thread is handling the same signature. If it is
					// already validating, no response is sent. If its body has been received, this
					// thread polls every 500 ms, up to 120 times (about 60 s), then restores
					// fileSignature. If the body has not yet been received, the other thread is
					// killed.
					MultiServerThread oldthread = EyeFiAndroid.masterThread.findThread(threadId, fileSignature);
					if(oldthread != null) {
						if(oldthread.rxState() >= 0x20) {
							if(oldthread.rxState() == 0x40)
								return "";
							String fn = fileSignature;
							// don't kill thread but wait for it to finish
							fileSignature = null;
							int waitCount = 0;
							do {
								Log.i(logTag, "Wait for previous thread to complete");
								try {Thread.sleep(500);} catch(Exception e) {}
								if(++waitCount > 120) {
									Log.i(logTag, "thread still running, exit");
									return "";
								}
							} while(EyeFiAndroid.masterThread.findThread(threadId, fileSignature) != null);
							fileSignature = fn;
						} else {
							Log.i(logTag, "Previous thread running");
							EyeFiAndroid.masterThread.killThread(oldthread);								
						}
					}
					
					uploadInfo.setStatus("Received file info");
					uploadInfo.uploadState = uploadState;
					result = createGetPhotoStatusResponse();
				}		
			} else {
				Log.e(logTag, "NO IDEA what kind of call this is.");
			}
			break;
		}
		
		return result;
	}

	
	
	
	/**
	 * Advances the request state machine with the first bufofs bytes of rawBytes. It returns a
	 * response string to send, "" when nothing is ready yet, or null when buffered header or SOAP
	 * text would exceed 16384 characters. Upload bodies bypass requestBuffer and go straight to
	 * parseUploadBody.
	 */
	public String processRawReceivedData(byte[] rawBytes, int bufofs) {
		String result = "";
		String uploadStatus = "";
		
		if(parseState == 0) // prep for a new sequence
			requestBuffer.setLength(0);
		
		// upload body data is handled separately, not buffered here
		if(parseState != 3) {
			if(requestBuffer.length() + bufofs > 16384) {
				Log.e(logTag, "HTTP input buffer overflow!");
				uploadState = UPLOAD_STATE_FAILED;
				return null;
			}
			
			try {requestBuffer.append(new String(rawBytes, 0, bufofs, "ISO-8859-1"));}
			catch (UnsupportedEncodingException e) {}
		}

		

		while(true) {
			switch(parseState) {
			case 0: // new request
				headerSearchPos = 0;
				contentLength = -1;
				bodyBytesSeen = 0;
				headers = new Hashtable<String, String>();
				bodyBuffer.setLength(0);
				bodyStart = -1;					
				parseState++;
				break; // -->
			case 1: { // reading headers
				int tofs = requestBuffer.indexOf("\r\n\r\n", headerSearchPos);
				// Advancing by bufofs-3 keeps a 3-character overlap, so a CRLFCRLF split across
				// two reads is still found.
				headerSearchPos += bufofs - 3;
				if(tofs < 0)
					return result;
				extractHeaders(requestBuffer.substring(0, tofs).split("\r\n"));
				// clear out header data
				requestBuffer.delete(0, tofs+4);			
				// From here on, bufofs counts the body bytes that arrived in the same read as the
				// headers.
				bufofs = requestBuffer.length();
				
				while(true) {
					
					if(headers.containsKey("Content-Length")) {
						try {contentLength = Integer.parseInt(headers.get("Content-Length").trim());}
						catch(NumberFormatException nfe) {contentLength = -1;}
					}
										
					if(!headers.containsKey("POST")) {
						parseState = 4;
						break;
					}
					
					// The upload path, or any request without a Content-Length, is streamed as a
					// multipart body using the boundary taken from the headers.
					if(headers.get("POST").equals("/api/soap/eyefilm/v1/upload") ||
							contentLength < 0) {
						
						boundary = multipart.getBoundaryString(headers);
						
						parseState = 3;						
						bodyBytesSeen += bufofs;
						
						// Leftover body bytes are moved into bodyBuffer and parseUploadBody is
						// called with zero new bytes, so it only scans what is buffered.
						if(bufofs > 0) {
							bodyBuffer.append(requestBuffer.toString());
							bufofs = 0;
							uploadStatus = parseUploadBody(rawBytes, bufofs);
							if(!uploadStatus.matches(""))
								parseState = 0;
							return uploadStatus;
						}
						return result;
					}				
					
					if(headers.get("POST").equals("/api/soap/eyefilm/v1")) {
						parseState = 2;						
					} else {
						parseState = 4;						
					}
					
					break; // -->
				} // end while
			}
				break; // -->
			case 2: // SOAP request body
				bodyBytesSeen += bufofs;
				// The SOAP body is complete once requestBuffer holds contentLength characters.
				// Until then "" is returned and more data is appended on the next call.
				if(requestBuffer.length() >= contentLength) {
					result = handleSoapRequest();
					parseState = 0;
				}
				return result;				

			case 3: // upload body
				bodyBytesSeen += bufofs;
				uploadStatus = parseUploadBody(rawBytes, bufofs);
				if(!uploadStatus.matches(""))
					parseState = 0;
				return uploadStatus;
				
			// Bodies of unrecognized requests are counted and discarded until contentLength bytes
			// have passed, then the parser resets for the next request.
			case 4: // body that is dropped
				bodyBytesSeen += bufofs;				
				if(bodyBytesSeen >= contentLength)
					parseState = 0; // --> prep for another sequence
				return result;				
			}			
		}
	}
}
