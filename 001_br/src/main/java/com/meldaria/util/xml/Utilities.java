/*
 * Reads a boolean attribute, using the default for null or empty text.
 */
package com.meldaria.util.xml;

public class Utilities {
	/**
	 * Non-empty text gives true only for "true", ignoring case; anything else gives false.
	 */
	public static boolean getBooleanAttribute(String value, boolean defaultValue) {
		if (value == null || value.length() == 0)
			return defaultValue;
		else
			return Boolean.valueOf(value).booleanValue();
	}
}
