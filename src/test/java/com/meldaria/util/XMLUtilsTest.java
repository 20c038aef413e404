package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.jupiter.api.Test;

class XMLUtilsTest {

	@Test
	void writtenValuesReadBackTyped() throws Exception {
		Element root = new Element("row");
		Timestamp ts = TimeUtils.buildTimestamp("05/06/2021 07:08:09");
		XMLUtils.addFormatedContentElement(root, "DTA", ts, false);
		XMLUtils.addContentElement(root, "VLR", new BigDecimal("12.50"));
		XMLUtils.addAttributeElement(root, "ativo", "true");
		String xml = XMLUtils.documentToString(new Document(root));
		Element back = XMLUtils.buildDocumentFromString(xml).getRootElement();
		assertEquals(ts, XMLUtils.getContentChildAsTimeStamp(back, "DTA"));
		assertEquals(new BigDecimal("12.50"), XMLUtils.getContentChildAsBigDecimal(back, "VLR"));
		assertTrue(XMLUtils.getAttributeAsBoolean(back, "ativo"));
		assertEquals(BigDecimal.ZERO, XMLUtils.getAttributeAsBigDecimalOrZero(back, "none"));
		back.setAttribute("bad", "x1");
		assertThrows(IllegalArgumentException.class, () -> XMLUtils.getAttributeAsBigDecimal(back, "bad"));
	}

	@Test
	void invalidLiteralsAreEscapedAndExternalEntitiesRefused() throws Exception {
		Document doc = XMLUtils.buildDocumentFromString("<a t='x < y &'/>", true);
		assertEquals("x < y &", doc.getRootElement().getAttributeValue("t"));
		assertThrows(Exception.class, () -> XMLUtils.buildDocumentFromString("<a t='x < y'/>"));
		String xxe = "<!DOCTYPE a [<!ENTITY e SYSTEM \"file:///etc/hostname\">]><a>&e;</a>";
		assertEquals("", XMLUtils.buildDocumentFromString(xxe).getRootElement().getText());
	}

	@Test
	void simpleXPathFindsByPathAndAnyLevel() throws Exception {
		Element root = XMLUtils.stringToElement("<r><a><b>1</b><c><b>2</b></c></a></r>");
		assertEquals(1, XMLUtils.SimpleXPath.selectNodes(root, "a/b").size());
		assertEquals(2, XMLUtils.SimpleXPath.selectNodes(root, "//b").size());
		assertEquals("2", XMLUtils.SimpleXPath.getNodeText(root, "a/c/b"));
		assertEquals("d", XMLUtils.SimpleXPath.getNodeText(root, "a/x", "d"));
		// The filter decides on the found node only.
		assertEquals("2", XMLUtils.SimpleXPath.selectSingleNode(root, "a/c/b", e -> "2".equals(e.getText())).getText());
	}

	@Test
	void validCharsKeepSupplementaryCharacters() {
		assertEquals("a\uD83D\uDE00b", XMLUtils.keepingValidXMLChars("a\u0001\uD83D\uDE00b"));
	}
}
