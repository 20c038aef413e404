package com.meldaria.util.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class SimpleSAXParserTest {

	public static class Node extends AbstractXMLElement {
		String id;

		public String getIdentifier() {
			return id;
		}

		public boolean isUnique() {
			return true;
		}

		public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException {
			XMLAttributeValidator.validate(atts, "node", "id");
			id = atts.getValue("id");
		}
	}

	private static AbstractXMLElement parse(String xml) throws Exception {
		SimpleSAXParser parser = new SimpleSAXParser();
		parser.registryXMLElementClass("node", Node.class, true);
		parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		return parser.getRoot();
	}

	@Test
	void configFileBecomesATreeWithProperties() throws Exception {
		AbstractXMLElement root = parse("<node id='a'><property name='p' value='1'/>"
				+ "<node id='b'><node id='c'>text</node></node></node>");
		assertEquals("1", root.getProperty("p"));
		AbstractXMLElement c = root.searchByElement("node", "b.c");
		assertEquals("text", c.getContent());
		assertSame(root, c.getParent().getParent());
	}

	@Test
	void rulesFailTheParse() {
		assertThrows(SAXException.class, () -> parse("<node id='a'><node id='b'/><node id='b'/></node>"));
		assertThrows(SAXException.class, () -> parse("<node id='a'><other/></node>"));
		assertThrows(SAXException.class, () -> parse("<node/>"));
		SimpleSAXParser parser = new SimpleSAXParser();
		parser.registryXMLElementClass("node", Node.class, true);
		parser.registryXMLElementClass("root", Node.class);
		assertThrows(SAXException.class, () -> parser.parse(new ByteArrayInputStream("<root id='r'/>".getBytes())));
	}
}
