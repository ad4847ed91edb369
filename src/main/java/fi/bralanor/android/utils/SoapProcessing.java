/*
 * Maps SOAP element names to integer tokens and walks an XML body, handing each text node to a
 * callback together with the name of the element that encloses it. Callers usually pair the two,
 * calling getTagId inside their SoapXmlTagParser to switch on the tag name. Parsing failures are
 * logged and reported through the boolean result. Any callbacks already made before the failure
 * still stand.
 */
package fi.bralanor.android.utils;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapProcessing {
	
	public static final int SOAP_XML_TOKEN_CNONCE				= 1;
	public static final int SOAP_XML_TOKEN_CREDENTIAL			= 2;
	public static final int SOAP_XML_TOKEN_ENCRYPTION			= 3;
	public static final int SOAP_XML_TOKEN_FILEID				= 4;
	public static final int SOAP_XML_TOKEN_FILENAME				= 5;
	public static final int SOAP_XML_TOKEN_FILESIGNATURE		= 6;
	public static final int SOAP_XML_TOKEN_FILESIZE				= 7;
	public static final int SOAP_XML_TOKEN_FLAGS				= 8;
	public static final int SOAP_XML_TOKEN_GEOTAG				= 9;
	public static final int SOAP_XML_TOKEN_MACADDRESS			= 10;
	public static final int SOAP_XML_TOKEN_MERGEDELTA			= 11;
	public static final int SOAP_XML_TOKEN_MODE					= 12;
	public static final int SOAP_XML_TOKEN_OFFSET				= 13;
	public static final int SOAP_XML_TOKEN_SNONCE				= 14;
	public static final int SOAP_XML_TOKEN_SUCCESS				= 15;
	public static final int SOAP_XML_TOKEN_TRANSFERMODE			= 16;
	public static final int SOAP_XML_TOKEN_TRANSFERMODETIMESTAMP= 17;
	public static final int SOAP_XML_TOKEN_UPSYNCALLOWED		= 18;
	public static final int SOAP_XML_TOKEN_VALUE				= 90;
	public static final int SOAP_XML_TOKEN_REASON				= 91;
	public static final int SOAP_XML_TOKEN_TEXT					= 92;
	public static final int SOAP_XML_TOKEN_FWVERSION			= 93;
	
	/**
	 * Built lazily on the first non-null lookup and reused for every later call on this instance.
	 */
	private Map<String, Integer> tagIds;
	
	/**
	 * Returns -1 for a null name or a name not in the map. The lookup is case-sensitive, so
	 * "value" misses while "Value" hits.
	 */
	public int getTagId(String name) {
		Integer tagIdMap;
		int tagId = -1;
		if (name == null) {
			tagId = -1;
		} else {
			if (tagIds == null) {
				tagIds = new HashMap<String,Integer>(32);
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
				// These two keys are capitalized, unlike the others. SOAP_XML_TOKEN_TEXT has no
				// entry, so it is never returned.
				tagIds.put("Value", SOAP_XML_TOKEN_VALUE);
				tagIds.put("Reason", SOAP_XML_TOKEN_REASON);
				tagIds.put("fwversion", SOAP_XML_TOKEN_FWVERSION);
			}
			tagIdMap = tagIds.get(name);
			if (tagIdMap != null) {
				tagId = tagIdMap;
			}
		}
		
		return tagId;
	}
	
	/**
	 * Receives each element name with its raw text. The text may be whitespace from formatted XML.
	 */
	public interface SoapXmlTagParser {
		public void parse(String tagName, String tagValue);
	}
	
	/**
	 * Returns true when the whole document was read, and false on an XML or IO error. Exceptions
	 * thrown by the callback are not caught here.
	 */
	public boolean parseBodyAsSoapXml(String body, SoapXmlTagParser parser) {
		boolean performed = true;;
		try {
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    // With namespaces on, getName returns the local name, so "ns:fileid" is reported as
		    // "fileid" and matches the map keys.
		    factory.setNamespaceAware(true);
		    XmlPullParser xpp;
		    xpp = factory.newPullParser();
		    xpp.setInput(new StringReader(body));
		    int eventType = xpp.getEventType();
		    Boolean open = false;
		    String tagName = null;
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		    	// Text is reported only while a start tag is the most recent tag. In "<a> <b>x</b>
		    	// </a>", the space after <a> is reported as "a" and "x" as "b", but the space
		    	// after </b> is skipped.
		    	if (eventType == XmlPullParser.START_TAG) {
		    		open = true;
		    		tagName = xpp.getName();
		    	} else if (eventType == XmlPullParser.END_TAG) {
		    		open = false;
		    		tagName = null;
		    	} else if (eventType == XmlPullParser.TEXT && open) {
		    		parser.parse(tagName, xpp.getText());
		    	}

		    	eventType = xpp.next();
		    }
		} catch (XmlPullParserException xppe) {
			Log.e("SoapProcessing", "xml pull parser exception");
			performed = false;
		} catch (IOException ioe) {
			Log.e("SoapProcessing", "io exception");
			performed = false;
		}

		return performed;
	}

}
