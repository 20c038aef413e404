package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.EntityObject;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An <object name=".."> of an <entity>: a table with its <field> children, which
 * EntityElement.prepareMetaData adds in document order.
 */
public class ObjectElement extends AbstractXMLElement
	implements
		EntityObject {

	private String name;

	private Map fields = new LinkedHashMap();

	@Override
	public String getIdentifier() {
		return name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Map getFields() {
		return fields;
	}

	public void addField(final FieldElement field) {
		fields.put(field.getName(), field);
	}

	@Override
	public void handleElement(final Attributes atts,
			final AbstractXMLElement parent) throws SAXException {
		if (!(parent instanceof EntityElement)) {
			throw new SAXException(
					"Estrutura de descritor inválida. <object> deve ser filho direto de <entity>.");
		}
		XMLAttributeValidator.validate(atts, "object", "name");
		this.name = atts.getValue("name");
	}

	@Override
	public String toString() {
		return "[Object-> name=" + name + ",fields=" + fields.values() + "]";
	}
}
