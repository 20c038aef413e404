package br.com.meldaria.jape.wrapper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.metadata.MetaDataProvider;
import br.com.meldaria.jape.metadata.MetaDataProviderFactory;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Hands out the facade JapeWrapper works through, bound to the root provider (the one without a
 * parent), from which the entities of its child providers are found too.
 */
public class JapeFactory {

   public static EntityFacade getEntityFacade() {
      Jape.initialize();
      Iterator ite;
      synchronized (MetaDataProviderFactory.getInstance().getMetaDataProviders()) {
         ite = new ArrayList(MetaDataProviderFactory.getInstance().getMetaDataProviders().values()).iterator();
      }
      while (ite.hasNext()) {
         MetaDataProvider provider = (MetaDataProvider) ite.next();
         if (provider.getParentName() == null) {
            return EntityFacade.getInstance(provider.getName());
         }
      }
      throw new PersistenceError("JAPE: nenhum provider de metadados registrado.");
   }
}
