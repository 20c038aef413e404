package br.com.meldaria.jape.event;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The keys of one entity that one transaction inserted, updated or deleted.
 */
public class TransactionContext {
   private EntityDAO dao;
   private Collection<EntityPrimaryKey> inserted = new LinkedHashSet<EntityPrimaryKey>();
   private Collection<EntityPrimaryKey> updated = new LinkedHashSet<EntityPrimaryKey>();
   private Collection<EntityPrimaryKey> deleted = new LinkedHashSet<EntityPrimaryKey>();

   public TransactionContext(EntityDAO dao) {
      this.dao = dao;
   }

   public EntityDAO getDao() {
      return dao;
   }

   public void addInserted(EntityPrimaryKey key) {
      inserted.add(key);
   }

   public void addUpdated(EntityPrimaryKey key) {
      updated.add(key);
   }

   public void addDeleted(EntityPrimaryKey key) {
      deleted.add(key);
   }

   public Collection<EntityPrimaryKey> getInserted() {
      return inserted;
   }

   public Collection<EntityPrimaryKey> getUpdated() {
      return updated;
   }

   public Collection<EntityPrimaryKey> getDeleted() {
      return deleted;
   }
}
