package com.meldaria.util;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/** SAX parser factories that resolve no external entities and load no external DTDs. */
public class SecureXmlParserFactory {
	public static SAXParserFactory newSAXParserFactory()
		throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return spf;
	}
}
