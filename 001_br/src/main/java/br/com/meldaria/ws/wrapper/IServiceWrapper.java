/*
 * Defines one step of a wrapper chain, where next() passes control onward.
 */
package br.com.meldaria.ws.wrapper;

import java.lang.reflect.InvocationTargetException;

public interface IServiceWrapper {

	void next() throws InvocationTargetException, IllegalAccessException;
}
