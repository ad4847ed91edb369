package fi.bralanor.android.utils;

public interface ISoapProcessing {
	/**
	 * The parser is the nested SoapProcessing.SoapXmlTagParser type.
	 */
	public boolean parseBodyAsSoapXml(String xml, SoapProcessing.SoapXmlTagParser parser);
	
	/**
	 * Get ID of a Soap XML tag
	 * @param tagName Name of XML Tag
	 * @return ID of tag
	 */
	public int getTagId(String tagName);	
}
