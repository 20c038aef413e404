package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.ConnectionProxy;
import br.com.meldaria.jape.dao.ReusedConnectionProxy;
import br.com.meldaria.jape.util.TXManagerUtil;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.UIDGenerator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.transaction.Transaction;

/**
 * A unit of work on one thread, opened and closed by handle: it carries properties and keeps one
 * JDBC connection per data source, shared by everything that runs inside it and closed with it.
 */
public class JapeSession {
    private static final ThreadLocal<JapeSession> current = new ThreadLocal<JapeSession>();

    private final String uid = UIDGenerator.getNextID();
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private final Map<Object, Map<String, Object>> txProperties = new HashMap<Object, Map<String, Object>>();
    private final Map<String, Connection> connections = new HashMap<String, Connection>();
    private final List<Runnable> closeListeners = new ArrayList<Runnable>();
    private final OpenProperties openProperties = new OpenProperties();

    private JapeSession() {
    }

    public static SessionHandle open() {
        return open(false);
    }

    /**
     * With reuseCurrent and a session already open on this thread, the handle joins it and closing
     * the handle leaves the session open; otherwise a new session becomes current until its handle
     * is closed.
     */
    public static SessionHandle open(boolean reuseCurrent) {
        JapeSession previous = current.get();
        if (reuseCurrent && previous != null) return new SessionHandle(previous, previous, false);
        JapeSession session = new JapeSession();
        current.set(session);
        JapeSessionLifeCycle lc = Jape.getSingleton().getSessionLifeCycle();
        if (lc != null) lc.sessionOpened(session);
        return new SessionHandle(session, previous, true);
    }

    /**
     * Runs the close listeners, closes the session's connections and makes the previous session
     * current again. A null handle is ignored.
     */
    public static void close(SessionHandle hnd) {
        if (hnd == null || !hnd.owner || hnd.closed) return;
        hnd.closed = true;
        JapeSession s = hnd.session;
        try {
            for (Runnable r : s.closeListeners) {
                try {
                    r.run();
                } catch (Exception e) {
                    Jape.log("Erro ao fechar sessão " + s.uid + ": " + e.getMessage());
                }
            }
            for (Connection c : s.connections.values()) {
                JdbcUtils.closeConnection(c);
            }
            s.connections.clear();
            JapeSessionLifeCycle lc = Jape.getSingleton().getSessionLifeCycle();
            if (lc != null) lc.sessionClosed(s);
        } finally {
            if (hnd.previous == null) {
                current.remove();
            } else {
                current.set(hnd.previous);
            }
        }
    }

    public static boolean hasCurrentSession() {
        return current.get() != null;
    }

    /**
     * The session open on this thread, or null.
     */
    public static JapeSession getCurrentSession() {
        return current.get();
    }

    public static Object getProperty(String name) {
        JapeSession s = current.get();
        return s == null ? null : s.properties.get(name);
    }

    public static String getPropertyAsString(String name) {
        Object v = getProperty(name);
        return v == null ? null : v.toString();
    }

    /**
     * Ignored when no session is open.
     */
    public static void putProperty(String name, Object value) {
        JapeSession s = current.get();
        if (s != null) s.properties.put(name, value);
    }

    public static Connection openJDBCConnection(String jndiName, DataSource ds) throws Exception {
        return openJDBCConnection(jndiName, ds, true);
    }

    /**
     * A thread bound to a distributed transaction gets that transaction's connection. Otherwise,
     * with bindToSession inside a session, the session's connection for jndiName is handed out
     * (opened on first use), whose close() leaves it open for the session; else a new wrapped
     * connection that the caller closes.
     */
    public static Connection openJDBCConnection(String jndiName, DataSource ds, boolean bindToSession) throws Exception {
        Connection global = DistributedTransaction.getGlobalConnection(ds, jndiName);
        if (global != null) return global;
        JapeSession s = current.get();
        if (!bindToSession || s == null) return ConnectionProxy.wrapConnection(ds.getConnection(), null, jndiName);
        Connection c = s.connections.get(jndiName);
        if (c == null || c.isClosed()) {
            c = ConnectionProxy.wrapConnection(ds.getConnection(), null, jndiName + "@" + s.uid);
            s.connections.put(jndiName, c);
        }
        return ReusedConnectionProxy.wrapProxy(c);
    }

    public void addCloseListener(Runnable r) {
        closeListeners.add(r);
    }

    public String getUid() {
        return uid;
    }

    public OpenProperties getOpenProperties() {
        return openProperties;
    }

    /**
     * True when a JTA transaction is active on this thread; false also when the host has no
     * transaction manager.
     */
    public boolean hasTransaction() {
        return currentTransaction() != null;
    }

    public Object getTxProperty(String name) {
        Map<String, Object> m = txProperties.get(currentTransaction());
        return m == null ? null : m.get(name);
    }

    public void addTxProperty(String name, Object value) {
        Object tx = currentTransaction();
        Map<String, Object> m = txProperties.get(tx);
        if (m == null) txProperties.put(tx, m = new HashMap<String, Object>());
        m.put(name, value);
    }

    private static Transaction currentTransaction() {
        try {
            return TXManagerUtil.getNativeTransactionManager().getTransaction();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returned by open(); only the handle that opened the session closes it.
     */
    public static class SessionHandle {
        private final JapeSession session;
        private final JapeSession previous;
        private final boolean owner;
        private boolean closed;

        SessionHandle(JapeSession session, JapeSession previous, boolean owner) {
            this.session = session;
            this.previous = previous;
            this.owner = owner;
        }

        public JapeSession getSession() {
            return session;
        }
    }

    /**
     * Settings given when the session was opened.
     */
    public static class OpenProperties {
        /**
         * The data source name to use in this session for the given one.
         */
        public String translateDataSourceName(String name) {
            return name;
        }
    }
}
