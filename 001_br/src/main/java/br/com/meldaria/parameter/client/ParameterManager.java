/*
 * Contract for one serializable group of parameters. It is configured from an input stream,
 * optionally with an extra string argument. After that, its group name identifies it and values
 * are read by name, optionally with a position. It also exposes descriptors, optionally for an
 * access level, and a cache that can be cleared.
 */
package br.com.meldaria.parameter.client;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;

public interface ParameterManager extends Serializable {
	public Object getParameter(String parameterName, int pos) throws ParameterEngineException;

	public Object getParameter(String parameterName) throws ParameterEngineException;

	public void loadConfiguration(InputStream stream) throws ParameterEngineException;

	public void loadConfiguration(InputStream stream, String param) throws ParameterEngineException;

	public void clearCache() throws ParameterEngineException;

	public String getGroupName();

	public Collection getParameterDescriptors() throws ParameterEngineException;

	public Collection getParameterDescriptors(String accessLevel) throws ParameterEngineException;

	public Collection getParameters() throws ParameterEngineException;
}
