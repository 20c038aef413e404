package br.com.meldaria.jape.metadata;

import br.com.meldaria.jape.event.PersistenceEventListener;

import java.io.Serializable;
import java.util.Map;

/**
 * A persistence event listener declared for an entity, with the callbacks it takes or skips.
 */
public interface EventListener extends Serializable {

   String getClassName();

   /**
    * Callback names as keys; null when no include list was given.
    */
   Map getIncludeMethods();

   /**
    * Callback names as keys; null when no exclude list was given.
    */
   Map getExcludeMethods();

   /**
    * Null until an instance is set; the dispatcher then builds one from the class name.
    */
   PersistenceEventListener getListenerInstance();

   void setListenerInstance(PersistenceEventListener listener);
}
