package br.com.meldaria.jape.metadata.xml;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A <key-member name=".."/> of an <entity-key>: one field of the primary key, in key order.
 */
public class KeyMemberElement extends AbstractXMLElement {

	private String name;

	@Override
	public String getIdentifier() {
		return name;
	}

	public String getName() {
		return name;
	}

	@Override
	public void handleElement(final Attributes atts,
			final AbstractXMLElement parent) throws SAXException {
		if (!(parent instanceof EntityKeyElement)) {
			throw new SAXException(
					"Estrutura de descritor inválida. <key-member> deve ser filho direto de <entity-key>.");
		}
		XMLAttributeValidator.validate(atts, "key-member", "name");
		this.name = atts.getValue("name");
	}

	@Override
	public String toString() {
		return "[KeyMember-> name=" + name + "]";
	}
}
