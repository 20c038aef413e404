package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.ReferenceLink;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A <link source=".." target=".."/> of a <reference>: a field of the entity and the field of the
 * target entity that must hold the same value.
 */
public class ReferenceLinkElement extends AbstractXMLElement
	implements
		ReferenceLink {

	private String sourceField;

	private String targetField;

	@Override
	public String getIdentifier() {
		return sourceField;
	}

	@Override
	public String getSourceField() {
		return sourceField;
	}

	@Override
	public String getTargetField() {
		return targetField;
	}

	@Override
	public void handleElement(final Attributes atts,
			final AbstractXMLElement parent) throws SAXException {
		if (!(parent instanceof ReferenceElement)) {
			throw new SAXException(
					"Estrutura de descritor inválida. <link> deve ser filho direto de <reference>.");
		}
		XMLAttributeValidator.validate(atts, "link", "source,target");
		this.sourceField = atts.getValue("source");
		this.targetField = atts.getValue("target");
	}

	@Override
	public String toString() {
		return sourceField + "->" + targetField;
	}
}
