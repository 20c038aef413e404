package br.com.meldaria.jape.metadata;

import java.io.Serializable;

/**
 * One pair of a reference's join: a field of the source entity and the field of the target
 * entity it must equal.
 */
public interface ReferenceLink extends Serializable {

   String getSourceField();

   String getTargetField();
}
