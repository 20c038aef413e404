package com.meldaria.util;

import java.io.InputStream;

import org.jdom.Element;

public class SOAPUtils
{

	public static Element getXmlPart(InputStream soapIS, String tagName) throws Exception
	{
		StringBuilder xml = new StringBuilder();
		int b;
		while ((b = soapIS.read()) != -1)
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
