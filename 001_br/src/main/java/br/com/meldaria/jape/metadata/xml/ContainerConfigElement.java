/*
 * Reads the cache and refresh settings of a <container-config> element into int fields and serves
 * them through ContainerConfig. handleElement first checks that the parent is an EntityMetaData or
 * a MetaDataProvider, then parses the attributes, so every getter reads zero until it has run. Two
 * values are scaled by 1000 while parsing, and one has a default when its attribute is absent.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.ContainerConfig;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.MetaDataProvider;

import com.meldaria.util.StringUtils;
import com.meldaria.util.xml.AbstractXMLElement;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ContainerConfigElement extends AbstractXMLElement
	implements
		ContainerConfig {

	/**
	 * Set from commit-type-d-refresh-rate times 1000, so "30" gives 30000; it is 60000 when
	 * StringUtils.getEmptyAsNull returns null for the attribute.
	 */
	private int commitTypeDRefreshRate;

	/**
	 * Holds the entity-cache-max-idle attribute multiplied by 1000, so 5 becomes 5000.
	 */
	private int entityCacheMaxIdle;

	private int entityCacheMaxSize;

	private int instanceCacheMaxSize;

	@Override
	public int getCommitTypeDRefreshRate() {
		return commitTypeDRefreshRate;
	}

	@Override
	public int getEntityCacheMaxIdle() {
		return entityCacheMaxIdle;
	}

	@Override
	public int getEntityCacheMaxSize() {
		return entityCacheMaxSize;
	}

	@Override
	public String getIdentifier() {
		// The identifier is a fixed string, the same for every instance, unlike elements whose
		// identifier is a name attribute.
		return "container-config";
	}

	@Override
	public int getInstanceCacheMaxSize() {
		return instanceCacheMaxSize;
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
		if (!(parent instanceof EntityMetaData)
				&& !(parent instanceof MetaDataProvider)) {
			// A container-config placed under any other element stops parsing with this
			// SAXException before any attribute is read.
			throw new SAXException(
					"Estrutura de descritor inválida. <container-config> deve ser filho direto de <entity> ou <metadata-provider>.");
		}

		// Parse attibutes.
		this.entityCacheMaxIdle = Integer.parseInt(atts
				.getValue("entity-cache-max-idle")) * 1000;
		// Integer.parseInt throws NumberFormatException when its argument is null or not an
		// integer, so a missing required attribute fails here outside the SAXException path.
		this.entityCacheMaxSize = Integer.parseInt(atts
				.getValue("entity-cache-max-size"));
		this.instanceCacheMaxSize = Integer.parseInt(atts
				.getValue("instance-cache-max-size"));

		final String commitTypeDRefreshRateAsString = StringUtils
				.getEmptyAsNull(atts.getValue("commit-type-d-refresh-rate"));
		if (commitTypeDRefreshRateAsString == null) {
			commitTypeDRefreshRate = 60000;
		} else {
			// The value is taken in seconds and multiplied by 1000.
			commitTypeDRefreshRate = Integer
					.parseInt(commitTypeDRefreshRateAsString) * 1000;
		}

		this.instanceCacheMaxSize = Integer.parseInt(atts
				.getValue("instance-cache-max-size"));
	}

	@Override
	public String toString() {
		final StringBuffer buf = new StringBuffer();
		buf.append("[ContainerConfig-> ");
		buf.append("entityCacheMaxIdle=");
		buf.append(this.entityCacheMaxIdle);
		buf.append(",entityCacheMaxSize=");
		buf.append(this.entityCacheMaxSize);
		buf.append(",instanceCacheMaxSize=");
		buf.append(this.instanceCacheMaxSize);
		buf.append("]");
		return buf.toString();
	}

}
