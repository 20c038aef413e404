/*
 * Caches the primary keys loaded for one relationship and decides whether they may still be
 * reused. A caller stores keys with setPrimaryKeys, which records the load time. getPrimaryKeys
 * returns null, meaning the keys must be loaded again, when the target entity changed after that
 * time, the load policy says so, or any check throws.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityReference;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class RelationshipLoad {

    private Collection primaryKeys;

    private Map searchableKeys = new HashMap();

    private RelationshipManager relationshipManager;

    /**
     * Zero until the first setPrimaryKeys call, so any recorded entity update time above zero
     * forces a reload.
     */
    private long lastLoadTime;

    public RelationshipLoad(RelationshipManager relationshipManager) {
        this.relationshipManager = relationshipManager;
    }

    public Collection getPrimaryKeys() {
        try {
            if (relationshipManager.getTargetEntityDAO().getLastEntityUpdate() > lastLoadTime) {
                return null;
            }

            // política 3: as chaves expiram após loadPeriod segundos; política 1: nunca são reaproveitadas
            if (relationshipManager.getReference().getLoadPolicy() == EntityReference.LOAD_PERIODICALY) {
                // loadPeriod is in seconds, e.g. 60 allows 60000 ms; at 61000 ms since the last
                // load the keys are dropped.
                if ((System.currentTimeMillis() - lastLoadTime) > (relationshipManager.getReference().getLoadPeriod() * 1000)) {
                    return null;
                }
            } else if (relationshipManager.getReference().getLoadPolicy() == EntityReference.LOAD_ALWAYS) {
                return null;
            }

            return primaryKeys;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Also clears searchableKeys and restarts the age of the cache from now.
     */
    public void setPrimaryKeys(Collection primaryKeys) {
        this.primaryKeys = primaryKeys;
        searchableKeys.clear();
        this.lastLoadTime = System.currentTimeMillis();
    }

}
