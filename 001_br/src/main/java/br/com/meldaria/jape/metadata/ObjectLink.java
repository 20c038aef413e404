package br.com.meldaria.jape.metadata;

import java.io.Serializable;

/**
 * Joins a further object of the entity to its main object.
 */
public interface ObjectLink extends Serializable {

   String getTargetObject();
}
