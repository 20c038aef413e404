package br.com.meldaria.jape.metadata;

import java.io.Serializable;
import java.util.Map;

/**
 * A named set of entities with the defaults they inherit: data source, dialect, schema, batch
 * size and container settings. A provider may name a parent provider whose entities it can reach.
 */
public interface MetaDataProvider extends Serializable {

   String getName();

   /**
    * Null for a root provider.
    */
   String getParentName();

   ContainerConfig getContainerConfig();

   String getDataSourceName();

   int getBatchFetchSize();

   boolean useEntityBean();

   /**
    * EntityMetaData.DEFAULT_DIALECT, ORACLE_DIALECT or MSSQL_DIALECT.
    */
   int getDialect();

   String getDatabaseSchema();

   boolean isVerbose();

   /**
    * Entity name to EntityMetaData.
    */
   Map getEntities();

   void addEntity(EntityMetaData entity);

   void removeEntity(String entityName);

   /**
    * Null when the provider names no listener.
    */
   Listener getListener();

   /**
    * Told of each entity added to the provider at run time.
    */
   interface Listener {
      void afterLoadEntity(EntityMetaData entity) throws Exception;
   }
}
