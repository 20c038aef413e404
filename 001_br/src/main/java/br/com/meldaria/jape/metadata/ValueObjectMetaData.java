package br.com.meldaria.jape.metadata;

import java.io.Serializable;

/**
 * A named value object shape of an entity.
 */
public interface ValueObjectMetaData extends Serializable {

   String getName();
}
