/*
 * Talks to the card's SOAP endpoint over HTTP. startSession exchanges nonces and checks the card's
 * MD5 credential, getPhotoStatus asks for a file id and offset, and uploadFile posts the tar as a
 * multipart body whose reply parseUploadResponse reads. The address, upload key and mac must be
 * set before startSession, and startSession must succeed before getPhotoStatus, because it derives
 * the clientCredential that request sends. The response parsers are anonymous callbacks that write
 * into shared fields (serverCredential, serverNonce, photoId, fileOffset, uploadResult), which the
 * calling method then reads. One lazily built HttpClient is reused across requests until
 * uploadFile or close shuts it down.
 */
package fi.bralanor.android.domain;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import fi.bralanor.android.EyeFiAndroid;
import fi.bralanor.android.utils.ISoapProcessing;
import fi.bralanor.android.utils.SoapProcessing;
import fi.bralanor.api.domain.UploadStatusCallback;
import fi.bralanor.api.util.EyeFiBufferedInputStream;
import fi.bralanor.commons.EyeFiDigestUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class EyeFiCardSender implements ISoapProcessing {

	public static final String TAG = "EyeFiCardSender"; 
		
    public static final String EYEFI_SOAP_START_SESSION = "StartSession";
    public static final String EYEFI_SOAP_GET_PHOTO_STATUS = "GetPhotoStatus";
    
    // Network stuff
    private String ipAddress;
    private String uploadKey;
    private String mac;

    /**
     * Reset to 0 at the start of each executeSOAPRequest, then set to -1 if the body cannot be
     * encoded, or to -500 on a missing response entity or any protocol or I/O failure; uploadFile
     * does not set it.
     */
    public int lastError;

    /**
     * Filled by the startSession parser only when the text is exactly 32 lowercase hex digits
     * after trimming and lowercasing; otherwise set to null.
     */
    private String serverCredential;
    /**
     * Hex MD5 derived after a validated StartSession and sent as the credential in every
     * GetPhotoStatus; null until a session succeeds.
     */
    private String clientCredential;
    
    private String serverNonce;
    /**
     * Sixteen random bytes regenerated on each startSession and kept so the card's reply can be
     * checked against them.
     */
    private byte[] clientNonce;
    /**
     * Scratch slots written by the GetPhotoStatus parser; getPhotoStatus resets both to -1 before
     * each parse.
     */
    private int photoId;
    private long fileOffset;
    /**
     * Scratch slot for the success element text, read back by parseUploadResponse right after
     * parsing.
     */
    private String uploadResult;
    private HttpClient httpClient;
    
    /**
     * Whole UploadPhoto document in one format: XML declaration, envelope start, operation name,
     * then fileid, mac, filename, filesize, signature and flags, the operation name again, and the
     * envelope end; the encryption element is always empty.
     */
    public final static String soapEnvelope = "%s%s<soap:Body><ef:%s><fileid xsi:type=\"xs:integer\">%d</fileid><macaddress xsi:type=\"ef:macaddress\">%s</macaddress><filename xsi:type=\"xs:string\">%s</filename><filesize xsi:type=\"xs:integer\">%d</filesize><filesignature xsi:type=\"xs:string\">%s</filesignature><encryption xsi:type=\"xs:string\" /><flags xsi:type=\"xs:integer\">%d</flags></ef:%s></soap:Body>%s";
    /**
     * StartSession body takes the mac, then the hex client nonce; transfer mode and its timestamp
     * are fixed at 0.
     */
    public final static String startSessionSoapBody = "<macaddress xsi:type=\"ef:macaddress\">%s</macaddress><cnonce xsi:type=\"ef:nonce\">%s</cnonce><transfermode xsi:type=\"xs:integer\">0</transfermode><transfermodetimestamp xsi:type=\"xs:integer\">0</transfermodetimestamp>";
    /**
     * GetPhotoStatus body appends .tar to the filename it is given; the credential slot takes
     * clientCredential.
     */
    public final static String getPhotoStatusSoapBody = "<credential xsi:type=\"ef:md5hmac\">%s</credential><macaddress xsi:type=\"ef:macaddress\">%s</macaddress><filename xsi:type=\"xs:string\">%s.tar</filename><filesize xsi:type=\"xs:integer\">%d</filesize><filesignature xsi:type=\"xs:string\">%s</filesignature><flags xsi:type=\"xs:integer\">%d</flags>";

    public final static String SOAP_ENVELOPE_BEGIN = "<soap:Envelope soap:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ef=\"http://upload.bralanor.fi/api/soap/eyefilm/v1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
    public final static String SOAP_ENVELOPE_END = "</soap:Envelope>";
    public final static String XML_DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    
    /**
     * Result of getPhotoStatus: id and offset are set only when the reply carried both; value and
     * text hold the card's fault fields. serverDigest, signature and transferMode are not filled
     * anywhere in this class.
     */
    public static class PhotoInfo {
    	public String serverDigest;
    	public String signature;
    	public Integer id;
    	public String text;
    	public Integer value;
    	public Long offset;
    	public Integer transferMode;
    }

    //==============================================================================================
    
    private static final SoapProcessing soapProcessing = new SoapProcessing();

    /**
     * Builds the shared client on first use, with 30 s connect and socket timeouts and a 4 KB
     * socket buffer. Later calls return the same instance, whose parameters executeSOAPRequest and
     * uploadFile overwrite before each request.
     */
    private HttpClient getHttpClient() {
        if ( httpClient == null ) {
        	final int BUFFER_SIZE = 1024 * 4; //4kb
	    	HttpParams params = new BasicHttpParams();
	    	params.setParameter("http.socket.buffer-size", BUFFER_SIZE);
	    	params.setParameter("http.connection.timeout", 1000 * 30 );
	    	params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 10);
	        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
	        params.setParameter(CoreProtocolPNames.USER_AGENT, EyeFiAndroid.determineUserAgentHeader());
	    	params.setParameter("http.socket.timeout", 1000*30); //GIVING A 30 SECOND SOCKET TIMEOUT
	    	
	    	httpClient = new DefaultHttpClient(params);
        }
        
        return httpClient;
    }

    /**
     * Needs a non-null httpClient; close checks this first. Nulling the field makes the next
     * getHttpClient call build a fresh client.
     */
    private void shutdownHttpClient() {
    	httpClient.getConnectionManager().shutdown();
    	httpClient = null;
    }
    
    @Override
    public final int getTagId(String localName) {
		return soapProcessing.getTagId(localName);
	}

    //==============================================================================================
    
    public void close() {
    	if ( httpClient != null ) {
    		shutdownHttpClient();
    	}
    }
    
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setUploadKey(String uploadKey) {
        this.uploadKey = uploadKey;
    }

    /**
     * Normalises a value such as 00-1A-2B-3C-4D-5E to 001a2b3c4d5e, the plain hex form passed to
     * hexStringToByteArray and placed in the SOAP bodies; a null argument throws.
     */
    public void setMac(String mac) {
        this.mac = mac.toLowerCase().replaceAll("-", "");
    }

    /**
     * Trims whitespace around element text before parsing; non-numeric text throws
     * NumberFormatException out of the parser callback.
     */
    public final int getInt(String indata) {
    	return Integer.parseInt(indata.trim());
    }

    public final long getLong(String indata) {
    	return Long.parseLong(indata.trim());
    }

	@Override
	public final boolean parseBodyAsSoapXml(String responseBody, SoapProcessing.SoapXmlTagParser soapXmlTagParser) {
		return soapProcessing.parseBodyAsSoapXml(responseBody, soapXmlTagParser);
	}
	
    // EYE-FI CARD COMMUNICATION

    // Generates the 16 byte client nonce (cnonce) sent with StartSession
	public static byte[] generateNonce() {
		// Returns null if SHA1PRNG is unavailable, and startSession then sends nothing and returns
		// false.
		SecureRandom random;
		byte nonce[] = null;
		try {
			random = SecureRandom.getInstance("SHA1PRNG");		
			byte seed[] = random.generateSeed(10);
			random.setSeed(seed);
			nonce = new byte[16];
			random.setSeed(seed);
			random.nextBytes(nonce);
		} catch ( NoSuchAlgorithmException e ) {
			Log.e(TAG, "Unable to generate NONCE" );
		}
		
		return nonce;
	}

	/**
	 * Recomputes what the card should have sent, MD5 over the mac bytes, client nonce and upload
	 * key bytes, and compares the hex string case-sensitively. The startSession parser lowercases
	 * the card's value before it gets here.
	 */
	public boolean validateServerCredential(String serverCredential,
			byte[] clientNonce, String uploadKey, String macAddress) {
        MessageDigest hash;
        
		try {
			hash = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			return false;
		}
        
        // Update order is part of the check: MD5(mac, cnonce, key). A different order gives a
        // different digest, so no card credential would match.
        hash.reset();
        hash.update(EyeFiDigestUtils.hexStringToByteArray(macAddress));
        hash.update(clientNonce);
        hash.update(EyeFiDigestUtils.hexStringToByteArray(uploadKey));
        
        final byte [] serverResponse = hash.digest();
        
        final String computedServerCredential = EyeFiDigestUtils.toHex(serverResponse);
        
		boolean equal = computedServerCredential.equals(serverCredential);
        if ( !equal ) {
			Log.i(TAG, "Credential mismatch: " + "serverCred=" + serverCredential);        
		}
        
		return equal;
	}

	/**
	 * Answers the card's challenge with MD5 over mac, upload key, then server nonce, hex-encoded.
	 * The key comes before the nonce here, while the server check puts the nonce second. Returns
	 * null if MD5 is unavailable.
	 */
	public String computeClientCredential(String serverNonce, String uploadKey,
			String macAddress) {
        MessageDigest hash;
		try {
			hash = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			return null;
		}

        hash.reset();
        hash.update(EyeFiDigestUtils.hexStringToByteArray(macAddress));
        hash.update(EyeFiDigestUtils.hexStringToByteArray(uploadKey));
        hash.update(EyeFiDigestUtils.hexStringToByteArray(serverNonce));
        
        return EyeFiDigestUtils.toHex(hash.digest());
	}

	/**
	 * Start EyeFi card session
	 * @param useShortTimeout use a 700 ms timeout instead of 30 seconds
	 * @return true if the card's credential was validated
	 */
	public boolean startSession( boolean useShortTimeout ) {
		boolean success = false;
        // A fresh nonce is made on each call; if it is null, no request is made.
        clientNonce = generateNonce();
        
        if ( null != clientNonce ) {
	        final String nonce = EyeFiDigestUtils.toHex(clientNonce);
	        final String soapRequestContent = String.format(startSessionSoapBody, mac, nonce);
	        
	        // Applies to both the connect and socket timeouts in executeSOAPRequest, for example
	        // 700 ms each when useShortTimeout is true.
	        final int TIMEOUT_MILLISECS = (useShortTimeout ? 700 : 1000 * 30);
	        
	        final byte [] result = executeSOAPRequest(this.ipAddress, EYEFI_SOAP_START_SESSION, soapRequestContent, TIMEOUT_MILLISECS );
	        
	        if ( null != result ) {
	        	// Called once per element; only credential and snonce are kept, each stored only
	        	// if it is 32 hex digits, otherwise stored as null.
	        	SoapProcessing.SoapXmlTagParser soapXmlTagParser = new SoapProcessing.SoapXmlTagParser() {
					@Override
					public final void parse(String localName, String text) {
						switch ( soapProcessing.getTagId(localName) ) {
					    	case SoapProcessing.SOAP_XML_TOKEN_CREDENTIAL: { // credential
					            final Pattern credPtn = Pattern.compile("^[0-9a-f]{32}$");
					            
					    		final String newCred = text.trim().toLowerCase();
					    		Matcher checkIt = credPtn.matcher( newCred );
					    		serverCredential = checkIt.matches() ? newCred : null;
					    		break;
					    	}
							case SoapProcessing.SOAP_XML_TOKEN_SNONCE: { // server nonce
					            final Pattern nonceBasePtn = Pattern.compile("^[0-9a-f]{32}$");
					    		String newSnonce = text.trim().toLowerCase();
					    		Matcher checkIt = nonceBasePtn.matcher( newSnonce );
					    		serverNonce = checkIt.matches() ? newSnonce : null;
					    		break;
					    	}
				    	}
					}		        	
	        	};
	        	
	        	parseBodyAsSoapXml( new String( result ), soapXmlTagParser );
		        // Only when both values passed the hex check is the card's credential verified and
		        // the client credential derived for later GetPhotoStatus calls.
		        if ( null != serverCredential && null != serverNonce ) {
		        	if ( validateServerCredential( serverCredential, clientNonce, uploadKey, mac) ) {
		        		clientCredential = computeClientCredential( serverNonce, uploadKey, mac) ;
		        		success = true;
		        	} else {
		        		Log.i(TAG, "Credential mismatch");
		        	}
		        }
	        }
        }
        
        return success;
	}

	/**
	 * Retrieve photo status information for given signature
	 * 
	 * @return - photo status information
	 */
	public PhotoInfo getPhotoStatus( String filename, String signature, long tarFilesize, int flags) {
        // htmlEncode escapes characters such as & and < in the filename so it cannot break the
        // XML; the signature is inserted as given.
        final String soapRequestContent = String.format( getPhotoStatusSoapBody, clientCredential, mac, TextUtils.htmlEncode(filename), tarFilesize, signature, flags);
        
        PhotoInfo returnInfo = new PhotoInfo();
        
        // A null result means a network or protocol failure, and the method returns null. A
        // non-null PhotoInfo whose id is null signals a card-side fault instead.
        byte [] result = executeSOAPRequest( this.ipAddress, EYEFI_SOAP_GET_PHOTO_STATUS, soapRequestContent, 1000 * 30 );
        
        if ( null != result ) {
        	final PhotoInfo photoInfo = returnInfo;
        	// Writes the file id and offset into fields and the fault value and text into the
        	// returned object; other tags are ignored.
        	SoapProcessing.SoapXmlTagParser parser = new SoapProcessing.SoapXmlTagParser() {
				@Override
				public final void parse(String localName, String text) {
					switch ( soapProcessing.getTagId(localName) ) {
					    case SoapProcessing.SOAP_XML_TOKEN_FILEID: { // file id
					    	photoId = getInt( text );
					        break;
					    }
					    case SoapProcessing.SOAP_XML_TOKEN_OFFSET: { // offset
						    fileOffset = getLong(text);
						    break;
					    }
						case SoapProcessing.SOAP_XML_TOKEN_VALUE: { // fault value
							photoInfo.value = Integer.valueOf(text.trim());
							break;
						}
						case SoapProcessing.SOAP_XML_TOKEN_TEXT: { // fault text
							photoInfo.text = text.trim();
							break;
						}
					}
				}
        	};
        	
        	// Sentinels: if a reply lacks either tag, that field stays at -1 and the check below
        	// fails.
        	fileOffset = -1;
        	photoId = -1;
        	parseBodyAsSoapXml( new String( result ), parser );
        	// A reply with fileid 5 and offset 0 yields id 5 and offset 0. A fault reply leaves id
        	// and offset null, with value and text set if present.
        	if ( fileOffset >= 0 && photoId >= 0 ) {
        		returnInfo.id = photoId;
        		returnInfo.offset = fileOffset;
        	} else {
				Log.i(TAG, "GetPhotoStatus bad id(" + photoId + ")/size(" + fileOffset + ": fault id=" + returnInfo.value + ", msg=" + returnInfo.text);
        	}
        } else {
        	returnInfo = null;
        }
        
        return returnInfo;
	}

	/**
	 * Wraps reqContent in the declaration and envelope, posts it to port 59278 on server with a
	 * SOAPAction header of "urn:" plus op, and returns the reply body as platform-default-encoded
	 * bytes. Returns null on any failure, with lastError set.
	 */
	public byte [] executeSOAPRequest(String server, String op, String reqContent, int timeoutMillisecs ) {
		lastError = 0;
		
		final String fullUrl = String.format("http://%s:%s/api/soap/eyefilm/v1", server, 59278 );
		
		HttpClient client = getHttpClient();
		
        final String fullRequest = XML_DOC + SOAP_ENVELOPE_BEGIN + 
					        		String.format("<soap:Body><ef:%s>%s</ef:%s></soap:Body>", op, reqContent, op ) +
					        		SOAP_ENVELOPE_END;

        HttpPost request = new HttpPost(fullUrl);
        request.setHeader("Accept", "text/xml, application/soap");
        request.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
        request.setHeader("SOAPAction", String.format("\"urn:%s\"", op));
                

        StringEntity entity = null;
		try {
			entity = new StringEntity(fullRequest, HTTP.UTF_8);
		} catch (UnsupportedCharsetException e1) {
			e1.printStackTrace();
			lastError = -1;
			return null;
		}
        
        entity.setContentType("text/xml");
        request.setEntity(entity);

        HttpResponse response;
                
        final int TCP_SOCKET_BUFFER_SIZE = 1024 * 2;
        
        try {
        	// The client is shared, so these settings stay in effect for later requests until
        	// something sets them again; uploadFile sets its own.
        	client.getParams().setParameter("http.socket.timeout", timeoutMillisecs );
        	client.getParams().setParameter("http.tcp.nodelay", true );
        	HttpConnectionParams.setConnectionTimeout(client.getParams(), timeoutMillisecs); //set connection timeout
        	HttpConnectionParams.setSocketBufferSize(client.getParams(), TCP_SOCKET_BUFFER_SIZE );

        	response = client.execute(request);

        	if (response.getEntity() != null) {
            
	        	StringBuilder sb = new StringBuilder(512);
	            BufferedReader br = 
	                new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	            String sResponse;
	            // readLine drops line terminators, so a multi-line reply is joined into one string
	            // before it reaches the XML parser.
	            while ((sResponse = br.readLine()) != null) {
	                sb.append(sResponse);
	            }
                br.close();
                return sb.toString().getBytes();
        	} else {
        		lastError = -500;
        		return null;
        	}
        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        	lastError = -500;
        	return null;
        } catch (IOException e) {
			Log.d(TAG, "SOAP request timed out: " + server );
        	lastError = -500;
			return null;
		}
	}

	/**
	 * Posts a three-part multipart body to the upload path: the SOAP envelope, the tar streamed by
	 * EyeFiFileBody with progress reports, and an IntegrityDigestBody built from the same stream
	 * and the upload key. Returns the raw reply text for parseUploadResponse, or null on encoding
	 * failure, a missing entity, or a protocol or I/O error.
	 */
	public String uploadFile(EyeFiBufferedInputStream file,
							 int fileId, String filename, long contentLength,
							 String tarSignature, int mergeStatus,
							 UploadStatusCallback statusCallback) {
		// Build the UploadPhoto SOAP envelope
        final String fileUploadSoapRequest = String.format(soapEnvelope, XML_DOC, SOAP_ENVELOPE_BEGIN,
        		"UploadPhoto", fileId, mac, TextUtils.htmlEncode(filename), contentLength, tarSignature, mergeStatus,
        		"UploadPhoto", SOAP_ENVELOPE_END);

        final String targetServer = "http://" + ipAddress + ":" + 59278 + "/api/soap/eyefilm/v1/upload";
        // The stream's read limit, used as the byte count in the throughput figure.
        final long toWrite = file.getMaxReadLength();
        String result = null;
        
        HttpClient client = getHttpClient();

        HttpPost request = new HttpPost(targetServer);
        request.setHeader("Accept", "text/xml, application/soap");
        request.setHeader("SOAPAction", "\"urn:UploadPhoto\"");
        // Together with shutdownHttpClient after the reply is read, this stops the upload
        // connection from being reused by the next request.
        request.setHeader("Connection", "Close");
        
        final MultipartEntity multiPartCont = new MultipartEntity();
        StringBody sb = null;
        
		try {
			sb = new StringBody(fileUploadSoapRequest, Charset.forName("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
        
        EyeFiFileBody efb = new EyeFiFileBody(file,"application/x-tar", filename);
        efb.setStatusReportCallback(statusCallback);
        
        IntegrityDigestBody idb = new IntegrityDigestBody( file, uploadKey );
        
        // Parts go on the wire in the order added: envelope, file, then digest.
        multiPartCont.addPart("SOAPENVELOPE", sb);
        multiPartCont.addPart("FILENAME", efb );
        multiPartCont.addPart("INTEGRITYDIGEST", idb);
        
        request.setEntity(multiPartCont);

        HttpResponse response;
        
        // 64 KB for the bulk transfer, against 2 KB in executeSOAPRequest.
        final int TCP_SOCKET_BUFFER_SIZE = 64 * 1024;
        
        try {
        	client.getParams().setParameter("http.socket.timeout", 1000 * 30); //GIVING A 30 SECOND SOCKET TIMEOUT
        	HttpConnectionParams.setConnectionTimeout(client.getParams(), 1000 * 30); //set connection timeout
        	HttpConnectionParams.setSocketBufferSize(client.getParams(), TCP_SOCKET_BUFFER_SIZE );
        	
        	final long startedAt = SystemClock.elapsedRealtime();
        	response = client.execute(request);
        	// For example, 1,000,000 bytes in 2000 ms gives 1,000,000 / 2 * 8 = 4,000,000 bps. A
        	// zero duration divides by 0.0f, and the int cast of the resulting infinity gives
        	// Integer.MAX_VALUE.
        	final long timeTaken = SystemClock.elapsedRealtime() - startedAt;
        	final String uploadStats = "Transfer took " + timeTaken + " ms: " + 
        						(int)( ( ((float)toWrite) / (((float)timeTaken) / 1000.0f))*8.0f ) + "bps";

        	if (response.getEntity() == null) {
        		return null;
        	}
            
            for ( Header header : response.getAllHeaders()) {
            }
            
        	StringBuilder sb2 = new StringBuilder(512);
            BufferedReader br = 
                new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            String sResponse;

            while ((sResponse = br.readLine()) != null) {
                sb2.append(sResponse);
            }
            
            br.close();

        	// Runs only after the reply has been read; if an exception is thrown, the client is
        	// kept for reuse.
        	shutdownHttpClient();
        
            result = sb2.toString();
        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        } catch (IOException e) {
			Log.d(TAG, "SOAP request timed out: " + ipAddress );
		}
        
        return result;
	}
	
	/**
	 * Returns the trimmed text of the success element, or null when the input is null or has no
	 * such element. uploadResult is cleared first so a value from an earlier call cannot be
	 * returned.
	 */
	public String parseUploadResponse( String soapResponse ) {
		String result = null;
		
		if ( null != soapResponse ) {
			SoapProcessing.SoapXmlTagParser parser = new SoapProcessing.SoapXmlTagParser() {
				@Override
				public final void parse(String localName, String text) {
					switch ( soapProcessing.getTagId(localName) ) {
						case SoapProcessing.SOAP_XML_TOKEN_SUCCESS: // success
							uploadResult = text.trim();
							break;						
					}
				}
			};
			
			uploadResult = null;
			parseBodyAsSoapXml(soapResponse, parser);
			result = uploadResult;
		}
		return result;
	}
}
