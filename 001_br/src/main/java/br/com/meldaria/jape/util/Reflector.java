package br.com.meldaria.jape.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invokes a method by reflection, throwing what the method threw (not InvocationTargetException),
 * so callers can catch FinderException or ObjectNotFoundException.
 */
public class Reflector {
	private Reflector() {
	}

	public static Object invokeMethod(Method m, Object target, Object[] args) throws Exception {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) throw (Exception) cause;
			if (cause instanceof Error) throw (Error) cause;
			throw e;
		}
	}
}
