package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.ObjectLink;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An <object-link target-object=".."/> of an <entity>.
 */
public class ObjectLinkElement extends AbstractXMLElement
	implements
		ObjectLink {

	private String targetObject;

	@Override
	public String getIdentifier() {
		return targetObject;
	}

	@Override
	public String getTargetObject() {
		return targetObject;
	}

	@Override
	public void handleElement(final Attributes atts,
			final AbstractXMLElement parent) throws SAXException {
		if (!(parent instanceof EntityElement)) {
			throw new SAXException(
					"Estrutura de descritor inválida. <object-link> deve ser filho direto de <entity>.");
		}
		XMLAttributeValidator.validate(atts, "object-link", "target-object");
		this.targetObject = atts.getValue("target-object");
	}
}
