package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.EntityKeyGenerator;

import com.meldaria.util.xml.AbstractXMLElement;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The <key-generator type=".." field=".."/> of an <entity-key>.
 */
public class KeyGeneratorElement extends AbstractXMLElement
	implements
		EntityKeyGenerator {

	private String type;

	private String field;

	@Override
	public String getIdentifier() {
		return "key-generator";
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getField() {
		return field;
	}

	@Override
	public void handleElement(final Attributes atts,
			final AbstractXMLElement parent) throws SAXException {
		if (!(parent instanceof EntityKeyElement)) {
			throw new SAXException(
					"Estrutura de descritor inválida. <key-generator> deve ser filho direto de <entity-key>.");
		}
		this.type = atts.getValue("type");
		this.field = atts.getValue("field");
	}

	@Override
	public String toString() {
		return "[KeyGenerator-> type=" + type + ",field=" + field + "]";
	}
}
