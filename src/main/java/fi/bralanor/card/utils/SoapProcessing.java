/*
 * Maps XML element names to numeric token ids and walks a SOAP body with an XmlPullParser, handing
 * each element's text to a SoapXmlTagParser callback. The callback receives the local tag name
 * with its text and can switch on getTagId(tagName) to pick the matching token constant.
 */
package fi.bralanor.card.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapProcessing {

	public static final int SOAP_XML_TOKEN_CNONCE = 1;
	public static final int SOAP_XML_TOKEN_CREDENTIAL = 2;
	public static final int SOAP_XML_TOKEN_ENCRYPTION = 3;
	public static final int SOAP_XML_TOKEN_FILEID = 4;
	public static final int SOAP_XML_TOKEN_FILENAME = 5;
	public static final int SOAP_XML_TOKEN_FILESIGNATURE = 6;
	public static final int SOAP_XML_TOKEN_FILESIZE = 7;
	public static final int SOAP_XML_TOKEN_FLAGS = 8;
	public static final int SOAP_XML_TOKEN_GEOTAG = 9;
	public static final int SOAP_XML_TOKEN_MACADDRESS = 10;
	public static final int SOAP_XML_TOKEN_MERGEDELTA = 11;
	public static final int SOAP_XML_TOKEN_MODE = 12;
	public static final int SOAP_XML_TOKEN_OFFSET = 13;
	public static final int SOAP_XML_TOKEN_SNONCE = 14;
	public static final int SOAP_XML_TOKEN_SUCCESS = 15;
	public static final int SOAP_XML_TOKEN_TRANSFERMODE = 16;
	public static final int SOAP_XML_TOKEN_TRANSFERMODETIMESTAMP = 17;
	public static final int SOAP_XML_TOKEN_UPSYNCALLOWED = 18;
	public static final int SOAP_XML_TOKEN_VALUE = 90;
	public static final int SOAP_XML_TOKEN_REASON = 91;
	public static final int SOAP_XML_TOKEN_TEXT = 92;
	public static final int SOAP_XML_TOKEN_FWVERSION = 93;

	/**
	 * Built on the first getTagId call and reused on every later call.
	 */
	private Map<String, Integer> tagIds;

	private final Logger log = LoggerFactory.getLogger(SoapProcessing.class);

	public int getTagId(final String tagName) {
		if (tagName == null) {
			return (-1);
		}

		if (tagIds == null) {
			tagIds = new HashMap<String, Integer>(32);
			tagIds.put("cnonce", SOAP_XML_TOKEN_CNONCE);
			tagIds.put("credential", SOAP_XML_TOKEN_CREDENTIAL);
			tagIds.put("encryption", SOAP_XML_TOKEN_ENCRYPTION);
			tagIds.put("fileid", SOAP_XML_TOKEN_FILEID);
			tagIds.put("filename", SOAP_XML_TOKEN_FILENAME);
			tagIds.put("filesignature", SOAP_XML_TOKEN_FILESIGNATURE);
			tagIds.put("filesize", SOAP_XML_TOKEN_FILESIZE);
			tagIds.put("flags", SOAP_XML_TOKEN_FLAGS);
			tagIds.put("geotag", SOAP_XML_TOKEN_GEOTAG);
			tagIds.put("macaddress", SOAP_XML_TOKEN_MACADDRESS);
			tagIds.put("mergedelta", SOAP_XML_TOKEN_MERGEDELTA);
			tagIds.put("mode", SOAP_XML_TOKEN_MODE);
			tagIds.put("offset", SOAP_XML_TOKEN_OFFSET);
			tagIds.put("snonce", SOAP_XML_TOKEN_SNONCE);
			tagIds.put("success", SOAP_XML_TOKEN_SUCCESS);
			tagIds.put("transfermode", SOAP_XML_TOKEN_TRANSFERMODE);
			tagIds.put("transfermodetimestamp", SOAP_XML_TOKEN_TRANSFERMODETIMESTAMP);
			tagIds.put("upsyncallowed", SOAP_XML_TOKEN_UPSYNCALLOWED);
			tagIds.put("Value", SOAP_XML_TOKEN_VALUE);
			tagIds.put("Reason", SOAP_XML_TOKEN_REASON);
			tagIds.put("fwversion", SOAP_XML_TOKEN_FWVERSION);
		}
		// Lookup is case-sensitive: Value and Reason are stored capitalised and the rest in lower
		// case, so value gives -1 while Value gives 90; an unknown name also gives -1.
		Integer i = tagIds.get(tagName);
		return (i != null) ? i.intValue() : -1;
	}

	public boolean parseBodyAsSoapXml(String body, SoapXmlTagParser parser) {
		boolean result = true;
		try {
			String tagName = null;

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace awareness on, getName returns the local name, so a prefixed tag such
			// as ns:fileid still matches the fileid key.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			// A null body is not caught here, because the StringReader constructor throws
			// NullPointerException.
			xpp.setInput(new StringReader(body));
			int eventType = xpp.getEventType();
			Boolean sawStart = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					sawStart = true;
					tagName = xpp.getName();
				} else if (eventType == XmlPullParser.END_TAG) {
					sawStart = false;
					tagName = null;
				} else if (eventType == XmlPullParser.TEXT) {
					// Text is reported only between a start tag and the next end tag, under the
					// most recent start tag's name; in <a><b>x</b>y</a> the callback gets (b, x)
					// but not y, because the end of b clears the state, while whitespace between
					// <a> and <b> is reported under a.
					if (sawStart) {
						parser.parse(tagName, xpp.getText());
					}
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			log.error("XmlPullParserException", e);
			// A malformed body returns false, but callbacks already made for earlier tags are not
			// undone.
			result = false;
		} catch (IOException ioe) {
			log.error("IOException", ioe);
			result = false;
		}

		return result;
	}

	/**
	 * This interface is the contract between this utility class and processor classes that need to
	 * read soap xml and perform operations based thereon.
	 */
	public interface SoapXmlTagParser {

		/**
		 * Called once for each reported text event, with the enclosing start tag's local name and
		 * the text exactly as the parser returned it, untrimmed.
		 */
		public void parse(final String tagName, final String element);
	}
}
