package br.com.meldaria.jape;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Test setup: the jape_test database on the local MariaDB (jape/jape), the example schema, and
 * its DataSource bound in an in-memory JNDI under the name the example provider names.
 */
public final class JapeTestDatabase {
    public static final String URL = "jdbc:mariadb://127.0.0.1:3306/jape_test?useMysqlMetadata=true";
    private static boolean ready;
    private static TransactionManager tm;

    private JapeTestDatabase() {
    }

    public static synchronized void prepare() throws Exception {
        bind();
        execute("DELETE FROM PRODUTO");
    }

    /**
     * The database, schema and JNDI binding alone, leaving PRODUTO's rows as they are.
     */
    public static synchronized void bind() throws Exception {
        if (!ready) {
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "jape", "jape");
                 Statement s = c.createStatement()) {
                s.execute("CREATE DATABASE IF NOT EXISTS jape_test");
            }
            try (InputStream in = JapeTestDatabase.class.getResourceAsStream("/br/com/meldaria/jape/example/schema.sql")) {
                for (String sql : new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "").split(";")) {
                    if (!sql.trim().isEmpty()) execute(sql);
                }
            }
            System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
            System.setProperty("org.osjava.sj.jndi.shared", "true");
            MariaDbDataSource ds = new MariaDbDataSource(URL);
            ds.setUser("jape");
            ds.setPassword("jape");
            new InitialContext().rebind("java:comp/env/jdbc/jape", ds);
            ready = true;
        }
    }

    /**
     * The host's transaction manager (Narayana) at the JNDI name TXManagerUtil looks up first (its
     * object store is set by the build).
     */
    public static synchronized TransactionManager transactionManager() throws Exception {
        bind();
        if (tm == null) {
            // Branches a stopped run left prepared are rolled back, as recovery presumes abort.
            try (Connection c = DriverManager.getConnection(URL, "jape", "jape"); Statement s = c.createStatement();
                 ResultSet rs = s.executeQuery("XA RECOVER FORMAT='SQL'")) {
                List<String> xids = new ArrayList<String>();
                while (rs.next()) xids.add(rs.getString("data"));
                for (String xid : xids) s.execute("XA ROLLBACK " + xid);
            }
            tm = com.arjuna.ats.jta.TransactionManager.transactionManager();
            new InitialContext().rebind("java:/TransactionManager", tm);
        }
        return tm;
    }

    /**
     * Binds an XA DataSource on jape_test whose connections join the thread's current transaction,
     * as the host's pool does; a connection closed inside a transaction stays open until it ends.
     */
    public static void bindXADataSource(String jndiName) throws Exception {
        TransactionManager tm = transactionManager();
        MariaDbDataSource xa = new MariaDbDataSource(URL);
        xa.setUser("jape");
        xa.setPassword("jape");
        new InitialContext().rebind(jndiName, Proxy.newProxyInstance(JapeTestDatabase.class.getClassLoader(), new Class[]{DataSource.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("getConnection")) throw new UnsupportedOperationException(method.getName());
                    XAConnection xc = xa.getXAConnection();
                    Transaction tx = tm.getTransaction();
                    if (tx != null) {
                        tx.enlistResource(new NoSuspendXAResource(xc.getXAResource()));
                        tx.registerSynchronization(new Synchronization() {
                            public void beforeCompletion() {
                            }

                            public void afterCompletion(int status) {
                                try {
                                    xc.close();
                                } catch (Exception ignored) {
                                }
                            }
                        });
                    }
                    Connection c = xc.getConnection();
                    return Proxy.newProxyInstance(JapeTestDatabase.class.getClassLoader(), new Class[]{Connection.class}, (p, m, a) -> {
                        if (m.getName().equals("close")) {
                            if (tx == null) xc.close();
                            return null;
                        }
                        try {
                            return m.invoke(c, a);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
                }));
    }

    /**
     * The TEST_ITEM table, created if missing and emptied, and the bound jape_test DataSource.
     */
    public static DataSource emptyItemTable() throws Exception {
        bind();
        execute("CREATE TABLE IF NOT EXISTS TEST_ITEM (ID INT PRIMARY KEY, NOME VARCHAR(50), VALOR DECIMAL(10,2), DTA DATETIME)");
        execute("DELETE FROM TEST_ITEM");
        return (DataSource) new InitialContext().lookup("java:comp/env/jdbc/jape");
    }

    public static void execute(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "jape", "jape"); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    /**
     * MariaDB has no XA SUSPEND / RESUME: a branch stays on its connection, so suspending and
     * resuming the transaction leave it as it is. Each resource is its own branch.
     */
    private static final class NoSuspendXAResource implements XAResource {
        private final XAResource xa;

        NoSuspendXAResource(XAResource xa) {
            this.xa = xa;
        }

        public void start(Xid xid, int flags) throws XAException {
            if (flags != TMRESUME) xa.start(xid, flags);
        }

        public void end(Xid xid, int flags) throws XAException {
            if (flags != TMSUSPEND) xa.end(xid, flags);
        }

        public int prepare(Xid xid) throws XAException {
            return xa.prepare(xid);
        }

        public void commit(Xid xid, boolean onePhase) throws XAException {
            xa.commit(xid, onePhase);
        }

        public void rollback(Xid xid) throws XAException {
            xa.rollback(xid);
        }

        public void forget(Xid xid) throws XAException {
            xa.forget(xid);
        }

        public Xid[] recover(int flag) throws XAException {
            return xa.recover(flag);
        }

        public boolean isSameRM(XAResource other) {
            return other == this;
        }

        public int getTransactionTimeout() throws XAException {
            return xa.getTransactionTimeout();
        }

        public boolean setTransactionTimeout(int seconds) throws XAException {
            return xa.setTransactionTimeout(seconds);
        }
    }
}
