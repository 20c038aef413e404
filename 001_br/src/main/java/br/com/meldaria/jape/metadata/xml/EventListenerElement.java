/*
 * Holds the settings of an <event-listener> element: the listener class name and an optional list
 * of methods to include or exclude. handleElement accepts only an EntityElement parent, requires
 * the class attribute and turns one method list into a map whose keys are the method names. The
 * PersistenceEventListener itself is not created here; it is stored only when setListenerInstance
 * is called.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.event.PersistenceEventListener;
import br.com.meldaria.jape.metadata.EventListener;

import com.meldaria.util.StringUtils;
import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EventListenerElement extends AbstractXMLElement
	implements
		EventListener {
	/**
	 * Null unless exclude-methods is given and include-methods is not.
	 */
	Map excludeMethods;

	/**
	 * Null when include-methods is missing or getEmptyAsNull returns null for it.
	 */
	Map includeMethods;

	/**
	 * Stays null until setListenerInstance supplies the listener.
	 */
	private PersistenceEventListener listener;

	private String className;

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public Map getExcludeMethods() {
		return excludeMethods;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldaria.util.xml.AbstractXMLElement#getIdentifier()
	 */
	@Override
	public String getIdentifier() {
		return "event-listener";
	}

	@Override
	public Map getIncludeMethods() {
		return includeMethods;
	}

	@Override
	public PersistenceEventListener getListenerInstance() {
		return listener;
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
			throw new SAXException(
					"Estrutura de descritor inválida. <event-listener> deve ser filho direto de <entity>.");
		}

		// Validate attributes.
		XMLAttributeValidator.validate(atts, "event-listener", "class");

		// Parse attributes.
		this.className = atts.getValue("class");

		final String excludeMethodsList = StringUtils.getEmptyAsNull(atts
				.getValue("exclude-methods"));
		final String includeMethodsList = StringUtils.getEmptyAsNull(atts
				.getValue("include-methods"));

		// Treat method lists.
		if (includeMethodsList != null) {
			includeMethods = buildMethodsMap(includeMethodsList);
		} else if (excludeMethodsList != null) {
			this.excludeMethods = buildMethodsMap(excludeMethodsList);
		}
	}

	@Override
	public void setListenerInstance(final PersistenceEventListener l) {
		listener = l;
	}

	/**
	 * Method names become keys with null values, so only key lookup matters. Tokens are
	 * trimmed, so "a, b" gives the keys "a" and "b"; duplicates collapse into one.
	 */
	private Map buildMethodsMap(final String methodsList) {
		// StringTokenizer skips empty tokens between commas, so "a,,b" gives the keys "a" and "b",
		// but a token of only spaces trims to an empty key.
		final StringTokenizer tokenizer = new StringTokenizer(methodsList, ",");

		final Map result = new HashMap();

		while (tokenizer.hasMoreTokens()) {
			result.put(tokenizer.nextToken().trim(), null);
		}

		return result;
	}

}
