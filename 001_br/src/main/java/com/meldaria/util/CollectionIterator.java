/*
 * Walks a collection and hands each element to a callback that can stop the walk early.
 */
package com.meldaria.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public class CollectionIterator implements Serializable {
    private Collection targetCollection;
    
    public CollectionIterator(Collection targetCollection) {
        this.targetCollection = targetCollection;
    }

    /**
     * Stops at the first item for which onNextItem returns false, so later items are never offered
     * to the handler.
     */
    public void iterate(IteratorHandler handler) {
        Iterator ite = this.targetCollection.iterator();
        while ((ite.hasNext()) && (handler.onNextItem(ite.next())));
    }
    
    public static interface IteratorHandler {
      public boolean onNextItem(Object o);
    }
}
