package br.com.meldaria.jape.metadata;

import java.io.Serializable;

/**
 * The interfaces an entity is handed out through.
 */
public interface EntityInterface extends Serializable {
}
