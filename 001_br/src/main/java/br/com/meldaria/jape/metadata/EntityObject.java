package br.com.meldaria.jape.metadata;

import java.io.Serializable;
import java.util.Map;

/**
 * A table or view read and written by an entity, with its fields.
 */
public interface EntityObject extends Serializable {

   String getName();

   /**
    * Field name to field, in document order.
    */
   Map getFields();
}
