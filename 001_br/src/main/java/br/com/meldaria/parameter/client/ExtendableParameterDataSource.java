/*
 * Extends the parameter lookup with an extra boolean argument passed alongside entity, id and
 * position.
 */
package br.com.meldaria.parameter.client;

public interface ExtendableParameterDataSource extends ParameterDataSource {
   Object getParameter(String entityName, int paramId, int pos, boolean useParents);
}
