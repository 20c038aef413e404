/*
 * Resolves a relationship from one source entity to its target value objects when getReference is
 * called. getReference opens a JapeSession, picks the one-to-one or one-to-many path from the
 * reference's relation type, and closes the session in a finally block. Both paths find target
 * entities through the RelationshipManager using the link data, and take a VO from the target
 * DAO's circular-reference cache before asking the entity for one. They then set the reference's
 * element name on each VO and, if asked, resolve nested proxies. One-to-many results can be
 * reshaped into a map, a single VO or a read-only collection.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Proxy que implementar a resolução de uma relação de dependencia de dados, direcionada 
 * a partir de uma entidade de origem para uma de destino, com cardinalidade OneToOne ou OneToMany
 */
public class DefaultReferenceProxy implements ReferenceProxy {
    /**
     * Used only for toString and passed along; the target rows are located by linkData, not by
     * this key.
     */
    private EntityPrimaryKey rootPrimaryKey;
    
    private RelationshipManager relationshipManager;
    
    /**
     * Key values that identify the target: one-to-one builds the target primary key from them, and
     * one-to-many uses them as the reference key.
     */
    private Object[] linkData;
    
    /**
     * When true, one-to-one lookups ask the entity for the "__POJO_VO__" value object instead of
     * the reference's VO name; the one-to-many path does not take this flag.
     */
    private boolean usePojoVOs;
    
    public DefaultReferenceProxy(RelationshipManager relationshipManager, EntityPrimaryKey rootPrimaryKey, Object[] linkData) {
    	this(relationshipManager, rootPrimaryKey, linkData, false);
    }
    
    public DefaultReferenceProxy(RelationshipManager relationshipManager, EntityPrimaryKey rootPrimaryKey, Object[] linkData, boolean usePojoVOs) {
        this.relationshipManager = relationshipManager;
        this.rootPrimaryKey = rootPrimaryKey;
        this.linkData = linkData;
        this.usePojoVOs = usePojoVOs;
    }

    /**
     * Returns a Collection, Map, single VO or null depending on the reference settings, which is
     * why the return type is Object.
     */
    public static Object getOneToManyReferenceVO(RelationshipManager relationshipManager,
    		EntityPrimaryKey sourceKey, boolean resolveProxies, Object[] linkData) throws Exception {
        EntityReference reference = relationshipManager.getReference();
        reference.getLoadPolicy();
        Collection resultVOs = new ArrayList();
        RelationshipLoad relationshipLoad = null;
        RelationshipContainer relationshipContainer = null;
        boolean useLoadHistory = false;
        Collection oldKeys = null;

        if (useLoadHistory) {
            relationshipContainer = relationshipManager.getSourceDAO()
                                                       .getRelationshipContainer(sourceKey);
            relationshipLoad = relationshipContainer.getOneToManyReferenceKeys(reference.getName());

            if (relationshipLoad == null) {
                relationshipLoad = new RelationshipLoad(relationshipManager);
            }

            oldKeys = relationshipLoad.getPrimaryKeys();
        }

        Collection newKeys = new ArrayList();

        relationshipManager.isLocalReference();
        
		if (oldKeys == null) {
			// For each target found by the link data, a VO already held in the circular-reference
			// cache is reused rather than fetched from the entity again.
			Collection foundEntities = relationshipManager.invokeFindByReferenceKey(linkData);

            Iterator entities = foundEntities.iterator();

            while (entities.hasNext()) {
				PersistentLocalEntity persistentEntity = (PersistentLocalEntity) entities
						.next();
				DynamicVO vo = (DynamicVO) relationshipManager
						.getTargetEntityDAO().getFromCircularReferenceCache(
								reference.getValueObjectName(),
								(EntityPrimaryKey) persistentEntity
										.getPrimaryKey());

                if (vo == null) {
                    vo = (DynamicVO) persistentEntity.getValueObject(reference.getValueObjectName());
                }                

                vo.setElementName(reference.getElementName());
                resultVOs.add(vo);
                newKeys.add(persistentEntity.getPrimaryKey());
            }
        } else {
            Iterator keys = oldKeys.iterator();

            while (keys.hasNext()) {
                EntityVO referenceVO = null;
                EntityPrimaryKey referenceKey = (EntityPrimaryKey) keys.next();
				PersistentLocalEntity persistentEntity = relationshipManager
						.invokeFindByPrimaryKey(referenceKey);

                if (persistentEntity != null) {
					referenceVO = (EntityVO) relationshipManager
							.getTargetEntityDAO().getFromCircularReferenceCache(
									reference.getValueObjectName(), referenceKey);
					if (referenceVO == null) {
						referenceVO = persistentEntity
								.getValueObject(reference.getValueObjectName());
					}
                }

                if (referenceVO != null) {
                    newKeys.add(referenceKey);
                    ((DynamicVO) referenceVO).setElementName(reference.getElementName());
                    resultVOs.add(referenceVO);
                }
            }
        }

        if (useLoadHistory) {
            relationshipLoad.setPrimaryKeys(newKeys);
            relationshipContainer.setOneToManyReferenceKeys(reference.getName(), relationshipLoad);
        }
        
        // Proxies are resolved only after the whole list is built, so each VO already carries its
        // element name.
        if (resolveProxies && !resultVOs.isEmpty()) {
            Iterator ite = resultVOs.iterator();

            while (ite.hasNext()) {
                ((DynamicVO) ite.next()).resolveProxies();
            }
        }

        Object result = resultVOs;

        // Shape of the result. If a map key is set, a Map keyed by that property. Otherwise, if
        // one-to-one cardinality is forced, the first VO or null when there are none. Otherwise,
        // if the source is read-only, an unmodifiable view. Failing all three, the ArrayList
        // itself.
        if (reference.getMapKey() != null) {
            result = buildMap(reference, resultVOs);
        } else if (reference.isForceOneToOneCardinality()) {
            if (resultVOs.isEmpty()) {
                result = null;
            } else {
                // The cast holds because resultVOs is created as an ArrayList.
                result = ((List) resultVOs).get(0);
            }
        } else if (relationshipManager.getSourceEntity().isReadOnly()) {
            result = Collections.unmodifiableCollection(resultVOs);
        }

        return result;
    }

