/*
 * Represents an <entity-key> element as an EntityKey. handleElement only checks that the parent is
 * an EntityElement; the key members and the generator come from child elements afterwards. The
 * generator is injected through setEntityKeyGenerator by EntityElement.prepareMetaData, and the
 * members are looked up on first use.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyGenerator;

import com.meldaria.util.xml.AbstractXMLElement;

import java.util.Collection;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EntityKeyElement extends AbstractXMLElement
	implements
		EntityKey {

	private Collection members;

	/**
	 * Null until setEntityKeyGenerator is called, and it stays null when the key has no
	 * key-generator child.
	 */
	private EntityKeyGenerator generator;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.meldaria.util.xml.AbstractXMLElement#getIdentifier()
	 */
	@Override
	public String getIdentifier() {
		return "entity-key";
	}

	@Override
	public EntityKeyGenerator getKeyGenerator() {
		return generator;
	}

	@Override
	public Collection getMembers() {
		if (members == null) {
			// The key-member lookup runs on the first call only; later calls return the same
			// collection without a new lookup.
			members = getChildByName("key-member");
		}

		return members;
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
			// No attributes are read, so validating the parent is all this step does.
			throw new SAXException(
					"Estrutura de descritor inválida. <entity-key> deve ser filho direto de <entity>.");
		}
	}

	public void setEntityKeyGenerator(final EntityKeyGenerator generator) {
		this.generator = generator;
	}

	@Override
	public String toString() {
		final StringBuffer buf = new StringBuffer("[EntityKeyImpl-> ");
		buf.append("\n");
		buf.append(generator);
		buf.append("\n");

		// toString goes through getMembers, so printing the key can trigger the first member
		// lookup.
		for (final Iterator ite = getMembers().iterator(); ite.hasNext();) {
			buf.append(ite.next());
			buf.append("\n");
		}

		buf.append("]");

		return buf.toString();
	}
}
