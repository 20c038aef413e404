/*
 * Fixes the output type of ValueTransformer to String, for mapToString.
 */
package com.meldaria.util.stream.util.transformers;

public interface ToStringTransformer<T> extends ValueTransformer<T, String> {
}
