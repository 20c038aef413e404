/*
 * Exposes management operations for the ServiceLocator: start and stop only print a message, while
 * listing and removing names delegate to static ServiceLocator methods.
 */
package com.meldaria.util.mbeans;

import com.meldaria.util.ServiceLocator;

public class ServiceLocatorConsole implements ServiceLocatorConsoleMBean {
	public void start() throws Exception {
		System.out.println("Inicializando mBean para o ServiceLocator");
	}

	public void stop() throws Exception {
		System.out.println("Finalizando mBean do ServiceLocator");
	}

	public String listNames() throws Exception {
		return ServiceLocator.getNames();
	}

	public boolean removeName(String name) throws Exception {
		return ServiceLocator.removeName(name);
	}
	
	public void setJndiName(String jName) {}
}
