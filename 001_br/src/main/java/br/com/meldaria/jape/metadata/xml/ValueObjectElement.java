package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.ValueObjectMetaData;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A <value-object name=".."/> of an <entity>.
 */
public class ValueObjectElement extends AbstractXMLElement
	implements
		ValueObjectMetaData {

	private String name;

	@Override
	public String getIdentifier() {
		return name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void handleElement(final Attributes atts,
			final AbstractXMLElement parent) throws SAXException {
		if (!(parent instanceof EntityElement)) {
			throw new SAXException(
					"Estrutura de descritor inválida. <value-object> deve ser filho direto de <entity>.");
		}
		XMLAttributeValidator.validate(atts, "value-object", "name");
		this.name = atts.getValue("name");
	}
}
