/*
 * Stores per-thread properties in a map held by an InheritableThreadLocal. Each key is the domain
 * and the key joined by a colon, so setProperty("module", "context", x) stores x under
 * "module:context".
 */
package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Guarda informações e configurações JAPE associadas à thread da pilha
 */
public class ThreadLocalProperty {
	public static final String JAPE_DOMAIN = "jape";
	
	public static final String JAPE_GLOBAL_CACHE = JAPE_DOMAIN + ".global.cache";
	
	public static final String MODULE_DOMAIN = "module";
	
	public static final String MODULE_CONTEXT = MODULE_DOMAIN + ".context";
	
	/**
	 * setProperty creates the map lazily. A child thread started after that inherits the same map
	 * reference, so writes in either thread are seen by both. Threads started before the first set
	 * begin with no map.
	 */
	private static InheritableThreadLocal<Map<String, Object>> propertyByDomainThreadLocal = new InheritableThreadLocal<Map<String, Object>>();

	public static void setProperty(String domain, String key, Object value) {
		if (propertyByDomainThreadLocal.get() == null) {
			propertyByDomainThreadLocal.set(new HashMap<String, Object>());
		}
		
		propertyByDomainThreadLocal.get().put(buildKey(domain, key), value);
	}

	/**
	 * Returns null both when the key is absent and when this thread has no map yet.
	 */
	public static Object getProperty(String domain, String key) {
		if (propertyByDomainThreadLocal.get() != null) {
			return propertyByDomainThreadLocal.get().get(buildKey(domain, key));
		}
		
		return null;
	}
	
	public static void removeProperty(String domain, String key) {
		if (propertyByDomainThreadLocal.get() != null) {
			propertyByDomainThreadLocal.get().remove(buildKey(domain, key));
		}
	}

	private static String buildKey(String domain, String key) {
		return domain + ":" + key;
	}
}
