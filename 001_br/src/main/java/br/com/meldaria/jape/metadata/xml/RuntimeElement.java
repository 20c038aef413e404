package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.EntityRuntime;

import com.meldaria.util.xml.AbstractXMLElement;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The <runtime> of an <entity>; its settings come as <property> children.
 */
public class RuntimeElement extends AbstractXMLElement
	implements
		EntityRuntime {

	@Override
	public String getIdentifier() {
		return "runtime";
	}

	@Override
	public void handleElement(final Attributes atts,
			final AbstractXMLElement parent) throws SAXException {
		if (!(parent instanceof EntityElement)) {
			throw new SAXException(
					"Estrutura de descritor inválida. <runtime> deve ser filho direto de <entity>.");
		}
	}
}
