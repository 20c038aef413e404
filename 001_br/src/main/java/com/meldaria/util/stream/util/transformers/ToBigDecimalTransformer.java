/*
 * Fixes the output type of ValueTransformer to BigDecimal, for mapToBigDecimal.
 */
package com.meldaria.util.stream.util.transformers;

import java.math.BigDecimal;

public interface ToBigDecimalTransformer<T> extends ValueTransformer<T, BigDecimal> {
}
