/*
 * JDOM element with no namespace whose string content is kept even when Text rejects it. Each
 * character that Verifier does not accept as an XML character is replaced with a space, and the
 * cleaned text is added.
 */
package com.meldaria.util.xml;

import org.jdom.Element;
import org.jdom.IllegalDataException;
import org.jdom.Text;
import org.jdom.Verifier;

public class EscapedCharsElement extends Element {
	public EscapedCharsElement(String name) {
		setName(name);
		setNamespace(null);
	}

	@Override
	public Element addContent(String str) {
		Text text = null;
		try {
			text = new Text(str);
		} catch (IllegalDataException e) {
			StringBuffer buf = new StringBuffer(str);
			for (int i = 0; i < buf.length(); i++)
				if (!Verifier.isXMLCharacter(buf.charAt(i)))
					buf.setCharAt(i, ' ');
			text = new Text(buf.toString());
		}
		return addContent(text);
	}
}
