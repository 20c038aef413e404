package br.com.meldaria.jape.vo;

import java.io.Serializable;

/**
 * The data of one entity instance, as handed to and from the persistence layer.
 */
public interface EntityVO extends Serializable {
}
