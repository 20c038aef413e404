/*
 * Compares two objects with nulls allowed, sending BigDecimal and String pairs to their own
 * utilities and using equals for the rest; a BigDecimal or String compared with any other type is
 * unequal.
 */
package com.meldaria.util;

import java.math.BigDecimal;

public class ObjectUtils {
	
	public static boolean safelyEquals(Object o1, Object o2) {
		if ((o1 == null) && (o2 == null)) { // NOSONAR - Necessário para evitar NullPointerException
			return true;
		}
		if (o2 == null) {
			return false;
		}
		if (o1 instanceof BigDecimal) {
			if (o2 instanceof BigDecimal) {
				return BigDecimalUtil.safelyEquals((BigDecimal)o1, (BigDecimal)o2);
			} else {
				return false;
			}
		} else if (o1 instanceof String) {
			if (o2 instanceof String) {
				return StringUtils.safelyEquals((String)o1, (String)o2);
			} else {
				return false;
			}
		}
		return (o1 == o2) || (o1 != null && o1.equals(o2)); // NOSONAR -  Necessário para evitar NullPointerException
	}

}
