package br.com.meldaria.jape.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties of the work running on this thread (for example "usuario_logado", the logged user as
 * BigDecimal), seen by scripts as ctx_ variables and by the statement statistics.
 */
public class JapeSessionContext {
	private static final ThreadLocal<Map<String, Object>> properties = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	private JapeSessionContext() {
	}

	public static Map<String, Object> getProperties() {
		return properties.get();
	}

	public static boolean containsProperty(String name) {
		return properties.get().containsKey(name);
	}

	public static Object getProperty(String name) {
		return properties.get().get(name);
	}

	public static void clear() {
		properties.remove();
	}
}
