/*
 * Fixes the output type of ValueTransformer to Integer, for mapToInt.
 */
package com.meldaria.util.stream.util.transformers;

public interface ToIntegerTransformer<T> extends ValueTransformer<T, Integer> {
}
