package br.com.meldaria.jape.dao;

import java.io.Serializable;

/**
 * Stands in a value object for a reference not loaded yet; getReference loads it.
 */
public interface ReferenceProxy extends Serializable {

   public Object getReference(boolean resolveProxies);

   public RelationshipManager getRelationshipManager();
}
