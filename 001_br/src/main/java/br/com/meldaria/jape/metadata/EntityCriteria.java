package br.com.meldaria.jape.metadata;

import java.io.Serializable;

/**
 * A condition every row of the entity satisfies, added to its finders.
 */
public interface EntityCriteria extends Serializable {

   String getExpression();
}
