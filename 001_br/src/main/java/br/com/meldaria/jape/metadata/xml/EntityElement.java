/*
 * Builds the metadata of one <entity> element in two steps. handleElement reads the attributes,
 * takes the dialect, data source, schema and use-ejb setting from the parent MetaDataProvider when
 * they are absent, and works out the commit type. endElement then reads the child elements
 * (criteria, event listeners, interface, container config, key, objects, references, object links
 * and value objects) into fields and maps, so it relies on those children already being attached.
 * Batch fetch size and container config are resolved from the parent again on each call when the
 * entity sets none, and isVerbose also consults it.
 */
package br.com.meldaria.jape.metadata.xml;

import br.com.meldaria.jape.metadata.ContainerConfig;
import br.com.meldaria.jape.metadata.EntityCriteria;
import br.com.meldaria.jape.metadata.EntityInterface;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.EntityRuntime;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.ObjectLink;
import br.com.meldaria.jape.metadata.ValueObjectMetaData;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.xml.AbstractXMLElement;
import com.meldaria.util.xml.XMLAttributeValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EntityElement extends AbstractXMLElement
	implements
		EntityMetaData {
	/**
	 * Filled in endElement with a new ArrayList of the event-listener children; it stays null
	 * until then unless setEventListeners sets it.
	 */
	private Collection eventListeners;

	private ContainerConfig containerConfig;

	private EntityCriteria criteria;

	private EntityInterface entityInterface;

	private EntityKey entityKey;

	private Map entityObjects = new HashMap();

	/**
	 * Keyed by each link's target object rather than by a name, so two links to the same target
	 * keep only the last one added.
	 */
	private Map objectLinks;

	/**
	 * A TreeMap, so iterating the references, as toString does, visits them in order of reference
	 * name.
	 */
	private Map references = new TreeMap();

	private Map valueObjects;

	private String dataSource;

	private String dataSourceForData;

	private String databaseSchema;

	private String description;

	private String finderListenerName;

	private String dataTransformerName;

	private String fullName;

	private String mainObject;

	private String name;

	private String pkClassName;

	private String presentationFieldName;

	private boolean readOnly;
	
	private boolean useEntityBean;

	private boolean verbose;

	/**
	 * Zero means unset; getBatchFetchSize then reads the provider's value.
	 */
	private int batchFetchSize;


	/**
	 * Set only by a commit type of the form "D:n"; otherwise it stays 0.
	 */
	private int cacheTimeout;

	private int commitType;

	private int dialect;

	private boolean isView;
	
	private Map<String, String> properties;
	
	/**
	 * The dialect starts at DEFAULT_DIALECT, but handleElement replaces it in every case that does
	 * not throw.
	 */
	public EntityElement() {
		super();
		this.objectLinks = new HashMap();
		this.valueObjects = new HashMap();
		this.dialect = DEFAULT_DIALECT;
		properties = new HashMap();
	}

	/**
	 * Adiciona um par chave/valor que define informações adicionais dessa entidade. O valor passado na chave podera ser
	 * consultado em qualquer momento da instancia da entidade.
	 */
	@Override
	public void addProperty(String propName, String propValue) {
		// A second call with the same key replaces the earlier value.
		properties.put(propName, propValue);
	}
	
	@Override
	public String addProperty(String propName) {
		// The key is stored with an empty string as its value, and the name comes back unchanged.
		properties.put(propName, "");
		return propName;
	}
	@Override
	public Map<String, String> getAllProperties() {
		// The map itself is returned, so a caller's changes to it alter this entity's properties.
		return properties;
	}

	@Override
	public void addEntityObject(final EntityObject entityObject) {
		// Objects are keyed by name; adding a second object with the same name replaces the first.
		this.entityObjects.put(entityObject.getName(), entityObject);
	}

	@Override
	public void addEntityReference(final EntityReference reference) {
		this.references.put(reference.getName(), reference);
	}

	@Override
	public void addObjectLink(final ObjectLink objectLink) {
		this.objectLinks.put(objectLink.getTargetObject(), objectLink);
	}

	@Override
	public void addValueObject(final ValueObjectMetaData valueObject) {
		this.valueObjects.put(valueObject.getName(), valueObject);
	}

	@Override
	public void endElement() {

		// Each child is looked up by element name and identifier; a child absent from the
		// descriptor leaves its field null, and getContainerConfig then falls back to the
		// provider.
		criteria = (EntityCriteria) getChildByName("entity-criteria",
				"entity-criteria");
		eventListeners = new ArrayList(getChildByName("event-listener"));

		entityInterface = (EntityInterface) getChildByName("interface",
				"interface");
		containerConfig = (ContainerConfig) getChildByName("container-config",
				"container-config");

		// The object, reference, link and value-object maps are filled only here, so they stay
		// empty until endElement runs.
		prepareMetaData();
	}

	@Override
	public int getBatchFetchSize() {
		// A zero from a missing or non-numeric batch-fetch-size attribute defers to the provider,
		// which is read at call time.
		if (batchFetchSize == 0) {
			return ((MetaDataProvider) getParent()).getBatchFetchSize();
		} else {
			return batchFetchSize;
		}
	}

	@Override
	public int getCacheTimeout() {
		return cacheTimeout;
	}

	@Override
	public int getCommitType() {
		return commitType;
	}

	@Override
	public ContainerConfig getContainerConfig() {
		// Without its own container-config child, the entity uses the provider's settings.
		return containerConfig != null
			? containerConfig
			: ((MetaDataProvider) getParent()).getContainerConfig();
	}

	@Override
	public String getDataSource() {
		return dataSource;
	}

	@Override
	public String getDatabaseSchema() {
		return databaseSchema;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public int getDialect() {
		return dialect;
	}

	@Override
	public EntityCriteria getEntityCriteria() {
		return criteria;
	}

	@Override
	public EntityInterface getEntityInterface() {
		return entityInterface;
	}

	@Override
	public EntityKey getEntityKey() {
		return entityKey;
	}

	@Override
	public EntityObject getEntityObject(final String name) {
		// Unknown names give null, as a HashMap lookup does.
		return (EntityObject) this.entityObjects.get(name);
	}

	@Override
	public Map getEntityObjects() {
		return entityObjects;
	}

	@Override
	public EntityReference getEntityReference(final String name) {
		return (EntityReference) this.references.get(name);
	}

	@Override
	public Map getEntityReferences() {
		return references;
	}

	@Override
	public Collection getEventListeners() {
		return eventListeners;
	}

	@Override
	public String getFinderListenerName() {
		return finderListenerName;
	}

	@Override
	public String getFullName() {
		return this.fullName;
	}

	@Override
	public String getIdentifier() {
		return name;
	}

	@Override
	public String getMainObject() {
		return mainObject;
	}

	@Override
	public MetaDataProvider getMetaDataProvider() {
		return (MetaDataProvider) getParent();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public ObjectLink getObjectLink(final String target) {
		return (ObjectLink) this.objectLinks.get(target);
	}

	@Override
	public Map getObjectLinks() {
		return objectLinks;
	}

	@Override
	public String getPkClassName() {
		return pkClassName;
	}

	@Override
	public String getPresentationFieldName() {

		return this.presentationFieldName;

	}

	@Override
	public EntityRuntime getRuntimeInfo() {
		// Unlike the other children, the runtime element is looked up anew on every call instead
		// of being stored in endElement.
		return (EntityRuntime) getChildByName("runtime",
				"runtime");
	}

	@Override
	public ValueObjectMetaData getValueObject(final String name) {
		return (ValueObjectMetaData) this.valueObjects.get(name);
	}

	@Override
	public Map getValueObjects() {
		return valueObjects;
	}

	@Override
	public void handleElement(final Attributes atts,
			final AbstractXMLElement parent) throws SAXException {
		// Verify parent.
		if (!(parent instanceof MetaDataProvider)) {
			throw new SAXException(
					"Estrutura de descritor inválida. <entity> deve ser membro de um MetaDataProvider.");
		}
		// The required attribute set depends on the runtime: when OC4J classes are present the
		// commit type is read from oc4j-commit-type instead of commit-type.
		String strCommitType = null;
		if (isOC4J()) {
			XMLAttributeValidator.validate(atts, "entity",
					"name,main-object,oc4j-commit-type");
			strCommitType = atts.getValue("oc4j-commit-type");
		} else {
			XMLAttributeValidator.validate(atts, "entity",
					"name,main-object,commit-type");
			strCommitType = atts.getValue("commit-type");
		}

		this.name = atts.getValue("name");
		this.mainObject = atts.getValue("main-object");
		// Boolean.valueOf yields true only for "true", in any case; a missing attribute gives
		// false, and the same holds for verbose and isView.
		this.readOnly = Boolean.valueOf(atts.getValue("read-only"));
		this.verbose = Boolean.valueOf(atts.getValue("verbose"));
		this.isView = Boolean.valueOf(atts.getValue("isView"));
		this.dataSource = atts.getValue("data-source");
		this.dataSourceForData = atts.getValue("data-source-for-data");
		this.databaseSchema = atts.getValue("schema");
		this.description = atts.getValue("description");
		this.pkClassName = atts.getValue("pk-class");
		this.finderListenerName = atts.getValue("finder-listener");
		this.dataTransformerName = atts.getValue("data-transformer");
		final String strDialect = atts.getValue("dialect");
		final String strBatchFetch = atts.getValue("batch-fetch-size");
		
		// caso a entidade não possua o atributo use-ejb, herda o valor do MetaDataProvider
		final String strUseEJB = atts.getValue("use-ejb");
		// An explicit use-ejb, even "false", overrides the provider; only a missing attribute
		// inherits it.
		if(strUseEJB != null) {
			this.useEntityBean = Boolean.valueOf(strUseEJB);
		}
		else {
			this.useEntityBean = ((MetaDataProvider)parent).useEntityBean();
		}
		
		

		this.batchFetchSize = 0;

		// Integer.parseInt throws on a null or non-numeric value; the catch leaves batchFetchSize
		// at 0, which means inherit.
		try {
			this.batchFetchSize = Integer.parseInt(strBatchFetch);
		} catch (final Exception ex) {

		}

		// The names match case-sensitively, so "Oracle" is rejected with a SAXException rather
		// than mapped.
		if ((strDialect == null) || (strDialect.length() == 0)) {
			this.dialect = ((MetaDataProvider) parent).getDialect();
			// Se não estiver no metadata, fica em nível de Provider.
		} else if (strDialect.equals("oracle")) {
			this.dialect = ORACLE_DIALECT;
		} else if (strDialect.equals("mssql")) {
			this.dialect = MSSQL_DIALECT;
		} else {
			throw new SAXException(
					"Elemento 'entity' com atributo 'dialect' inválido (oracle|mssql): "
							+ strDialect);
		}

		// Se não tiver datasource, pega do Provider.
		if ((dataSource == null) || (dataSource.length() == 0)) {
			// Empty and null are treated alike here and for the schema below, and both take the
			// provider's value.
			dataSource = ((MetaDataProvider) parent).getDataSourceName();
		}

		if ((databaseSchema == null) || (databaseSchema.length() == 0)) {
			databaseSchema = ((MetaDataProvider) parent).getDatabaseSchema();
		}

		// Unless the system property jape.experimental.commit-type is exactly "X", its value
		// replaces the descriptor's commit type; with the property unset it is "B", so every
		// entity gets COMMIT_TYPE_B whatever its attribute says.
		final String cType = System.getProperty(
				"jape.experimental.commit-type", "B");
		if (!"X".equals(cType)) {
			strCommitType = cType;
		}

		// Parse commit-type.
		if (strCommitType.startsWith("A")) {
			commitType = COMMIT_TYPE_A;
		} else if (strCommitType.equals("B")) {
			commitType = COMMIT_TYPE_B;
		} else if (strCommitType.equals("C")) {
			commitType = COMMIT_TYPE_C;
		} else if (strCommitType.startsWith("D")) {
			commitType = COMMIT_TYPE_D;
			// Optional cache timeout after ':' (e.g. "D:30").
			final int timeoutStart = strCommitType.indexOf(':');
			if (timeoutStart > -1) {
				this.cacheTimeout = Integer.parseInt(strCommitType
						.substring(timeoutStart + 1).trim());
			}
		}
		// The full name joins the provider and entity names with '@', so provider "core" and
		// entity "Order" give "core@Order".
		this.fullName = ((MetaDataProvider) parent).getName() + "@" + this.name;
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public boolean isVerbose() {
		// Verbose output is on if either the entity or its provider asks for it.
		return this.verbose || ((MetaDataProvider) getParent()).isVerbose();
	}

	@Override
	public EntityReference removeEntityReference(final String name) {
		// The removed reference is returned, or null if none had that name.
		return (EntityReference) this.references.remove(name);
	}

	public void setDataSource(final String dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public void setDescription(final String description) {
		this.description = description;
	}

	public void setDialect(final int dialect) {
		this.dialect = dialect;
	}

	@Override
	public void setEntityCriteria(final EntityCriteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public void setEntityInterface(final EntityInterface entityInterface) {
		this.entityInterface = entityInterface;
	}

	@Override
	public void setEntityKey(final EntityKey entityKey) {
		this.entityKey = entityKey;
	}

	@Override
	public void setEventListeners(final Collection eventListeners) {
		this.eventListeners = eventListeners;
	}

	@Override
	public void setFinderListenerName(final String finderListenerName) {
		this.finderListenerName = finderListenerName;
	}

	@Override
	public void setMainObject(final String mainObject) {
		this.mainObject = mainObject;
	}

	@Override
	public void setMetadataProvider(final MetaDataProvider provider) {
	}

	@Override
	public void setPresentationFieldName(final String presentationFieldName) {

		this.presentationFieldName = presentationFieldName;

	}

	@Override
	public String toString() {
		final StringBuffer buf = new StringBuffer(
				"****************************************\n");
		buf.append("[EntityMetaData-> ");
		buf.append("name=");
		buf.append(name);
		buf.append(", mainObject=");
		buf.append(this.mainObject);
		buf.append(",readOnly=");
		buf.append(this.readOnly);
		buf.append("\n");
		buf.append(this.entityKey);
		buf.append("\n");
		buf.append(this.entityObjects);
		buf.append("\n");
		buf.append(this.references);
		buf.append("\n");
		buf.append("****************************************\n");
		return buf.toString();
	}

	@Override
	public boolean useEntityBean() { 
		return this.useEntityBean;
	}

	@Override
	public void setView(boolean view) {
		this.isView = view;
	}

	@Override
	public boolean isView() {
		return this.isView;
	}
	
	/**
	 * Detects OC4J by trying to load one of its classes through the context class loader; any
	 * exception, not only a missing class, counts as absent. It runs again on each call.
	 */
	private boolean isOC4J() {
		boolean result = false;
		try {
			ClasspathUtils
					.getClassFromContextClassLoader("oracle.j2ee.server.OC4JStartup");
			result = true;
		} catch (final Exception e) {
			result = false;
		}
		return result;
	}

	private void prepareMetaData() {
		try {
			// The children are cast to their element types, so a child of an unexpected class
			// raises ClassCastException, which the catch below wraps.
			final EntityKeyElement entityKeyElement = (EntityKeyElement) getChildByName(
					"entity-key", "entity-key");
			final Collection entityObjects = getChildByName("object");
			final Collection entityReferences = getChildByName("reference");
			final Collection objectLinks = getChildByName("object-link");
			final Collection valueObjects = getChildByName("value-object");

			// An entity without an entity-key child leaves entityKey null; when present, its
			// key-generator child is attached before the key is stored.
			if (entityKeyElement != null) {
				final KeyGeneratorElement keyGeneratorElement = (KeyGeneratorElement) entityKeyElement
						.getChildByName("key-generator", "key-generator");
				entityKeyElement.setEntityKeyGenerator(keyGeneratorElement);
				setEntityKey(entityKeyElement);

			}

			Iterator objectsIte = entityObjects.iterator();

			while (objectsIte.hasNext()) {
				final ObjectElement objectElement = (ObjectElement) objectsIte
						.next();

				final Collection fields = objectElement.getChildByName("field");

				final Iterator fieldsIte = fields.iterator();
				while (fieldsIte.hasNext()) {
					final FieldElement fieldElement = (FieldElement) fieldsIte
							.next();
					// Each field is added to its object before the object is registered, so
					// objects in the map already carry their fields.
					objectElement.addField(fieldElement);
				}
				addEntityObject(objectElement);
			}

			final Iterator referencesIte = entityReferences.iterator();

			while (referencesIte.hasNext()) {
				final ReferenceElement referenceElement = (ReferenceElement) referencesIte
						.next();
				addEntityReference(referenceElement);
			}

			final Iterator objLinksIte = objectLinks.iterator();

			while (objLinksIte.hasNext()) {
				final ObjectLinkElement objectLink = (ObjectLinkElement) objLinksIte
						.next();
				addObjectLink(objectLink);
			}

			final Iterator voIte = valueObjects.iterator();

			while (voIte.hasNext()) {
				final ValueObjectElement vo = (ValueObjectElement) voIte.next();
				addValueObject(vo);
			}
		} catch (final Exception e) {
			// Every failure is turned into an IllegalArgumentException with the same message, and
			// initCause keeps the original exception and its stack trace.
			final IllegalArgumentException error = new IllegalArgumentException(
					e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	@Override
	public String getDataTransformerName() {
		return dataTransformerName;
	}

	@Override
	public void setDataTransformerName(String datatransformerName) {
		this.dataTransformerName = datatransformerName;
	}

	@Override
	/**
	 * Retorna o nome da conexão cadastrada para ser usado pela entity para manipulação de dados (ignora dados cadastrados para
	 * manipulação de metadados)
	 */
	public String getDatasourceForData() {
		return dataSourceForData;
	}

	@Override
	/**
	 * Nome da conexão cadastrada para ser usado pela entity para manipulação de dados (ignora dados cadastrados para
	 * manipulação de metadados)
	 */
	public void setDatasourceForData(String dataSourceForData) {
		this.dataSourceForData = dataSourceForData;
	}
}
