/*
 * Static helpers that apply a ValueTransformer to each element of a List and collect the results,
 * in order, into a new StreamList. The typed variants wrap that result in a StreamList or a
 * NumberStreamList. The nested Predicate interface is a one-method test on a value.
 */
package com.meldaria.util.stream.util;

import com.meldaria.util.stream.NumberStreamList;
import com.meldaria.util.stream.StreamList;
import com.meldaria.util.stream.util.transformers.ToBigDecimalTransformer;
import com.meldaria.util.stream.util.transformers.ToDoubleTransformer;
import com.meldaria.util.stream.util.transformers.ToIntegerTransformer;
import com.meldaria.util.stream.util.transformers.ToStringTransformer;
import com.meldaria.util.stream.util.transformers.ValueTransformer;

import java.math.BigDecimal;
import java.util.List;

public class StreamListUtils {
	/**
	 * Returns null, not an empty list, when the input is null. Otherwise the transformer is called
	 * once per element in iteration order, so an empty input gives an empty StreamList.
	 */
	public static <T, E> StreamList<E> map(List<T> collection, ValueTransformer<T, E> transformer) {
		StreamList<E> newCollection;
		if (collection == null) {
			return null;
		}
		newCollection = new StreamList<>();
		for (T obj : collection) {
			newCollection.add(transformer.transform(obj));
		}
		return newCollection;
	}

	public static <T> StreamList<String> mapToString(List<T> collection, final ToStringTransformer<T> transformer) {
		return new StreamList<>(map(collection, transformer));
	}

	public static <T> NumberStreamList<Integer> mapToInt(List<T> collection, final ToIntegerTransformer<T> transformer) {
		return new NumberStreamList<>(map(collection, transformer));
	}

	public static <T> NumberStreamList<Double> mapToDouble(List<T> collection, final ToDoubleTransformer<T> transformer) {
		return new NumberStreamList<>(map(collection, transformer));
	}

	public static <T> NumberStreamList<BigDecimal> mapToBigDecimal(List<T> collection, final ToBigDecimalTransformer<T> transformer) {
		return new NumberStreamList<>(map(collection, transformer));
	}

	public interface Predicate<T> {
		public boolean accept(T arg);
	}
}
