/*
 * Serializes a DOM Document to XML text through a default JAXP identity transformer.
 */
package com.tplus.transform.util.xml;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class DOMUtil {
	/**
	 * Returns the document as XML text.
	 */
	public static String convertDocToXml(Document document) throws TransformerException {
		StringWriter writer = new StringWriter();
		// A fresh transformer is made on each call with no output properties set, so the text
		// follows its defaults, including the XML declaration.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}
}
