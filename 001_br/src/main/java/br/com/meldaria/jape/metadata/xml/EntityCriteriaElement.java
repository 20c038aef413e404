/*
 * Holds the expression of an <entity-criteria> element and serves it through EntityCriteria.
 * handleElement accepts only an EntityElement parent, validates the attributes against
 * "expression" and stores that value. EntityElement.endElement later looks this element up among
 * its children and keeps it as the entity's criteria.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.EntityCriteria;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EntityCriteriaElement extends AbstractXMLElement
	implements
		EntityCriteria {

	private String expression;

	@Override
	public String getExpression() {
		return expression;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldaria.util.xml.AbstractXMLElement#getIdentifier()
	 */
	@Override
	public String getIdentifier() {
		return "entity-criteria";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldaria.util.xml.AbstractXMLElement#handleElement(org.xml.sax.Attributes,
	 * com.meldaria.util.xml.AbstractXMLElement)
	 */
	@Override
	public void handleElement(final Attributes atts,
			final AbstractXMLElement parent) throws SAXException {
		// Validate parent.
		if (!(parent instanceof EntityElement)) {
			// Unlike container-config, the criteria cannot sit under a metadata provider; any
			// parent other than an EntityElement fails here.
			throw new SAXException(
					"Estrutura de descritor inválida. <entity-criteria> deve ser filho direto de <entity>.");
		}

		// Validate attributes.
		XMLAttributeValidator.validate(atts, "entity-criteria", "expression");

		// The expression is stored as given, with no parsing; getExpression returns null before
		// this runs.
		this.expression = atts.getValue("expression");
	}

}
