/*
 * Holds one entity's metadata in memory. The constructor sets the name, empty collections and a
 * batch fetch size of 300, and the other fields are filled later through the setters and add
 * methods. Child definitions are kept in maps keyed by their own name, except object links, which
 * are keyed by target object; references use a TreeMap, so iterating them follows key order.
 * Container config, data source and full name fall back to the MetaDataProvider, so the provider
 * must be set before these are read while the local value is null. The map and collection getters
 * return the live fields, so callers that change them change this metadata.
 */
package br.com.meldaria.jape.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class EntityMetadataImpl implements EntityMetaData {
   private String name;
   private MetaDataProvider provider;
   private ContainerConfig containerConfig;
   private EntityCriteria criteria;
   private EntityInterface entityInterface;
   private EntityKey entityKey;
   private EntityRuntime runtime;
   private Map entityObjects;
   private Map objectLinks;
   private Map references;
   private Map valueObjects;
   private String dataSource;
   /**
    * Read and written on its own; unlike dataSource it has no fallback to the provider.
    */
   private String dataSourceForData;
   private String databaseSchema;
   private String description;
   private String finderListenerName;
   /**
    * Cache for getFullName, built on first request.
    */
   private String fullName;
   private String mainObject;
   private String pkClassName;
   private String presentationFieldName;
   private boolean readOnly;
   private boolean useEntityBean;
   private boolean verbose;
   private boolean isView;
   private int batchFetchSize;
   private int commitType;
   private int cacheTimeout;
   /**
    * Starts at 0, which equals ORACLE_DIALECT rather than DEFAULT_DIALECT, until setDialect is
    * called.
    */
   private int dialect;
   private Collection eventListeners;
   private String dataTransformerName;
   private Map<String, String> properties;

   public EntityMetadataImpl(String name) {
      this.name = name;
      this.eventListeners = new ArrayList();
      this.entityObjects = new HashMap();
      this.objectLinks = new HashMap();
      this.references = new TreeMap();
      this.valueObjects = new HashMap();
      this.properties = new HashMap();
      // Default used until setBatchFetchSize replaces it.
      this.batchFetchSize = 300;
   }

   public void addEntityObject(EntityObject value) {
      // A second object with the same name replaces the first, because the map keeps one value per
      // key.
      this.entityObjects.put(value.getName(), value);
   }

   public void addEntityReference(EntityReference value) {
      this.references.put(value.getName(), value);
   }

   public void addObjectLink(ObjectLink value) {
      // Keyed by target object, so two links to the same target keep only the later one.
      this.objectLinks.put(value.getTargetObject(), value);
   }

   public void addValueObject(ValueObjectMetaData value) {
      this.valueObjects.put(value.getName(), value);
   }

   public int getBatchFetchSize() {
      return this.batchFetchSize;
   }

   public int getCacheTimeout() {
      return this.cacheTimeout;
   }

   public int getCommitType() {
      return this.commitType;
   }

   public ContainerConfig getContainerConfig() {
      // A locally set config wins; otherwise the provider is asked, which throws
      // NullPointerException if no provider has been set.
      return this.containerConfig != null ? this.containerConfig : this.provider.getContainerConfig();
   }

   public String getDataSource() {
      // Same fallback as the container config: the local name wins and the provider's data source
      // name fills in when it is null.
      return this.dataSource != null ? this.dataSource : this.provider.getDataSourceName();
   }

   public String getDatabaseSchema() {
      return this.databaseSchema;
   }

   public String getDescription() {
      return this.description;
   }

   public int getDialect() {
      return this.dialect;
   }

   public EntityCriteria getEntityCriteria() {
      return this.criteria;
   }

   public EntityInterface getEntityInterface() {
      return this.entityInterface;
   }

   public EntityKey getEntityKey() {
      return this.entityKey;
   }

   public EntityObject getEntityObject(String name) {
      return (EntityObject)this.entityObjects.get(name);
   }

   public Map getEntityObjects() {
      return this.entityObjects;
   }

   public EntityReference getEntityReference(String name) {
      return (EntityReference)this.references.get(name);
   }

   public Map getEntityReferences() {
      return this.references;
   }

   public Collection getEventListeners() {
      return this.eventListeners;
   }

   public String getFinderListenerName() {
      return this.finderListenerName;
   }

   public String getFullName() {
      String result;
      if (this.fullName == null) {
         // Joins the provider name and the entity name with '@', for example provider "prov" and
         // entity "Item" give "prov@Item". The result is cached, so later changes to the provider
         // do not change it.
         this.fullName = result = this.provider.getName() + '@' + this.name;
      } else {
         result = this.fullName;
      }

      return result;
   }

   public String getMainObject() {
      return this.mainObject;
   }

   public MetaDataProvider getMetaDataProvider() {
      return this.provider;
   }

   public String getName() {
      return this.name;
   }

   public ObjectLink getObjectLink(String target) {
      return (ObjectLink)this.objectLinks.get(target);
   }

   public Map getObjectLinks() {
      return this.objectLinks;
   }

   public String getPkClassName() {
      return this.pkClassName;
   }

   public String getPresentationFieldName() {
      return this.presentationFieldName;
   }

   public EntityRuntime getRuntimeInfo() {
      return this.runtime;
   }

   public ValueObjectMetaData getValueObject(String name) {
      return (ValueObjectMetaData)this.valueObjects.get(name);
   }

   public Map getValueObjects() {
      return this.valueObjects;
   }

   public boolean isReadOnly() {
      return this.readOnly;
   }

   public boolean isVerbose() {
      return this.verbose;
   }

   public EntityReference removeEntityReference(String name) {
      // Returns null when no reference has that name.
      return (EntityReference)this.references.remove(name);
   }

   public void setBatchFetchSize(int value) {
      this.batchFetchSize = value;
   }

   public void setCacheTimeout(int timeout) {
      this.cacheTimeout = timeout;
   }

   public void setCommitType(int commitType) {
      this.commitType = commitType;
   }

   public void setContainerConfig(ContainerConfig config) {
      this.containerConfig = config;
   }

   public void setDataSource(String dataSource) {
      this.dataSource = dataSource;
   }

   public void setDatabaseSchema(String databaseSchema) {
      this.databaseSchema = databaseSchema;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setDialect(int dialect) {
      this.dialect = dialect;
   }

   public void setEntityCriteria(EntityCriteria criteria) {
      this.criteria = criteria;
   }

   public void setEntityInterface(EntityInterface entityInterface) {
      this.entityInterface = entityInterface;
   }

   public void setEntityKey(EntityKey entityKey) {
      this.entityKey = entityKey;
   }

   /**
    * Replaces the whole listener collection rather than adding to it.
    */
   public void setEventListeners(Collection listeners) {
      this.eventListeners = listeners;
   }

   public void setFinderListenerName(String finderListenerName) {
      this.finderListenerName = finderListenerName;
   }

   public void setMainObject(String mainObject) {
      this.mainObject = mainObject;
   }

   /**
    * Must be called before getFullName, or before getContainerConfig and getDataSource when their
    * local values are null.
    */
   public void setMetadataProvider(MetaDataProvider provider) {
      this.provider = provider;
   }

   public void setPresentationFieldName(String presentationFieldName) {
      this.presentationFieldName = presentationFieldName;
   }

   public void setReadOnly(boolean readOnly) {
      this.readOnly = readOnly;
   }

   public void setRuntime(EntityRuntime runtime) {
      this.runtime = runtime;
   }

   public void setUseEntityBean(boolean useEntityBean) {
      this.useEntityBean = useEntityBean;
   }

   public void setVerbose(boolean verbose) {
      this.verbose = verbose;
   }

   public boolean useEntityBean() {
      return this.useEntityBean;
   }

   public boolean isView() {
      return this.isView;
   }

   public void setView(boolean value) {
      this.isView = value;
   }

   public String getDataTransformerName() {
      return this.dataTransformerName;
   }

   public void setDataTransformerName(String dataTransformerName) {
      this.dataTransformerName = dataTransformerName;
   }

   public String getDatasourceForData() {
      return this.dataSourceForData;
   }

   public void setDatasourceForData(String dataSource) {
      this.dataSourceForData = dataSource;
   }

   public void addProperty(String chave, String valor) {
      this.properties.put(chave, valor);
   }

   public String addProperty(String chave) {
      // Stores the key with an empty string, overwriting any earlier value for it, and returns the
      // same key to the caller.
      this.properties.put(chave, "");
      return chave;
   }

   public Map<String, String> getAllProperties() {
      // The live map, so entries added here later also show up in earlier results.
      return this.properties;
   }
}
