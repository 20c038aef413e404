package br.com.meldaria.jape.event;

/**
 * Told of what happens to the rows of an entity; each callback gets the event of one row.
 * Declared by an entity's <event-listener> or globally by the jape parameter
 * global.event.listener.impl, and built through a public no-argument constructor.
 */
public interface PersistenceEventListener {

   /**
    * Called once, after the listener is built.
    */
   public void start() throws Exception;

   public void beforeInsert(PersistenceEvent event) throws Exception;

   public void afterInsert(PersistenceEvent event) throws Exception;

   public void beforeDelete(PersistenceEvent event) throws Exception;

   public void afterDelete(PersistenceEvent event) throws Exception;

   public void beforeUpdate(PersistenceEvent event) throws Exception;

   public void afterUpdate(PersistenceEvent event) throws Exception;

   public void afterLoadValueObject(PersistenceEvent event) throws Exception;

   public void updateRequired(PersistenceEvent event) throws Exception;

   public void afterRetrieveValueObject(PersistenceEvent event) throws Exception;

   public void transferData(PersistenceEvent event) throws Exception;
}
