/*
 * Declares the contract for one entity's persistence metadata. It holds named groups of entity
 * objects, references, object links and value objects that are added one by one and read back by
 * key. It also carries settings such as data source, schema, dialect, commit type, batch fetch
 * size and cache timeout, plus free-form string properties. Implementations must be serializable.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public abstract interface EntityMetaData extends Serializable {
   /**
    * Codes for getDialect: -1 stands apart from the two vendor codes 0 and 1.
    */
   public static final int DEFAULT_DIALECT = -1;
   public static final int ORACLE_DIALECT = 0;
   public static final int MSSQL_DIALECT = 1;
   /**
    * Codes for getCommitType, numbered 0 to 3 in declaration order.
    */
   public static final int COMMIT_TYPE_A = 0;
   public static final int COMMIT_TYPE_B = 1;
   public static final int COMMIT_TYPE_C = 2;
   public static final int COMMIT_TYPE_D = 3;

   public abstract void addEntityObject(EntityObject value);

   public abstract void addEntityReference(EntityReference value);

   public abstract void addObjectLink(ObjectLink value);

   public abstract void addValueObject(ValueObjectMetaData value);

   public abstract int getBatchFetchSize();

   public abstract int getCacheTimeout();

   public abstract int getCommitType();

   public abstract ContainerConfig getContainerConfig();

   public abstract String getDataSource();

   public abstract String getDatabaseSchema();

   public abstract String getDescription();

   public abstract int getDialect();

   public abstract EntityCriteria getEntityCriteria();

   public abstract EntityInterface getEntityInterface();

   public abstract EntityKey getEntityKey();

   /**
    * Looks up a single entity object by the key it was added under; the map from getEntityObjects
    * holds the same entries.
    */
   public abstract EntityObject getEntityObject(String name);

   public abstract Map getEntityObjects();

   public abstract EntityReference getEntityReference(String name);

   public abstract Map getEntityReferences();

   public abstract Collection getEventListeners();

   public abstract String getFinderListenerName();

   public abstract String getFullName();

   public abstract String getMainObject();

   public abstract MetaDataProvider getMetaDataProvider();

   public abstract String getName();

   /**
    * Object links are looked up by their target object rather than by a link name.
    */
   public abstract ObjectLink getObjectLink(String target);

   public abstract Map getObjectLinks();

   public abstract String getPkClassName();

   public abstract String getPresentationFieldName();

   public abstract EntityRuntime getRuntimeInfo();

   public abstract ValueObjectMetaData getValueObject(String name);

   public abstract Map getValueObjects();

   public abstract boolean isReadOnly();

   public abstract boolean isVerbose();

   /**
    * Gives back the reference that was stored under the name, so callers can tell whether anything
    * was removed.
    */
   public abstract EntityReference removeEntityReference(String name);

   public abstract void setDescription(String value);

   public abstract void setEntityCriteria(EntityCriteria value);

   public abstract void setEntityInterface(EntityInterface value);

   public abstract void setEntityKey(EntityKey value);

   public abstract void setEventListeners(Collection value);

   public abstract void setFinderListenerName(String value);

   public abstract void setMainObject(String value);

   public abstract void setMetadataProvider(MetaDataProvider value);

   public abstract void setPresentationFieldName(String value);

   public abstract boolean useEntityBean();

   public abstract boolean isView();

   public abstract void setView(boolean value);

   public abstract String getDataTransformerName();

   public abstract void setDataTransformerName(String value);

   public void setDatasourceForData(String value);

   public String getDatasourceForData();

   /**
    * The key and value are stored as a pair in the map that getAllProperties exposes.
    */
   public abstract void addProperty(String chave, String valor);

   public String addProperty(String chave);

   public abstract Map<String, String> getAllProperties();
}
