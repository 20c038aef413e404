/*
 * Acts as a JNDI data source whose real target depends on the current JapeSession, which may
 * rename the configured name. Each call resolves the name through translateName, and getDS looks
 * up one delegate per resolved name and caches it; the DataSource methods forward to that
 * delegate. getConnection measures the wait and broadcasts it. On failure it drops the cached
 * delegate and retries once with a fresh lookup. A pool-exhaustion failure also writes one
 * connection usage dump per name, and no further dump is written until a connection succeeds
 * again.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.ConnectionProxy;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DataSourceWrapper implements javax.sql.DataSource, DataSourceInfo {

	private static final Logger LOGGER = Logger.getLogger(DataSourceWrapper.class.getName());

	/**
	 * Synchronized map; caches one delegate per translated name.
	 */
	private Map<String, DataSource> dataSourcesByName = Collections.synchronizedMap(new HashMap<String, DataSource>());

	private String originalDSName;
	/**
	 * Keyed by translated name: a missing entry or true allows a dump, and false means one was
	 * already written since the last successful connection. The map is static, so every wrapper
	 * instance shares it.
	 */
	private static Map<String, Boolean> dumpNoManagedConnection = Collections.synchronizedMap(new HashMap<String, Boolean>());
	private static String dumpPath;

	static {
		// Uses the server log directory, then the user home, then an empty path, which puts the
		// folder under the working directory. A failed mkdirs is ignored here and shows only when
		// a dump cannot open its file.
		String path = StringUtils.getEmptyAsNull(System.getProperty("jboss.server.log.dir")); // $NON-NLS-1$

		if (path == null)
			path = StringUtils.getEmptyAsNull(System.getProperty("user.home"));

		if (path == null)
			path = "";

		File f = new File(path, "connectionUsageDumps");
		try {
			if (!f.exists())
				f.mkdirs();
		} catch (Exception e) {
			;
		}

		dumpPath = f.getAbsolutePath();
	}

	public DataSourceWrapper(String name) throws NamingException {
		this.originalDSName = name;
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return getDS().getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		getDS().setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		getDS().setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return getDS().getLoginTimeout();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return getDS().isWrapperFor(iface);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return getDS().unwrap(iface);
	}

	@Override
	public Connection getConnection() throws SQLException {
		long start = System.currentTimeMillis();
		long time = 0;
		Connection c = null;

		try {
			c = getDS().getConnection();
			time = System.currentTimeMillis() - start;
			turnOnDump();
			return c;
		} catch (Exception e) {
			// c is non-null here only if the delegate returned a connection and turnOnDump then
			// threw, so that connection is closed before the retry.
			if (c != null)
				JdbcUtils.closeConnection(c);
			handleNoManagedConnections(e);
			// The retry makes one fresh JNDI lookup and passes any exception from it to the
			// caller.
			return refreshDatasourceReference().getConnection();
		} finally {
			// This runs on both paths; when the first attempt fails, time was never set, so the
			// reported wait is 0.
			sendWaitStatistics(time);
		}
	}

	private void sendWaitStatistics(long time) {
		if (MessageBroadcaster.getSingleton().hasReceivers("jape", "jdbc.statistics.ds.wait")) {
			Message msg = new Message("jape", "jdbc.statistics.ds.wait", time, null);
			MessageBroadcaster.getSingleton().sendMessage(msg);
		}
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		long start = System.currentTimeMillis();
		long time = 0;
		try {
			Connection c = getDS().getConnection(username, password);
			time = System.currentTimeMillis() - start;
			turnOnDump();
			return c;
		} catch (Exception e) {
			handleNoManagedConnections(e);
			return refreshDatasourceReference().getConnection(username, password);
		} finally {
			sendWaitStatistics(time);
		}
	}

	private DataSource refreshDatasourceReference() {
		// Força o recarregamento do datasource

		String dsName = translateName();

		// forçando
		dataSourcesByName.remove(dsName);
		// With the cache entry removed, getDS repeats the JNDI lookup, so a data source that was
		// bound again in JNDI is picked up.
		return getDS();
	}

	private boolean isNoManagedConnections(Throwable e) {
		return isNoManagedConnections(e, new HashSet<Throwable>());
	}

	/**
	 * Walks the cause chain looking for either pool-exhaustion message; the visited set ends the
	 * walk if the chain loops back on itself.
	 */
	private boolean isNoManagedConnections(Throwable e, HashSet<Throwable> verified) {
		if (verified.contains(e))
			return false;

		verified.add(e);
		String msg = e.getMessage();
		if (msg != null && (msg.contains("No ManagedConnections available") || msg.contains("IJ000655"))) { //$NON-NLS-1$
			return true;
		}
		return e.getCause() == null ? false : isNoManagedConnections(e.getCause(), verified);
	}

	private void handleNoManagedConnections(Exception e) {

		// turnOffDump after a successful write blocks further dumps for this name until the next
		// successful connection calls turnOnDump.
		if (dumpIsOn() && isNoManagedConnections(e)) {

			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			String ts = sd.format(new Date());

			// The file name carries the current time to the second.
			File fileDump = new File(dumpPath, "dumpNoManagedConnections-" + ts);

			OutputStream out = null;
			try {
				String dump = ConnectionProxy.dumpConnectionUsage();
				out = new FileOutputStream(fileDump);
				// getBytes encodes with the platform default charset.
				out.write(dump.getBytes());
				out.flush();
				turnOffDump();
			} catch (Exception e2) {
				System.out.println("---- Impossível escrever o dump de No Managed Connections ----");
				e2.printStackTrace();
			} finally {
				if (out != null)
					try {
						out.close();
					} catch (IOException e2) {
						;
					}
			}
		}
	}

	private void turnOnDump() {
		dumpNoManagedConnection.put(translateName(), true);
	}

	private void turnOffDump() {
		dumpNoManagedConnection.put(translateName(), false);
	}

	private boolean dumpIsOn() {
		String dsName = translateName();
		return !dumpNoManagedConnection.containsKey(dsName) || dumpNoManagedConnection.get(dsName);
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}

	@Override
	public String getName() {
		return translateName();
	}

	private String translateName() {
		String dsName = originalDSName;
		// Without a current session, the configured name is used unchanged.
		if (JapeSession.hasCurrentSession()) {
			JapeSession.OpenProperties op = JapeSession.getCurrentSession().getOpenProperties();
			dsName = op.translateDataSourceName(dsName);
		}
		return dsName;
	}

	private DataSource getDS() {
		final String dsName = translateName();

		DataSource delegate = dataSourcesByName.get(dsName);
		if (delegate == null) {
			try {
				delegate = InitialContext.doLookup(dsName);
				dataSourcesByName.put(dsName, delegate);
			} catch (Exception e) {
				// A failed lookup becomes an unchecked IllegalStateException; inside getConnection
				// it is caught and leads to the single retry.
				throw new IllegalStateException(e);
			}
		}

		return delegate;
	}
}
