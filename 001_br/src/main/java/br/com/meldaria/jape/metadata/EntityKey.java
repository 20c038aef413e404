package br.com.meldaria.jape.metadata;

import java.io.Serializable;
import java.util.Collection;

/**
 * The primary key of an entity: its members in key order and how new values are generated.
 */
public interface EntityKey extends Serializable {

   /**
    * Null when the key values are always given by the caller.
    */
   EntityKeyGenerator getKeyGenerator();

   /**
    * The key-member elements, in the order of the key.
    */
   Collection getMembers();
}
