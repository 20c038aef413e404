package br.com.meldaria.jape.util;

/**
 * Thread helpers.
 */
public class ThreadUtils {
	private ThreadUtils() {
	}

	/**
	 * The stack of the thread, one frame a line, as printed in traces.
	 */
	public static String getCurretStackTrace(Thread t) {
		StringBuilder buf = new StringBuilder(t.getName()).append('\n');
		for (StackTraceElement e : t.getStackTrace()) {
			buf.append("\tat ").append(e).append('\n');
		}
		return buf.toString();
	}
}
