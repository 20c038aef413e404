/*
 * Holds the name and location of a <descriptor> element. handleElement passes the attributes to
 * XMLAttributeValidator with the list "name,location", then copies both values, and the name also
 * serves as the element's identifier.
 */
package br.com.meldaria.jape.metadata.xml;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DescriptorElement extends AbstractXMLElement {

	private String location;

	private String name;

	@Override
	public String getIdentifier() {
		// The identifier is the name attribute, so it is null until handleElement has stored it.
		return name;
	}

	public String getLocation() {
		return location;
	}

	public String getName() {
		return name;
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
		// Validate attributes.
		XMLAttributeValidator.validate(atts, "descriptor", "name,location");

		this.name = atts.getValue("name");
		this.location = atts.getValue("location");
	}

	@Override
	public String toString() {
		return "[name=" + this.name + ",location=" + this.location + "]";
	}

}
