/*
 * One-method conversion from T to E, called once per element by StreamListUtils.map.
 */
package com.meldaria.util.stream.util.transformers;

public interface ValueTransformer<T, E> {
	public E transform(T value);
}
