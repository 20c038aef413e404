/*
 * Keeps one process-wide factory holding ParameterManager instances keyed by the group name each
 * reports. getInstance creates the factory and runs ParameterEngine.initialize() before returning
 * it; getInstanceWithoutInitialization skips that step. A manager is added by instantiating a
 * given class, loading its configuration from a stream and registering it under its group name.
 */
package br.com.meldaria.parameter.client;

import br.com.meldaria.parameter.mbean.ParameterEngine;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ParameterManagerFactory {

	private Map parameterManagers;
	private static ParameterManagerFactory singleton;
	private boolean initialized;

	private ParameterManagerFactory() {
		initialized = false;
		parameterManagers = new HashMap();
	}

	/**
	 * Creation goes through the synchronized createInstance. The initialized flag is checked again
	 * inside a lock on the instance, so ParameterEngine.initialize() runs only once per factory
	 * instance.
	 */
	public static ParameterManagerFactory getInstance() {
		if (singleton == null)
			singleton = createInstance();
		if (!singleton.initialized)
			synchronized (singleton) {
				if (!singleton.initialized) {
					ParameterEngine.initialize();
					singleton.initialized = true;
				}
			}
		return singleton;
	}

	private static synchronized ParameterManagerFactory createInstance() {
		if (singleton == null)
			singleton = new ParameterManagerFactory();
		return singleton;
	}

	public static ParameterManagerFactory getInstanceWithoutInitialization() {
		if (singleton == null)
			singleton = createInstance();
		return singleton;
	}

	/**
	 * Clearing the reference makes the next getInstance build a new factory with an empty manager
	 * map and initialize the engine again.
	 */
	public static void stop() {
		if (singleton != null)
			singleton = null;
	}

	public Map getParameterManager() throws ParameterEngineException {
		// Returns a copy, so adding or removing entries in the result leaves the registry
		// unchanged.
		return new HashMap(parameterManagers);
	}

	public ParameterManager getParameterManager(String id) throws ParameterEngineException {
		ParameterManager manager = (ParameterManager) parameterManagers.get(id);
		if (manager == null)
			throw new ParameterEngineException("ParameterManager n\343o encontrado: " + id);
		else
			return manager;
	}

	/**
	 * The class needs an accessible no-argument constructor. The manager is registered only after
	 * loadConfiguration returns normally, and a manager reporting the same group name replaces the
	 * earlier one.
	 */
	public void addParameterManager(InputStream stream, Class managerClass, String param) throws Exception {
		ParameterManager parameterManager = (ParameterManager) managerClass.newInstance();
		log("Adicionando ParameterGroup ...");
		parameterManager.loadConfiguration(stream, param);
		String groupName = parameterManager.getGroupName();
		parameterManagers.put(groupName, parameterManager);
		log("ParameterGroup '" + groupName + "' pronto.");
	}

	public void addParameterManager(InputStream stream, Class managerClass) throws Exception {
		addParameterManager(stream, managerClass, null);
	}

	/**
	 * A failure while clearing one manager is logged and the loop goes on with the remaining
	 * managers.
	 */
	public void clearAllCaches() {
		for (Iterator ite = parameterManagers.entrySet().iterator(); ite.hasNext();) {
			java.util.Map.Entry entry = (java.util.Map.Entry) ite.next();
			ParameterManager manager = (ParameterManager) entry.getValue();
			try {
				log("Limpando cache para '" + manager.getGroupName() + "'...");
				manager.clearCache();
			} catch (Exception e) {
				log("Erro ao limpar cache para '" + manager.getGroupName() + "'...");
			}
		}
	}

	private void log(String msg) {
		System.out.println("[ ParameterManagerFactory ] " + msg);
	}
}
