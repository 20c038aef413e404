/*
 * Snapshots an object's own non-static, non-transient fields into a name-to-value map, which the
 * object stores itself through RecoverableState.save; restore later writes those values back from
 * getState. A field holding another RecoverableState is saved recursively into that object,
 * leaving only the RecoverableState.class marker in the parent map. On restore, the marker is
 * followed into whatever object the field holds at that time.
 */
package com.meldaria.util;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ObjectStateManager {
	
	/** 
	 * <p>Salva o estado dos atributos não transientes do objeto.</p>
	 *  
	 */
	public static void saveState(RecoverableState o) {
		try {
			Map<String, Object> state = new HashMap<String, Object>();
			Class oClass = o.getClass();
			// Only the object's own declared fields are read, so a class extending anything other
			// than Object is rejected rather than saved partially.
			if (!oClass.getSuperclass().equals(Object.class)) {
				throw new IllegalStateException("Não preparado para subclasses");
			}
			Field[] vf = oClass.getDeclaredFields();			
			for (Field f : vf) {
				f.setAccessible(true);
				int mod = f.getModifiers();
				if (Modifier.isTransient(mod) || Modifier.isStatic(mod)) {
					continue;
				}
				Class fClass = f.getType();
				Object fValue = f.get(o);
				if (fValue == null) {
					state.put(f.getName(), null);
					continue;
				}
				// Primitive, String and Number values are stored by reference and other
				// Serializable values are deep-copied; values that are neither are left out of the
				// map, so restore leaves those fields unchanged.
				boolean isImutable = (fValue instanceof String)
							|| (fValue instanceof Number);
				
				if (fClass.isPrimitive() || isImutable) {
					state.put(f.getName(), fValue);
					continue;
				} 
				if (RecoverableState.class.isAssignableFrom(fClass)) {
					saveState((RecoverableState)fValue);
					state.put(f.getName(), RecoverableState.class);
				} else if (Serializable.class.isAssignableFrom(fValue.getClass())) { 
					// Guarda um clone para que alterações posteriores no objeto
					// não afetem o estado salvo.
					state.put(f.getName(), ObjectSerializer.cloneObject(fValue));
				}
			}
			o.save(state);			
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * <p>Restaura o estado salvo na instância de objeto.</p>
	 * 
	 */
	public static void restore(RecoverableState o) {
		try {			
			Map<String, Object> state = o.getState();
			// A null or empty map, as before any saveState, makes restore a no-op.
			if ((state == null) || (state.isEmpty())) {
				return;
			}
			Class oClass = o.getClass();
			Map<String, Field> mFields = getFields(oClass);
			Iterator<Map.Entry<String, Object>> ite = state.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<String, Object> entry = ite.next();
				Field f = mFields.get(entry.getKey());
				if (f == null) {
					// Entries applied before an unknown name stay applied, since the map is walked
					// in its own iteration order.
					throw new IllegalStateException("Atributo de classe não existe: "+ entry.getKey());
				}
				Object value = entry.getValue();
				if ((value != null) && (value.equals(RecoverableState.class))) {
					restore((RecoverableState)f.get(o));
				} else {
					f.set(o, value);
				}
			}
		} catch (Exception e) {			
			throw new IllegalStateException(e);
		}		
	}

	private static Map<String, Field> getFields(Class clazz) {
		Map<String, Field> m = new HashMap<String, Field>();
		for (Field f : clazz.getDeclaredFields()) {
			f.setAccessible(true);
			m.put(f.getName(), f);
		}		
		return m;
	}
	
	public static interface RecoverableState {
		public void save(Map<String, Object> state);
		public Map<String, Object> getState();
	}
}
