/*
 * Adds numeric totals to StreamList: sum() folds every element into a BigDecimal starting from
 * zero, and avg() divides that total by the element count through BigDecimalUtil.
 */
package com.meldaria.util.stream;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.List;

/**
 * Sum and average are BigDecimal; elements other than BigDecimal go through doubleValue().
 */
public class NumberStreamList<T extends Number> extends StreamList<T> {
	/**
	 * 64 significant digits, with halves rounded away from zero.
	 */
	public static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	public NumberStreamList(List<T> list) {
		super(list);
	}

	public NumberStreamList() {
		super();
	}

	public NumberStreamList(Collection<T> baseList) {
		super(baseList);
	}

	@SuppressWarnings("unchecked")
	public NumberStreamList(T... values) {
		super(values);
	}

	public BigDecimal avg() {
		return BigDecimalUtil.divide(sum(), BigDecimalUtil.valueOf(baseList.size()));
	}

	public BigDecimal sum() {
		BigDecimal sum = BigDecimal.ZERO;
		for (T value : baseList) {
			sum = sum.add(value instanceof BigDecimal ? (BigDecimal) value : BigDecimalUtil.valueOf(value.doubleValue()));
		}
		return sum;
	}

	@Override
	public NumberStreamList<T> distinct() {
		NumberStreamList<T> result = new NumberStreamList<T>();
		doDistinct(baseList, result);
		return result;
	}
}
