package br.com.meldaria.jape.metadata.xml;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A <field name=".." type=".."/> of an <object>: one column. The type is kept as
 * written (I integer, F decimal, S text, D date, H date and time, B binary, C long text).
 */
public class FieldElement extends AbstractXMLElement {

	private String name;

	private String type;

	@Override
	public String getIdentifier() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	@Override
	public void handleElement(final Attributes atts,
			final AbstractXMLElement parent) throws SAXException {
		if (!(parent instanceof ObjectElement)) {
			throw new SAXException(
					"Estrutura de descritor inválida. <field> deve ser filho direto de <object>.");
		}
		XMLAttributeValidator.validate(atts, "field", "name,type");
		this.name = atts.getValue("name");
		this.type = atts.getValue("type");
	}

	@Override
	public String toString() {
		return "[Field-> name=" + name + ",type=" + type + "]";
	}
}
