/*
 * Management interface implemented by ServiceLocatorConsole, declaring its lifecycle, JNDI-name,
 * name-listing and name-removal operations.
 */
package com.meldaria.util.mbeans;

public interface ServiceLocatorConsoleMBean {
	public void setJndiName(String jName);
	public void start() throws Exception;
	public void stop() throws Exception;
	public String listNames() throws Exception;
	public boolean removeName(String name) throws Exception;
}
