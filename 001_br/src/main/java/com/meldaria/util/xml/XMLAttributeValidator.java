/*
 * Checks that each attribute in a comma-separated list is present and non-empty, throwing a
 * SAXException that names the element and the first failing attribute.
 */
package com.meldaria.util.xml;

import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XMLAttributeValidator {
	public static void validate(Attributes atts, String elementName, String attributeList) throws SAXException {
		// StringTokenizer skips empty tokens and does not trim, so "name,,value" checks just two
		// names.
		StringTokenizer tokenizer = new StringTokenizer(attributeList, ",");
		while (tokenizer.hasMoreTokens()) {
			String attName = tokenizer.nextToken();
			String attValue = atts.getValue(attName);
			if (attValue == null || attValue.length() == 0)
				throw new SAXException("O elemento '" + elementName + "' exige um atributo '" + attName + "'");
		}
	}
}
