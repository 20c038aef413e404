/*
 * Reads an object as a boolean: null is false, a String is parsed, and anything else is cast to
 * Boolean.
 */
package com.meldaria.util;

public class WrapperUtils {

	public static boolean getBooleanOrFalse(Object boolObj) {
		if(boolObj == null) {
			return false;
		} else if (boolObj instanceof String) {
			return Boolean.parseBoolean(boolObj.toString());
		} else {
			return (Boolean) boolObj;
		}
	}
	
}
