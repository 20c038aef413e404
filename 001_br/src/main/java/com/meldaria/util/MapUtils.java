/*
 * Provides key-presence checks over a map, null-tolerant emptiness tests, and a copy of a map
 * reordered by its values.
 */
package com.meldaria.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapUtils {

	/**
	 * Returns true on the first key found; an empty key array gives false.
	 */
	public static boolean containsSomeKey(final Object[] keys,Map targetMap) {
		for(int i=0;i<keys.length;i++) {
			if(targetMap.containsKey(keys[i]))
				return true;
		}
		return false;
	}
	
	public static boolean containsSomeKey(final Collection keys,Map targetMap) {
		for(final Iterator ite = keys.iterator();ite.hasNext();) {
			if(targetMap.containsKey(ite.next()))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns false on the first missing key; an empty collection gives true.
	 */
	public static boolean containsAllKeys(final Collection keys,final Map targetMap) {
		for(final Iterator ite = keys.iterator();ite.hasNext();) {
			if(!targetMap.containsKey(ite.next()))
				return false;
		}
		return true;
	}
	
	/**
	 * Copies the entries into a list, sorts them by value with the given comparator, and rebuilds
	 * a LinkedHashMap so iteration follows that order; the source map is not changed.
	 * Collections.sort is stable, so equal values keep the source's iteration order.
	 */
	public static Map sortByValue(Map source, final Comparator c) {
		List list = new ArrayList();
		
		for(Iterator ite = source.entrySet().iterator();ite.hasNext();) {
			Map.Entry entry = (Map.Entry)ite.next();
			list.add(entry);
		}
		
		Collections.sort(list, 
				new Comparator() {
					public int compare(Object o1, Object o2) {
						return c.compare(((Map.Entry)o1).getValue(), ((Map.Entry)o2).getValue());
					}
		});
		
		LinkedHashMap result = new LinkedHashMap();
		
		for(Iterator ite = list.iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry)ite.next();
			result.put(entry.getKey(),entry.getValue());
		}
		
		return result;
	}
	
	public static boolean isEmpty(final Map map) {
		return map == null || map.isEmpty();
	}
	
	public static boolean isNotEmpty(final Map map) {
		return !isEmpty(map);
	}
	
	
	/**
	 * The values E to A sort ascending to A to E, so the keys print as 5, 4, 3, 2, 1.
	 */
	public static void main(String[] s) {
		Map m = new HashMap();
		m.put("1","E");
		m.put("2","D");
		m.put("3","C");
		m.put("4","B");
		m.put("5","A");
		m = MapUtils.sortByValue(m,new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((String)o1).compareTo(((String)o2));
			}
		});
		
		for(Iterator ite = m.keySet().iterator();ite.hasNext();) {
			System.out.println(ite.next());
		}
	}
}
