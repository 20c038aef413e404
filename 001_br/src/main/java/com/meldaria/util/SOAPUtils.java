/*
 * Reads a SOAP stream fully as UTF-8, closes it and parses it. Returns the root element, or the
 * first descendant with the given tag detached from its document.
 */
package com.meldaria.util;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.jdom.Element;

public class SOAPUtils
{

	public static Element getXmlPart(InputStream soapIS, String tagName) throws Exception
	{
		StringBuilder xml = new StringBuilder();
		InputStreamReader reader = new InputStreamReader(soapIS, "UTF-8");
		int b;
		while ((b = reader.read()) != -1)
		{
			xml.append((char)b);
		}
		soapIS.close();

		Element rootElem = XMLUtils.stringToElement(xml.toString());
		if (tagName == null)
		{
			return rootElem;
		}

		Element tagElem = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//" + tagName);
		return (Element)tagElem.detach();
	}

}
