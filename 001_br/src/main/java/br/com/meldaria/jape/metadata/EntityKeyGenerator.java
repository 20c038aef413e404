package br.com.meldaria.jape.metadata;

import java.io.Serializable;

/**
 * How a new key value is made when an entity is created without one.
 */
public interface EntityKeyGenerator extends Serializable {

   String getType();

   /**
    * The key field that receives the generated value.
    */
   String getField();
}
