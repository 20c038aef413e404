package br.com.meldaria.parameter.mbean;

import br.com.meldaria.parameter.client.ParameterManagerFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Starts the parameter engine: loads into the ParameterManagerFactory the parameter groups that
 * the deployment lists in the classpath resources META-INF/parameter-groups.properties, each
 * entry "group resource = ParameterManager class". ParameterManagerFactory.getInstance() runs it
 * once per factory.
 */
public class ParameterEngine {
	public static final String GROUPS_RESOURCE = "META-INF/parameter-groups.properties";

	/**
	 * A group that fails to load is logged and skipped, so the other groups are still loaded.
	 */
	public static void initialize() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// getInstance() would run initialize again.
		ParameterManagerFactory factory = ParameterManagerFactory.getInstanceWithoutInitialization();
		try {
			for (Enumeration<URL> lists = loader.getResources(GROUPS_RESOURCE); lists.hasMoreElements();) {
				Properties groups = new Properties();
				try (InputStream in = lists.nextElement().openStream()) {
					groups.load(in);
				}
				for (String location : groups.stringPropertyNames()) {
					try (InputStream stream = loader.getResourceAsStream(location)) {
						factory.addParameterManager(stream, Class.forName(groups.getProperty(location).trim(), true, loader));
					} catch (Exception e) {
						log("Erro ao carregar ParameterGroup '" + location + "': " + e);
					}
				}
			}
		} catch (Exception e) {
			log("Erro ao ler " + GROUPS_RESOURCE + ": " + e);
		}
	}

	private static void log(String msg) {
		System.out.println("[ ParameterEngine ] " + msg);
	}
}
