package br.com.meldaria.jape.metadata;

import java.io.Serializable;

/**
 * Run-time settings of an entity.
 */
public interface EntityRuntime extends Serializable {
}
