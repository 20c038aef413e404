/*
 * Serializable source returning a parameter value for an entity, id and position.
 */
package br.com.meldaria.parameter.client;

import java.io.Serializable;

public interface ParameterDataSource extends Serializable {
   Object getParameter(String entityName, int paramId, int pos);
}
