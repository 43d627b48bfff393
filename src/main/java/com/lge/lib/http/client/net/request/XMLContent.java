/*
 * String content for XML data, always encoded as UTF-8 and typed as MimeType.APPLICATION_SOAP_XML;
 * a null string is rejected by StringContent.
 */
package com.lge.lib.http.client.net.request;

import com.lge.lib.http.client.unit.CharSets;
import com.lge.lib.http.client.unit.MimeType;

/**
 * The content object to hold xml data.
 */

public class XMLContent extends StringContent{
	
	/**
	 * Creates the contents of string. The mime type is MimeType.APPLICATION_SOAP_XML. The charset is UTF-8.
	 * @param xml The xml data to send to the server.
	 * @throws IllegalArgumentException on invalid arguments
	 */
	public XMLContent(String xml) throws com.lge.lib.http.client.exception.IllegalArgumentException {
		super(xml, CharSets.UTF_8.getCharset(), MimeType.APPLICATION_SOAP_XML.toString());
	}
}
