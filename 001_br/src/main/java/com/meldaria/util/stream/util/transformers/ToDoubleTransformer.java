/*
 * Fixes the output type of ValueTransformer to Double, for mapToDouble.
 */
package com.meldaria.util.stream.util.transformers;

public interface ToDoubleTransformer<T> extends ValueTransformer<T, Double> {
}
