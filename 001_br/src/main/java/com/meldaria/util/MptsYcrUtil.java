/*
 * Loads one implementation class by name in the static initializer, keeps a single instance of it,
 * and calls one of its String-to-String methods by reflection from both public methods. a returns
 * the input untouched when that call yields null or empty, and otherwise returns the result with a
 * leading underscore. z only passes on input carrying that underscore, stripped of it, so only
 * values that a changed go back through the call. A failure to load or instantiate the class
 * aborts class initialization.
 */
package com.meldaria.util;

import java.lang.reflect.Method;

public class MptsYcrUtil {
	
	// Nome da classe de implementação, instanciada por reflexão.
	private static byte[] className = new byte[] {
		
	};
	
	private static Object instance;
	
	static {
		try {
			Class c = Class.forName(new String(className));
			instance = c.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String a(String input) throws Exception {
		String result = null;
		if (instance == null) {
			throw new RuntimeException("Erro interno 129022024");
		}
		Method method = instance.getClass().getDeclaredMethod("", String.class);
		if (method == null) {
			throw new RuntimeException("Erro interno 229022024");
		}
		result = (String)method.invoke(instance, input);
		
		if (StringUtils.getEmptyAsNull(result) == null) {
			return input;
		}
		return "_" + result;
	}
	
	public static String z(String input) throws Exception  {
		if (!input.startsWith("_")) {
			return input;
		}
		String result = null;
		if (instance == null) {
			throw new RuntimeException("Erro interno 329022024");
		}
		Method method = instance.getClass().getDeclaredMethod("", String.class);
		if (method == null) {
			throw new RuntimeException("Erro interno 429022024");
		}
		result = (String)method.invoke(instance, input.substring(1));
		
		return result;
	}

}
