package com.meldaria.util;

import com.meldaria.util.stream.NumberStreamList;

import java.math.BigDecimal;

public class BigDecimalUtil {
	public static BigDecimal getValueOrZero(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	/** null when the text is blank or no number. */
	public static BigDecimal valueOf(String s) {
		if (StringUtils.isEmpty(s)) {
			return null;
		}
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static BigDecimal valueOf(double d) {
		return BigDecimal.valueOf(d);
	}

	public static BigDecimal valueOf(long l) {
		return BigDecimal.valueOf(l);
	}

	/** Division in NumberStreamList.MATH_CTX (64 significant digits), so non-terminating results do not throw. */
	public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
		return dividend.divide(divisor, NumberStreamList.MATH_CTX);
	}

	/** Null-safe; equal by value, so 1.0 equals 1.00. */
	public static boolean safelyEquals(BigDecimal b1, BigDecimal b2) {
		return b1 == null ? b2 == null : b2 != null && b1.compareTo(b2) == 0;
	}
}
