package fi.bralanor.android.domain;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EyeFiCardProtocolHeaders {
	
	// HTTP / SOAP XML Headers and values used in responses to the card
	public static final String HTTP_POST_NONUPLOAD = "/api/soap/eyefilm/v1";
	public static final String HTTP_POST_UPLOAD = "/api/soap/eyefilm/v1/upload";
	public static final String HTTP_CONNECTION_HEADER = "Connection: Close\r\n";
	/**
	 * The header lines end with CRLF, so they can be appended one after another.
	 */
	public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type: text/xml; charset=\"utf-8\"\r\n";
	public static final String HTTP_SERVER_HEADER = "Server: Eye-Fi Android/0.0.0.0.1 \r\n";
	public static final String HTTP_RESPONSE_200 = "HTTP/1.1 200 OK\r\n";
	public static final String XML_DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	public static final String SOAP_ENVELOPE_XMLNS = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">";
	/**
	 * %s takes the action name, e.g. ACTION_START_SESSION_RESPONSE. The end template must be
	 * formatted with the same name so the element closes.
	 */
	public static final String SOAP_BODY_ACTION_START = "<SOAP-ENV:Body><%s xmlns=\"EyeFi/SOAP/EyeFilmService\">";
	public static final String SOAP_BODY_ACTION_END = "</%s></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	public static final String SOAP_BODY_FAULT_START = "<SOAP-ENV:Body><SOAP-ENV:Fault>";
	public static final String SOAP_BODY_FAULT_END = "</SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	public static final String ACTION_START_SESSION_RESPONSE = "StartSessionResponse";
	public static final String ACTION_GET_PHOTO_STATUS_RESPONSE = "GetPhotoStatusResponse";
	public static final String ACTION_UPLOAD_PHOTO_RESPONSE = "UploadPhotoResponse";
	public static final String HTTP_MULTIPART_FILENAME_HEADER = "Content-Disposition: form-data; name=\"FILENAME\"";
	public static final String HTTP_MULTIPART_INTEGRITYDIGEST_HEADER = "Content-Disposition: form-data; name=\"INTEGRITYDIGEST\"";
	
	/**
	 * SimpleDateFormat is not thread-safe, so an instance of this class should not be shared
	 * across threads. It formats with English names in GMT.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	{
		mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	/**
	 * Create the first few lines of a HTTP response to the card.
	 * Contains a common set of headers.
	 * @param	_reqDate the date for the Date header
	 * @param	_contentLength the value of the Content-Length header
	 * @return StringBuilder
	 */
	public StringBuilder createResponseHeader(Date _reqDate, int _contentLength) {
		// The status line is not included, so the caller must write it first. The trailing blank
		// CRLF ends the headers, and _contentLength must equal the byte length of the body that
		// follows.
		StringBuilder responseBuff = new StringBuilder();

		responseBuff.append("Connection: Keep-Alive\r\n")
		.append("Date: ")
		.append(
				mDateFormat.format(_reqDate) +
				"\r\n")
		.append("Pragma: no-cache\r\n")
		.append(HTTP_SERVER_HEADER)
		.append("Content-Length: " + _contentLength + "\r\n")
		.append(HTTP_CONTENT_TYPE_HEADER)
		.append("\r\n");
		
		return responseBuff;
	}
}
