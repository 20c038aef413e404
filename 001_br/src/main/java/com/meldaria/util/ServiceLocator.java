/*
 * Caches JNDI lookups by name in a static map, so a name is looked up again only when it is not
 * cached or its entry is of the wrong type. CORBA references are narrowed to the requested type
 * before they are stored. Every public method is static and synchronized on the class, so the
 * shared map is only touched under that lock. If the InitialContext cannot be created, the stack
 * trace is printed and jndiCtx stays null.
 */
package com.meldaria.util;

import java.util.HashMap;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class ServiceLocator {

	@SuppressWarnings("unchecked")
	private static HashMap localHomes = null;
	private static InitialContext jndiCtx;
	
	static {
		localHomes = new HashMap();
		try {
			jndiCtx = new InitialContext();
		} catch (NamingException e) {
			e.printStackTrace();
		}
	}

	private ServiceLocator() {
		super();
	}

	@SuppressWarnings("unchecked")
	public static synchronized Object getHome(String localHome, Class narrowType) throws Exception {
		Object ref = null;
		ref = localHomes.get(localHome);
		
		// A cached entry that is not an instance of narrowType is ignored, so a fresh lookup runs
		// and its result overwrites the cache entry.
		if (ref != null && !narrowType.isInstance(ref)) {
			ref = null;
		}

		if (ref == null) {

			Object o = jndiCtx.lookup(localHome);
			if (o instanceof org.omg.CORBA.Object) {
				ref = PortableRemoteObject.narrow(o, narrowType);
			} else {
				ref = o;
			}
			localHomes.put(localHome, ref);
		}
		
		return ref;
	}

	@SuppressWarnings("unchecked")
	public static synchronized String getNames() {
		StringBuffer buf = new StringBuffer();
		Iterator ite = localHomes.keySet().iterator();
		while (ite.hasNext()) {
			String name = (String) ite.next();
			Object value = localHomes.get(name);
			buf.append(name).append(" -> ").append((value == null ? "<null>"
					: value.getClass().getName())).append('\n');
		}
		String result = buf.toString();
		if (result.length() == 0) {
			result = "ServiceLocator empty.";
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static synchronized boolean removeName(String name) {
		// True only when a non-null value was mapped to the name.
		return localHomes.remove(name) != null;
	}
}
