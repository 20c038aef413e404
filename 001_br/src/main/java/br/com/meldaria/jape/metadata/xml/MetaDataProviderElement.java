package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.ContainerConfig;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.MetaDataProvider;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The root <metadata-provider name=".."> of a provider file. Optional: parent, data-source,
 * dialect (oracle|mssql), schema, use-ejb, batch-fetch-size (default 300), verbose, listener (a
 * MetaDataProvider.Listener class). Its children: an optional <container-config>, the
 * <descriptor>s naming the entity files, and <entity> elements.
 */
public class MetaDataProviderElement extends AbstractXMLElement
	implements
		MetaDataProvider {

	private String name;

	private String parentName;

	private String dataSourceName;

	private String databaseSchema;

	private int dialect;

	private int batchFetchSize;

	private boolean useEntityBean;

	private boolean verbose;

	private Listener listener;

	private Map entities = Collections.synchronizedMap(new LinkedHashMap());

	@Override
	public String getIdentifier() {
		return name;
	}

	@Override
	public void handleElement(final Attributes atts,
			final AbstractXMLElement parent) throws SAXException {
		XMLAttributeValidator.validate(atts, "metadata-provider", "name");
		this.name = atts.getValue("name");
		this.parentName = atts.getValue("parent");
		this.dataSourceName = atts.getValue("data-source");
		this.databaseSchema = atts.getValue("schema");
		this.useEntityBean = Boolean.valueOf(atts.getValue("use-ejb"));
		this.verbose = Boolean.valueOf(atts.getValue("verbose"));

		final String strDialect = atts.getValue("dialect");
		if ((strDialect == null) || (strDialect.length() == 0)) {
			this.dialect = EntityMetaData.DEFAULT_DIALECT;
		} else if (strDialect.equals("oracle")) {
			this.dialect = EntityMetaData.ORACLE_DIALECT;
		} else if (strDialect.equals("mssql")) {
			this.dialect = EntityMetaData.MSSQL_DIALECT;
		} else {
			throw new SAXException(
					"Elemento 'metadata-provider' com atributo 'dialect' inválido (oracle|mssql): " + strDialect);
		}

		final String strBatchFetch = atts.getValue("batch-fetch-size");
		this.batchFetchSize = strBatchFetch == null ? 300 : Integer.parseInt(strBatchFetch.trim());

		final String listenerClass = atts.getValue("listener");
		if (listenerClass != null) {
			try {
				this.listener = (Listener) ClasspathUtils.getClassFromContextClassLoader(listenerClass).newInstance();
			} catch (final Exception e) {
				final SAXException error = new SAXException("Listener do provider inválido: " + listenerClass);
				error.initCause(e);
				throw error;
			}
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getParentName() {
		return parentName;
	}

	@Override
	public ContainerConfig getContainerConfig() {
		return (ContainerConfig) getChildByName("container-config", "container-config");
	}

	@Override
	public String getDataSourceName() {
		return dataSourceName;
	}

	@Override
	public int getBatchFetchSize() {
		return batchFetchSize;
	}

	@Override
	public boolean useEntityBean() {
		return useEntityBean;
	}

	@Override
	public int getDialect() {
		return dialect;
	}

	@Override
	public String getDatabaseSchema() {
		return databaseSchema;
	}

	@Override
	public boolean isVerbose() {
		return verbose;
	}

	@Override
	public Map getEntities() {
		return entities;
	}

	@Override
	public void addEntity(final EntityMetaData entity) {
		entities.put(entity.getName(), entity);
	}

	@Override
	public void removeEntity(final String entityName) {
		entities.remove(entityName);
	}

	@Override
	public Listener getListener() {
		return listener;
	}

	@Override
	public String toString() {
		return "[MetaDataProvider-> name=" + name + ",parent=" + parentName + ",entities=" + entities.keySet() + "]";
	}
}
