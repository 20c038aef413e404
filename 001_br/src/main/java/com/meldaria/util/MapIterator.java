package com.meldaria.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/**
 * Para cada item no map executa-se o método 'onNextItem' onde deve ser especificado qual a atividade realizada para cada item.
 *
 */
public class MapIterator implements Serializable {
	
	private Map targetMap;

	public MapIterator(Map targetMap) {
		this.targetMap = targetMap;
	}
	
	public void iterate(IteratorHandler handler) {
		Iterator ite = targetMap.entrySet().iterator();
		while(ite.hasNext()) {
			Map.Entry entry = (Map.Entry)ite.next();
			// A false return from the handler stops the iteration early.
			if(!handler.onNextItem(entry.getKey(),entry.getValue())) 
				break;
		}
	}
	
	public static interface IteratorHandler {
		public boolean onNextItem(Object key, Object value);	
	}

}
