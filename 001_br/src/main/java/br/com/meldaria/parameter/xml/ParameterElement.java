package br.com.meldaria.parameter.xml;

import br.com.meldaria.parameter.client.ParameterType;

import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Definition of one parameter of a group, read from a <parameter name=".." id=".." type="..">
 * element. The id addresses the parameter's values in a ParameterDataSource; the type is given by
 * name and held as its ParameterType code. Names are unique within a group.
 */
public class ParameterElement extends AbstractXMLElement implements ParameterType {

	/**
	 * Type names in the order of their ParameterType codes.
	 */
	private static final List<String> TYPE_NAMES = Arrays.asList("integer", "number", "string", "date", "boolean", "unknown", "list");

	private String name;
	private int id;
	private int type;

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	@Override
	public String getIdentifier() {
		return name;
	}

	@Override
	public boolean isUnique() {
		return true;
	}

	/**
	 * A missing or unknown type gives UNKNOWN; an id that is not an integer fails the parse.
	 */
	@Override
	public void handleElement(Attributes atts, AbstractXMLElement parent) throws SAXException {
		XMLAttributeValidator.validate(atts, "parameter", "name,id");
		this.name = atts.getValue("name");
		try {
			this.id = Integer.parseInt(atts.getValue("id").trim());
		} catch (NumberFormatException e) {
			throw new SAXException("Id inv\u00e1lido no par\u00e2metro '" + name + "': " + atts.getValue("id"));
		}
		String typeName = atts.getValue("type");
		int code = typeName == null ? -1 : TYPE_NAMES.indexOf(typeName.trim().toLowerCase(Locale.ROOT));
		this.type = code < 0 ? UNKNOWN : code;
	}
}
