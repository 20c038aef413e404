package br.com.meldaria.jape.sql;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the statement or result set each thread is running, so another thread can cancel
 * it (killRunningCommands).
 */
public class JDBCResourcesMonitor {
	private static final Map<Thread, RunningCommand> running = new ConcurrentHashMap<Thread, RunningCommand>();

	private JDBCResourcesMonitor() {
	}

	public static void startTasks() {
		running.clear();
	}

	/**
	 * Cancels whatever is still running when jape stops.
	 */
	public static void endTasks() {
		for (Thread t : new ArrayList<Thread>(running.keySet())) {
			killRunningCommands(t);
		}
	}

	public static void registryRunningStatement(Statement stm, String sql, Map params) {
		running.put(Thread.currentThread(), new RunningCommand(stm, null));
	}

	public static void registryRunningResultSet(ResultSet rs, String sql, Map params) {
		running.put(Thread.currentThread(), new RunningCommand(null, rs));
	}

	public static void unregistryRunningCommand() {
		running.remove(Thread.currentThread());
	}

	/**
	 * Cancels the statement, or closes the result set, that the thread is running.
	 */
	public static void killRunningCommands(Thread owner) {
		RunningCommand cmd = running.remove(owner);
		if (cmd == null) return;
		try {
			if (cmd.statement != null) cmd.statement.cancel();
			if (cmd.resultSet != null) cmd.resultSet.close();
		} catch (Exception ignored) {
		}
	}

	private static class RunningCommand {
		final Statement statement;
		final ResultSet resultSet;

		RunningCommand(Statement statement, ResultSet resultSet) {
			this.statement = statement;
			this.resultSet = resultSet;
		}
	}
}
