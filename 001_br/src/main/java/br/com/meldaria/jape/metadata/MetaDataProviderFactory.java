/*
 * Keeps a single, lazily created registry that maps names to MetaDataProvider instances.
 * Registering a name that is already present throws PersistenceError, unless markUnRegistry was
 * called for that name first; in that case the new provider replaces the old one and the mark is
 * cleared. The map and the set of marks are synchronized wrappers.
 */
package br.com.meldaria.jape.metadata;

import br.com.meldaria.jape.PersistenceError;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MetaDataProviderFactory {
   private static MetaDataProviderFactory singletonInstance;
   private Map providers = Collections.synchronizedMap(new HashMap());
   private Set<String> markedUnRegistry = Collections.synchronizedSet(new HashSet());

   private MetaDataProviderFactory() {
   }

   public static MetaDataProviderFactory getInstance() {
      if (singletonInstance == null) {
         singletonInstance = new MetaDataProviderFactory();
      }

      return singletonInstance;
   }

   /**
    * Drops the singleton, so the next getInstance call builds a new, empty registry.
    */
   public static void stop() {
      if (singletonInstance != null) {
         singletonInstance = null;
      }

   }

   /**
    * Clears the providers but leaves any names marked by markUnRegistry in place.
    */
   public void clean() {
      this.providers.clear();
   }

   public MetaDataProvider getMetaDataProvider(String name) {
      return (MetaDataProvider)this.providers.get(name);
   }

   public Map getMetaDataProviders() {
      return this.providers;
   }

   public void registryProvider(String name, MetaDataProvider provider) {
      boolean isMarkedUnRegistry = this.markedUnRegistry.contains(name);
      // A registered name is only rejected when it is not marked; a marked name, or one that is
      // absent or mapped to null, is stored.
      if (this.providers.get(name) != null && !isMarkedUnRegistry) {
         throw new PersistenceError("JAPE: Provedor de dados j\u00e1 existe: " + name);
      } else {
         this.providers.put(name, provider);
         if (isMarkedUnRegistry) {
            this.markedUnRegistry.remove(name);
         }

      }
   }

   public void unRegistryProvider(String name) {
      // A name that is not registered is ignored, and its mark, if any, is left unchanged.
      if (this.providers.containsKey(name)) {
         this.providers.remove(name);
      }

   }

   public void markUnRegistry(String name) {
      // Only marks the name; the old provider stays in place until registryProvider stores a
      // replacement.
      this.markedUnRegistry.add(name);
   }
}
