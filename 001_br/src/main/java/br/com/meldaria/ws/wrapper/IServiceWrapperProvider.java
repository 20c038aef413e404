/*
 * Supplies a ServiceWrapper; reflective failures while creating it propagate as checked
 * exceptions.
 */
package br.com.meldaria.ws.wrapper;

import java.lang.reflect.InvocationTargetException;

public interface IServiceWrapperProvider {

	ServiceWrapper createServiceWrapper()
			throws InvocationTargetException, IllegalAccessException;
}
