package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.EntityInterface;

import com.meldaria.util.xml.AbstractXMLElement;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The <interface> of an <entity>; its settings come as <property> children.
 */
public class InterfaceElement extends AbstractXMLElement
	implements
		EntityInterface {

	@Override
	public String getIdentifier() {
		return "interface";
	}

	@Override
	public void handleElement(final Attributes atts,
			final AbstractXMLElement parent) throws SAXException {
		if (!(parent instanceof EntityElement)) {
			throw new SAXException(
					"Estrutura de descritor inválida. <interface> deve ser filho direto de <entity>.");
		}
	}
}
