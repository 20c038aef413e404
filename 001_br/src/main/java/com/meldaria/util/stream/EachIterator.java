/*
 * Callback that StreamList.forEach calls once per element, in list order.
 */
package com.meldaria.util.stream;

public interface EachIterator<T> {
	public void next(T next);
}
