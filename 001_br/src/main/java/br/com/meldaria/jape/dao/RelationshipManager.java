package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.Reflector;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/**
 * Resolves one <reference> of an entity: finds the target entity's DAO and the target rows whose
 * link fields hold the source row's values.
 */
public class RelationshipManager implements Serializable {
   /**
    * When set, a reference to an entity with no DAO yields no DAO instead of failing.
    */
   public static boolean IGNORAR_LIGACOES_INCONSISTENTES = false;

   private EntityDAO sourceDAO;
   private EntityReference reference;

   public RelationshipManager(EntityDAO sourceDAO, EntityReference reference) {
      this.sourceDAO = sourceDAO;
      this.reference = reference;
   }

   public EntityDAO getSourceDAO() {
      return sourceDAO;
   }

   public EntityMetaData getSourceEntity() {
      return sourceDAO.getEntity();
   }

   public EntityReference getReference() {
      return reference;
   }

   public String getTargetEntityName() {
      return reference.getTargetEntity();
   }

   /**
    * True when the target entity is looked up in the source entity's own provider.
    */
   public boolean isLocalReference() {
      return reference.getProviderName() == null
            || reference.getProviderName().equals(getSourceEntity().getMetaDataProvider().getName());
   }

   public EntityDAO getTargetEntityDAO() throws Exception {
      String provider = isLocalReference() ? getSourceEntity().getMetaDataProvider().getName() : reference.getProviderName();
      return EntityDAOLocator.getSingleton().findEntityDAOByName(provider + ':' + getTargetEntityName());
   }

   /**
    * The target entities whose link target fields equal linkData, in link order; the reference's
    * criteria is added to the condition and its sorted-by gives the order.
    */
   public Collection invokeFindByReferenceKey(Object[] linkData) throws Exception {
      StringBuilder where = new StringBuilder();
      for (Iterator ite = reference.getMembers().iterator(); ite.hasNext(); ) {
         where.append(where.length() == 0 ? "" : " AND ").append(((ReferenceLink) ite.next()).getTargetField()).append(" = ?");
      }
      if (reference.getCriteria() != null) {
         where.append(" AND (").append(reference.getCriteria()).append(')');
      }
      FinderWrapper finder = new FinderWrapper(getTargetEntityName(), where.toString(), linkData);
      finder.setOrderBy(reference.getSortedBy());
      EntityDAO.EntityInvocation invocation = getTargetEntityDAO().getInvocation();
      return (Collection) Reflector.invokeMethod(invocation.getFindByDynamicFinderMethod(), invocation.getHomeObject(),
            new Object[] {finder});
   }

   /**
    * Throws the target home's FinderException when no row has the key.
    */
   public PersistentLocalEntity invokeFindByPrimaryKey(EntityPrimaryKey key) throws Exception {
      EntityDAO.EntityInvocation invocation = getTargetEntityDAO().getInvocation();
      return (PersistentLocalEntity) Reflector.invokeMethod(invocation.getFindByPkMethod(), invocation.getHomeObject(),
            new Object[] {key});
   }
}