    /**
     * The target key comes straight from linkData. A FinderException is swallowed, and a null
     * entity is skipped, so a missing target yields null instead of an error.
     */
    public static EntityVO getOnetoOneReferenceVO(final RelationshipManager relationshipManager,
    	EntityPrimaryKey sourceKey, boolean resolveProxies, Object[] linkData, boolean usePojoVOs) throws Exception {
        EntityReference reference = relationshipManager.getReference();
        boolean useLoadHistory = false;
        EntityPrimaryKey referenceKey = null;
        RelationshipContainer relationshipContainer = null;

        if (useLoadHistory) {
            relationshipContainer = relationshipManager.getSourceDAO()
                                                       .getRelationshipContainer(sourceKey);
            referenceKey = relationshipContainer.getOneToOneReferenceKey(reference.getName());
        }

        EntityVO entityVO = null;

        try {
            referenceKey = new EntityPrimaryKey(linkData);

            PersistentLocalEntity persistentEntity = relationshipManager.invokeFindByPrimaryKey(referenceKey);

            if (persistentEntity != null) {
            	entityVO = (EntityVO) relationshipManager.getTargetEntityDAO()
					.getFromCircularReferenceCache(
							reference.getValueObjectName(), referenceKey);
    			if (entityVO == null) {
    				// Only on a cache miss is the entity asked for a VO, under the POJO name when
    				// usePojoVOs is set.
    				entityVO = persistentEntity.getValueObject(usePojoVOs ? "__POJO_VO__" : reference.getValueObjectName());
    			}

                if (useLoadHistory) {
                    relationshipContainer.setOneToOneReferenceKey(reference.getName(),
                        (EntityPrimaryKey) persistentEntity.getPrimaryKey());
                }

                ((DynamicVO) entityVO).setElementName(reference.getElementName());
            }
        } catch (FinderException e) {
        }

		if (resolveProxies && entityVO != null) {
			((DynamicVO) entityVO).resolveProxies();
        }

        return entityVO;
    }

    /**
     * The session handle is closed in finally even when the lookup fails; exceptions are passed to
     * PersistenceError.throwMe.
     */
    @Override
    public Object getReference(final boolean resolveProxies) {
        
        Object reference = null;
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open(true);
            if (relationshipManager.getReference().getRelationType() == EntityReference.ONE_TO_ONE_RELATION) {
                reference = getOnetoOneReferenceVO(relationshipManager,
                        rootPrimaryKey, resolveProxies, linkData, usePojoVOs);
            } else {
                reference = getOneToManyReferenceVO(relationshipManager,
                        rootPrimaryKey, resolveProxies, linkData);
            }
        } catch (Exception e) {
            PersistenceError.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return reference;
    }

    @Override
    public RelationshipManager getRelationshipManager() {
        return relationshipManager;
    }

	@Override
	public String toString() {
        // Produces text like "[proxy 1xN Source rootKey->Target linkKey]", with "1x1 " for
        // one-to-one references.
        return "[proxy "
            + (relationshipManager.getReference().getRelationType() == EntityReference.ONE_TO_ONE_RELATION
            ? "1x1 " : "1xN ") + relationshipManager.getSourceEntity().getName() + " "
            + rootPrimaryKey + "->" + relationshipManager.getTargetEntityName() + " "
            + new EntityPrimaryKey(linkData) + "]";
    }
    
    /**
     * The map class named by the reference is created through its no-argument constructor, with
     * HashMap as the default. When two VOs share a key value, the later one in list order replaces
     * the earlier.
     */
    private static Map buildMap(EntityReference reference, Collection resultVOs)
            throws Exception {
        Map result = (Map) (reference.getMapType() == null
                ? new HashMap() : Class.forName(reference.getMapType())
                                       .newInstance());
        Iterator ite = resultVOs.iterator();
        
        while (ite.hasNext()) {
            DynamicVO vo = (DynamicVO) ite.next();
            
            result.put(vo.getProperty(reference.getMapKey()), vo);
        }

        return result;
    }
}
