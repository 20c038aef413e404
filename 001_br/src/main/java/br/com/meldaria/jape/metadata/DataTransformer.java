package br.com.meldaria.jape.metadata;

import br.com.meldaria.jape.event.PersistenceEvent;

/**
 * Changes the data of an entity before it is updated; named by an entity's data-transformer
 * attribute and built through its public no-argument constructor.
 */
public interface DataTransformer {

   public void transform(PersistenceEvent event) throws Exception;
}
