/*
 * Wraps a JDBC Connection in a dynamic proxy whose handler is this class, and wraps each
 * Statement, ResultSet, DatabaseMetaData and metadata ResultSet it hands out in further proxies
 * built from the inner handler classes. Calls flow through the invoke methods, which rewrite SQL
 * before prepareStatement, apply fetch size and query timeouts, register statements and result
 * sets with a ResourceResetPoint so they can be closed together, encode and decode string values,
 * and publish timing messages to MessageBroadcaster receivers. Instances must come from
 * wrapConnection, which sets the global reset point and thisProxy before defineDatabase detects
 * the database product and session id. Static state (lifecycle listener, encoder, anonymizer,
 * usage recorder, per-method timings) is shared by all connections in the JVM, while reset points,
 * flags and the statement cache belong to one connection.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.AnonymizationOfData;
import br.com.meldaria.jape.core.ConnectionInfoProvider;
import br.com.meldaria.jape.core.ConnectionLifeCycleListener;
import br.com.meldaria.jape.core.DMLStats;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.StatsDBPayload;
import br.com.meldaria.jape.sql.JDBCResourcesMonitor;
import br.com.meldaria.jape.util.ConnectionStatsInfo;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.util.ResultSetWrapper;
import br.com.meldaria.jape.util.ThreadUtils;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ThreadLocalProperty;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import java.io.Reader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectionProxy implements InvocationHandler, ReusableConnection, ConnectionInfoProvider, ResourceResetPoint.ResourceResetPointListener {
    /**
     * Read once at class load; while true, every executeQuery on a wrapped statement goes through
     * checkSelectCommand, which can throw before the driver is called.
     */
    private static boolean checkSelectStatements = Boolean.valueOf(System.getProperty("jape.jdbc.check.select", "true")).booleanValue();

    private static boolean jdbcSpy = Boolean.valueOf(System.getProperty("jape.jdbc.spy", "false")).booleanValue();

    /**
     * Applied to each statement created through invoke; any value of zero or below ends up as
     * setFetchSize(0), which per JDBC leaves the row count to the driver.
     */
    private static int jdbcFetchSize = Integer.valueOf(System.getProperty("jape.jdbc.fetchsize", "0")).intValue();

    /**
     * Query timeout in seconds given to each new statement; the default 300 is five minutes, and
     * any value below zero skips the call. It is public and not final, so code elsewhere may
     * change it at runtime for later statements.
     */
    public static int globalQueryTimeout = Integer.valueOf(System.getProperty("jape.global.query.timeout", "300")).intValue();

    /**
     * When true, each open and close is counted per thread in connUsageRecorder, which
     * dumpConnectionUsage reports.
     */
    private static boolean useConnectionRecorder = Boolean.valueOf(System.getProperty("jape.use.connection.recorder", "true")).booleanValue();

    private static boolean sqlMonitor = Boolean.valueOf(System.getProperty("jape.use.sql.monitor", "false")).booleanValue();

    /**
     * Boolean.getBoolean makes this false unless the property is exactly "true"; when on, each
     * StatementProxy keeps the stack trace of its first close and prints it when a later call on
     * it fails.
     */
    private static boolean traceCloseStatement = Boolean.getBoolean("jape.trace.statement.close");

    /**
     * Enables the per-method timing in invoke and in DatabaseMetadataProxy, which adds elapsed
     * milliseconds to timeByMethod and prints the totals at most once per two seconds.
     */
    private static boolean logTimeByMethod = Boolean.getBoolean("jape.log.time.by.method");

    /**
     * When false a sysmon receiver is still asked for runtime info, but its answer is not put into
     * the SQL.
     */
    private static final boolean RUNTIME_INFO_SQL = Boolean.valueOf(System.getProperty("sysmon.log.runtimeinfo.sql", "true")).booleanValue();

    /**
     * Becomes the payload of the request.operation.info message: Boolean.TRUE when set, otherwise
     * null.
     */
    private static final boolean RUNTIME_INFO_USERID = Boolean.valueOf(System.getProperty("sysmon.log.runtimeinfo.user.id", "false")).booleanValue();

    private static final int DEFAULT_STATEMENT_FETCH_SIZE = 0;

    /**
     * Reported by ResultSetMetadataProxy as COLUMN_SIZE for Oracle CLOB columns.
     */
    private static int MAX_VALUE = Integer.MAX_VALUE;

    /**
     * One recorder for all connections; it keys its counts by the thread that opens or closes, not
     * by connection.
     */
    private static final ConnectionUsageRecorder connUsageRecorder = new ConnectionUsageRecorder();

    /**
     * The driver connection; every Connection call not answered here is forwarded to it by
     * reflection, and internal queries such as fetchSessionInfo use it directly so they are not
     * wrapped.
     */
    private Connection delegateConn;

    /**
     * Reset points created by markResetPoint; each removes itself through closed(), and
     * closeAllResetPoints closes the rest when the connection closes.
     */
    private Collection registeredResetPoints;

    /**
     * The string passed as dsJndiName to wrapConnection; it is handed back to the CloseListener
     * and getDsName derives the data source name from it.
     */
    private String uniqueID;

    /**
     * Database session id, -1 until fetchSessionInfo sets it; it stays -1 for databases other than
     * Oracle and SQL Server, and is sent in telemetry payloads.
     */
    private int dbSID;

    /**
     * Weak so this proxy does not keep the listener reachable; once it has been collected the
     * close notice is simply skipped.
     */
    private WeakReference closeListenerWeakRef;

    /**
     * Per-connection id given to each wrapped statement and used as its key in reset points; it is
     * read when the StatementProxy is built and incremented only after registration.
     */
    private int statementCounter;

    /**
     * Static and created lazily from the "connection.lifecycle.listener" parameter, so one
     * listener instance serves every connection.
     */
    private static ConnectionLifeCycleListener connectionLifeCicleListener;

    /**
     * Statements stored by addStatementToCache under caller-chosen keys; the map is cleared, not
     * the statements closed, when the connection closes, since closing them is left to the global
     * reset point.
     */
    private Map statementCache = new HashMap();

    /**
     * Set by defineDatabase from the uppercased product name; these flags choose the session
     * query, transaction check, parallelism hint, SQL case handling and Oracle metadata fixes.
     */
    private boolean mySQL;

    private boolean oracle;

    private boolean sqlServer;

    /**
     * Enables adjustSQLCase, which lowercases MySQL SQL outside single-quoted literals.
     */
    private static final boolean mysqlLowerCase = Boolean.getBoolean("jape.mysql.lowercase");

    /**
     * The proxy returned for every getMetaData call, so the driver's metadata object is fetched
     * once per connection and its simple values are cached.
     */
    private DatabaseMetaData cachedDatabaseMetadata;

    /**
     * Owner of statements created while no reset point is current on the thread, and of cached
     * statements moved here by closeOnTopMost; it is closed last in closeAllResetPoints.
     */
    private ResourceResetPoint globalResetPoint;

    /**
     * Database user from metadata, used for DML statistics, telemetry and the anonymization call;
     * interceptRequest does nothing while it is null.
     */
    private String dbUserName;

    /**
     * Static, so statement tracing and its counters are shared by all connections.
     */
    private static StatementTraceManager statementTraceRegister = new StatementTraceManager();

    /**
     * The Connection proxy handed to callers; metadata getConnection returns it and
     * sqlserverGetPrimeryKeys runs its query through it.
     */
    private Connection thisProxy;

    /**
     * Created once, from the first SQL Server connection that reaches defineDatabase; being
     * static, it is then consulted by every connection's statements and result sets when they
     * encode parameters or decode strings.
     */
    private static DBEncoder dbEncoder;

    /**
     * With DOTALL and MULTILINE a block comment may span lines and "$" ends a line comment at each
     * newline.
     */
    private static final Pattern BLOCK_COMMENT = Pattern.compile("\\/\\*.*?\\*\\/", Pattern.DOTALL | Pattern.MULTILINE);

    /**
     * The lazy ".*?" with "$" under MULTILINE stops at the first line end, so each match runs from
     * "--" to the end of its line; for example "select 1 -- note\nfrom t" becomes "select 1 \nfrom
     * t".
     */
    private static final Pattern LINE_COMMENT = Pattern.compile("--.*?$", Pattern.DOTALL | Pattern.MULTILINE);

    /**
     * Without MULTILINE the keyword must be at the very start of the comment-free text.
     */
    private static final Pattern ALLOW_PARALLELISM_LIMIT = Pattern.compile("^(SELECT|UPDATE|INSERT|DELETE)", Pattern.CASE_INSENSITIVE);
	
    /**
     * With MULTILINE a DML keyword at the start of any line matches.
     */
    private static final Pattern DML_PATTERN = Pattern.compile("^\\s*\\b(SELECT|UPDATE|DELETE|INSERT)\\b", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

	/**
	 * Loaded lazily by classIsNotCalledForTheFirstTime from the "anonymization.of.data.impl"
	 * parameter; while null, SQL passes through interceptRequest unchanged.
	 */
	private static AnonymizationOfData anonymizationOfData;

	/**
	 * Cumulative milliseconds keyed by method name only, so Connection and DatabaseMetaData calls
	 * of the same name add to one entry; totals are never reset.
	 */
	private static Map<String, Long> timeByMethod = new ConcurrentHashMap<String, Long>();
	
	/**
	 * Time of the last printout of timeByMethod; a new printout happens when a call ends more than
	 * 2000 ms after it.
	 */
	private static long dumpTime = System.currentTimeMillis();



    /**
     * Private so instances come only from wrapConnection, which must still set globalResetPoint
     * and thisProxy before the object is usable.
     */
    private ConnectionProxy(Connection c, CloseListener closeListener, String uniqueID) {
        this.delegateConn = c;
        this.registeredResetPoints = new ArrayList();
        this.closeListenerWeakRef = new WeakReference(closeListener);
        this.uniqueID = uniqueID;
        this.dbSID = -1;
    }

    /**
     * Must run after thisProxy is set, because DatabaseMetadataProxy keeps that reference for
     * getConnection. Product detection is by substring of the uppercased name, so for example
     * "Microsoft SQL Server" sets only sqlServer. Any failure becomes an IllegalStateException,
     * which wrapConnection turns into closing the driver connection.
     */
    private void defineDatabase() {
        try {
            DatabaseMetaData md = this.delegateConn.getMetaData();
            DatabaseMetadataProxy sp = new DatabaseMetadataProxy(md, this.thisProxy);
            this.cachedDatabaseMetadata = (DatabaseMetaData)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { DatabaseMetaData.class }, sp);
            String databaseName = md.getDatabaseProductName().toUpperCase();
            this.mySQL = (databaseName.indexOf("MYSQL") > -1);
            this.oracle = (databaseName.indexOf("ORACLE") > -1);
            this.sqlServer = (databaseName.indexOf("SQL SERVER") > -1);

            // Only the first SQL Server connection builds the shared encoder; later connections
            // reuse it.
            if (dbEncoder == null && this.sqlServer)
            {
                dbEncoder = DBEncoder.getInstance(this.delegateConn);
            }
            this.dbUserName = md.getUserName();
            // Runs last because it relies on the oracle and sqlServer flags set above.
            fetchSessionInfo();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the session id with a plain statement on the driver connection, so the query is
     * neither wrapped nor counted; the statement is closed in finally, which under JDBC also
     * closes its result set.
     */
    private void fetchSessionInfo() throws Exception {
        Statement stm = null;
        try {
            stm = this.delegateConn.createStatement();
            if (isOracle()) {
                ResultSet rset = stm.executeQuery("select sys_context('USERENV', 'SID') as sid from dual");
                if (rset.next())
                    this.dbSID = rset.getInt("sid");
            } else if (isSqlServer()) {
                ResultSet rset = stm.executeQuery("select @@SPID as sid");
                if (rset.next())
                    this.dbSID = rset.getInt("sid");
            }
        } catch (Exception e) {
            this.dbSID = 1;
        } finally {
            JdbcUtils.closeStatement(stm);
        }
    }

    /**
     * No close listener and a null uniqueID, so getDsName returns null and no close notice is sent
     * for this connection.
     */
    public static Connection wrapConnection(Connection c) throws Exception {
        return wrapConnection(c, null, null);
    }

    /**
     * Both cancel methods make the same monitor call, which stops whatever command or fetch is
     * registered for the given thread; statements register in StatementProxy.invoke and result
     * sets on next and updateRow.
     */
    public static void cancelRunningStatement(Thread owner) {
        JDBCResourcesMonitor.killRunningCommands(owner);
    }

    public static void cancelRunningResultSet(Thread owner) {
        JDBCResourcesMonitor.killRunningCommands(owner);
    }

    /**
     * Order matters: the global reset point must exist before any statement is wrapped, and
     * thisProxy before defineDatabase. The proxy also implements ReusableConnection and
     * ConnectionInfoProvider, whose calls invoke routes to this object. On any failure the driver
     * connection is closed, close errors are ignored, and the cause is rethrown inside an
     * IllegalStateException.
     */
    public static Connection wrapConnection(Connection c, CloseListener closeListener, String dsJndiName) throws Exception {
        try {
            ConnectionProxy proxyDelegator = new ConnectionProxy(c, closeListener, dsJndiName);
            proxyDelegator.globalResetPoint = new ResourceResetPoint(proxyDelegator);
            proxyDelegator.thisProxy = (Connection)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { Connection.class, ReusableConnection.class, ConnectionInfoProvider.class }, proxyDelegator);

            proxyDelegator.defineDatabase();
            notifyConnectionOpen(proxyDelegator.thisProxy, proxyDelegator);
            return proxyDelegator.thisProxy;
        } catch (Exception e) {
            try {
                c.close();
            } catch (Exception e1) {}
            throw new IllegalStateException("Error while proxing conection. Underling connection was closed to avoid leaks", e);
        }
    }

    /**
     * The listener receives the proxy; the recorder count goes to the calling thread.
     */
    private static void notifyConnectionOpen(Connection c, ConnectionInfoProvider p) throws Exception {
        initConnectionLifeCycleListener();
        if (connectionLifeCicleListener != null)
            connectionLifeCicleListener.afterOpen(c, p);
        if (useConnectionRecorder)
            connUsageRecorder.connectionOpened();
    }

    /**
     * Called from invoke with the driver connection rather than the proxy, before the driver close
     * runs; the recorder decrement goes to the thread that closes.
     */
    private static void notifyConnectionClosing(Connection c, ConnectionInfoProvider p) throws Exception {
        initConnectionLifeCycleListener();
        if (connectionLifeCicleListener != null)
            connectionLifeCicleListener.beforeClose(c, p);
        if (useConnectionRecorder)
            connUsageRecorder.connectionClosed();
        ConnectionStatsInfo.getInstance().connectionWasClosed();
    }

    /**
     * If the parameter is absent nothing is cached, so the lookup is repeated on every open and
     * close.
     */
    private static void initConnectionLifeCycleListener() throws Exception {
        if (connectionLifeCicleListener == null) {
            String clazzName = Jape.getSingleton().getParameter("connection.lifecycle.listener");
            if (clazzName != null)
                connectionLifeCicleListener = (ConnectionLifeCycleListener)ClasspathUtils.getClassFromContextClassLoader(clazzName).newInstance();
        }
    }

  

    /**
     * Routes each Connection proxy call: handler-owned interfaces run here, close and
     * prepareStatement get extra steps, getMetaData returns the cached proxy, everything else goes
     * to the driver, and any Statement returned is wrapped and registered before it reaches the
     * caller.
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		boolean closeCalled = false;
        long elapsedTime = 0L;
		long startDumpTime = System.currentTimeMillis();
		long elapsedDumpTime=0;
        try {
            Object result = null;
            // ReusableConnection and ConnectionInfoProvider methods run on this handler itself,
            // never on the driver.
            if (method.getDeclaringClass().equals(ReusableConnection.class)) {
                result = method.invoke(this, args);
            } else if (method.getDeclaringClass().equals(ConnectionInfoProvider.class)) {
                result = method.invoke(this, args);
            } else {
                // Reset points are closed first so wrapped statements and result sets close before
                // the driver connection; closeCalled makes the finally block notify the
                // CloseListener even when the driver close throws.
                if (method.getName().equalsIgnoreCase("close")) {
                    closeAllResetPoints();
                    notifyConnectionClosing(this.delegateConn, this);
					this.statementCache.clear();
					closeCalled = true;
                } else if (this.mySQL && method.getName().equalsIgnoreCase("prepareStatement")) {
                    adjustSQLCase(args);
                }
                // The driver is not called here, so elapsedTime stays 0 for getMetaData.
                if (method.getName().equalsIgnoreCase("getMetaData")) {
                    result = this.cachedDatabaseMetadata;
                } else {
                    // Rewrites happen in place on args[0] in this order: anonymization, the
                    // optional MAXDOP hint, tuning options, then the runtime-info comment, which
                    // is prepended and so ends up first. Only the method named prepareStatement
                    // gets these; prepareCall and createStatement do not.
                    if (method.getName().equalsIgnoreCase("prepareStatement")) {
                        if (args != null && args.length >= 1)
                        args[0] = interceptRequest((String)args[0]);

                        // Read on each call, so the property can be switched at runtime.
                        if (Boolean.getBoolean("limit.db.execution.parallelism"))
                        injectExecutionParallelism(args);

                        sqlserverOptions(args);
                        injectRuntimeInfoOnStatement(args);
                    }
                    long start = System.currentTimeMillis();
                    // elapsedTime covers only the driver call and is what jdbc.statistics.prepare
                    // receivers get.
                    result = method.invoke(this.delegateConn, args);
                    elapsedTime = System.currentTimeMillis() - start;
                }
                if (result instanceof Statement) {
                    StatementProxy sp = null;
                    ((Statement)result).setFetchSize((jdbcFetchSize > 0) ? jdbcFetchSize : 0);
                    if (globalQueryTimeout > -1)
                    ((Statement)result).setQueryTimeout(globalQueryTimeout);
                    if (JapeSession.hasCurrentSession() && JapeSession.getProperty("jape.session.no.query.timeout") != null)
                    ((Statement)result).setQueryTimeout(0);
                    // CallableStatement is tested before PreparedStatement because it extends it;
                    // the other order would give callers a proxy without the CallableStatement
                    // interface. createStatement results get a null SQL.
                    if (result instanceof CallableStatement) {
                        sp = new StatementProxy((Statement)result, (String)args[0], this.statementCounter);
                        result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { CallableStatement.class, AutoCloseableStatement.class }, sp);
                    } else if (result instanceof PreparedStatement) {
                        sp = new StatementProxy((Statement)result, (String)args[0], this.statementCounter);
                        result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { PreparedStatement.class, AutoCloseableStatement.class }, sp);
                    } else {
                        sp = new StatementProxy((Statement)result, null, this.statementCounter);
                        result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { Statement.class, AutoCloseableStatement.class }, sp);
                    }
                    if (MessageBroadcaster.getSingleton().hasReceivers("jape", "jdbc.statistics.prepare")) {
                        Message msg = new Message("jape", "jdbc.statistics.prepare", Long.valueOf(elapsedTime), this);
                        MessageBroadcaster.getSingleton().sendMessage(msg);
                    }
                    // proxy is needed by closeOnTopMost; the statement goes to the thread's
                    // current reset point or the global one, keyed by the id it was built with.
                    sp.proxy = result;
                    sp.resetPoint = getCurrentResetPoint();
                    sp.resetPoint.addStatement((Statement)result, new Integer(this.statementCounter));
                    this.statementCounter++;
                } else if (result instanceof DatabaseMetaData) {

                }
            }
            return result;
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
			// The listener is told after the driver close, with uniqueID; anything it throws is
			// swallowed so close still completes.
			if (closeCalled)
			if (closeListenerWeakRef.get() != null)
				try {
					((CloseListener)closeListenerWeakRef.get()).connectionWasClosed(this.uniqueID);
				} catch (Throwable e) {
			}

			// Measures the whole invoke, including rewriting and wrapping, not just the driver
			// call.
			elapsedDumpTime = System.currentTimeMillis() - startDumpTime;
			if (logTimeByMethod){
				if (timeByMethod.containsKey(method.getName())){
					timeByMethod.put(method.getName(), timeByMethod.get(method.getName()) + elapsedDumpTime);
				} else {
					timeByMethod.put(method.getName(), elapsedDumpTime);
				}

				// Example: with dumpTime 10000, a call starting at 11500 and taking 600 ms ends at
				// 12100, which is 2100 ms later, so totals print and dumpTime becomes 12100.
				if ((startDumpTime + elapsedDumpTime - dumpTime) > 2000) {
					System.out.println("[TEMPO POR MÉTODO] ");
					long total=0;
					for (Map.Entry<String, Long> timeByMethodEntry : timeByMethod.entrySet()){
						System.out.println("[TEMPO POR MÉTODO] " + timeByMethodEntry.getKey() + ": " + timeByMethodEntry.getValue() + " ms.");
						total+=timeByMethodEntry.getValue();
					}
					System.out.println("[TEMPO POR MÉTODO] TOTAL: " + total + " ms.");
					dumpTime = startDumpTime + elapsedDumpTime;
				}
			}
		}
    }

    
	private boolean isDMLCommand(String sql){
		StringBuffer buf = new StringBuffer(sql);
		replace(BLOCK_COMMENT, buf);
		replace(LINE_COMMENT, buf);
		Matcher m = DML_PATTERN.matcher(buf.toString().trim());
		return m.find();
	}
	
	/**
	 * Runs for any database whenever jape_tunning receivers exist; a receiver answers through the
	 * callback and, for DML, its text is appended on a new line. The change reaches the driver
	 * only if the callback runs before sendMessage returns, because invoke passes args to the
	 * driver right after.
	 */
	private void sqlserverOptions(final Object[] args) {
		if (MessageBroadcaster.getSingleton().hasReceivers("jape_tunning")) {

			Message m = new Message("jape_tunning", "sqlserver.query.options", null, new Message.Result() {
				@Override
				public void send(Object o) {
					if (o != null && isDMLCommand((String)args[0])) {
						StringBuffer buf = new StringBuffer();
						buf.append(args[0]).append("\n").append(o);
						args[0] = buf.toString();
					}

				}
			});
			MessageBroadcaster.getSingleton().sendMessage(m);
		}
	}

    private void injectRuntimeInfoOnStatement(final Object[] args) {
        if (MessageBroadcaster.getSingleton().hasReceivers("sysmon")) {
      
            Boolean logUserId = null;
            if (RUNTIME_INFO_USERID)
            logUserId = true;
            Message m = new Message("sysmon", "request.operation.info", logUserId, new Message.Result() {
                        @Override
                        public void send(Object o) {
                            StringBuffer buf = new StringBuffer();
                            buf.append("/* Runtime-info\n").append(o.toString()).append("\n*/\n").append(args[0]);
                            if (RUNTIME_INFO_SQL) {
                                args[0] = buf.toString();
                            }
                        }
                    });
            MessageBroadcaster.getSingleton().sendMessage(m);
        }
    }

    private void injectExecutionParallelism(Object[] args) {
        if (this.sqlServer) {

            StringBuffer buf = new StringBuffer();
            String originalCommand = (String)args[0];
            buf.append(originalCommand);
            replace(BLOCK_COMMENT, buf);
            replace(LINE_COMMENT, buf);
            if (ALLOW_PARALLELISM_LIMIT.matcher(buf.toString()).find())
                args[0] = originalCommand + "\nOPTION (MAXDOP 1)";
        }
    }

    /**
     * Removes every match of p from buf in place; the matcher works on a snapshot string, so
     * clearing buf before appending is needed, and the empty replacement has no group references.
     */
    private void replace(Pattern p, StringBuffer buf) {
        Matcher m = p.matcher(buf.toString());
        buf.setLength(0);
        while (m.find())
            m.appendReplacement(buf, "");
        m.appendTail(buf);
    }

    /**
     * The map from StringUtils.removeQuotes is applied back after lowercasing: each key,
     * lowercased, is located in the lowered text and replaced by its value, so the keys must be
     * markers that removeQuotes left in the buffer in place of the quoted literals.
     */
    private void adjustSQLCase(Object[] args) throws Exception {
        if (mysqlLowerCase && args.length > 0 && args[0] != null) {
            StringBuffer query = new StringBuffer(args[0].toString());
            Map quotes = StringUtils.removeQuotes(query, '\'');
            query = new StringBuffer(query.toString().toLowerCase());
            Iterator ite = quotes.entrySet().iterator();
            while (ite.hasNext()) {
                Map.Entry token = (Map.Entry)ite.next();
                String key = token.getKey().toString().toLowerCase();
                int index = query.indexOf(key);
                query.replace(index, index + key.length(), token.getValue().toString());
            }
            args[0] = query.toString();
        }
    }

    /**
     * Statements made on this thread until the returned point is closed belong to it. Registered
     * reset points are closed with the connection; each removes itself through closed().
     */
    public ResourceResetPoint markResetPoint() {
        ResourceResetPoint r = new ResourceResetPoint(this).makeCurrent();
        this.registeredResetPoints.add(r);
        return r;
    }

    /**
     * No longer does anything; reset points replace it.
     */
    @Deprecated
    public void reset() {}

    /**
     * closeOnTopMost moves the statement from its current reset point to the global one, so
     * closing a narrower reset point does not close a cached statement; it then lives until the
     * connection closes. A second put with the same key replaces the map entry.
     */
    public void addStatementToCache(String key, AutoCloseableStatement stm) {
        stm.closeOnTopMost();
        this.statementCache.put(key, stm);
    }

    /**
     * Returns null when nothing is cached under the key.
     */
    public AutoCloseableStatement getStatementFromCache(String key) {
        return (AutoCloseableStatement)this.statementCache.get(key);
    }

    public static String dumpConnectionUsage() {
        return connUsageRecorder.dumpUsage();
    }

    public static String dumpTooManyConnections() {
        return connUsageRecorder.dumpTooManyConnections();
    }

    /**
     * Iterates a copy because each close calls closed(), which removes from registeredResetPoints
     * and would break iteration over the original list; the global point is closed last.
     */
    public void closeAllResetPoints() {
        Collection localCopy = new ArrayList(this.registeredResetPoints);
        Iterator ite = localCopy.iterator();
        while (ite.hasNext()) {
            ResourceResetPoint r = (ResourceResetPoint)ite.next();
            if (r != null)
                r.close();
        }
        this.globalResetPoint.close();
    }

    /**
     * Uses the reset point made current on this thread by markResetPoint, falling back to the
     * connection-wide one.
     */
    private ResourceResetPoint getCurrentResetPoint() {
        ResourceResetPoint result = ResourceResetPoint.getCurrent();
        if (result == null)
            result = this.globalResetPoint;
        return result;
    }

    /**
     * Wraps result sets returned by DatabaseMetaData methods to adjust sizes reported for Oracle
     * columns and to remove the result set from its reset point on close.
     */
    private class ResultSetMetadataProxy implements InvocationHandler {
        ResultSet rs;

        ResourceResetPoint resetPoint;

        public ResultSetMetadataProxy(ResultSet rs) {
            this(rs, null);
        }

        public ResultSetMetadataProxy(ResultSet rs, ResourceResetPoint resetPoint) {
            this.rs = rs;
            this.resetPoint = resetPoint;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            long start = System.currentTimeMillis();
            try {
                // Only getInt called with a column label reaches these checks; getInt by column
                // index is passed through unchanged.
                if ("getInt".equals(method.getName())) {
                    // Oracle metadata: adjust sizes reported for DECIMAL columns without precision and for CLOB columns
                    if (ConnectionProxy.this.oracle && ("COLUMN_SIZE".equals(args[0]) || "DECIMAL_DIGITS".equals(args[0]))) {
                        // A DECIMAL size of 0 means no declared precision, reported here as 10
                        // digits; a negative scale is reported as 0.
                        if (Types.DECIMAL == this.rs.getInt("DATA_TYPE") && this.rs.getInt("COLUMN_SIZE") == 0) {
                            if ("COLUMN_SIZE".equals(args[0]))
                                return 10;
                            // Example: a DECIMAL_DIGITS of -5 is reported as 0 while 2 is passed
                            // through.
                            if ("DECIMAL_DIGITS".equals(args[0]) && this.rs.getInt("DECIMAL_DIGITS") < 0)
                                return 0;
                        } else if (Types.CLOB == this.rs.getInt("DATA_TYPE") && "COLUMN_SIZE".equals(args[0])) {
                            return ConnectionProxy.MAX_VALUE;
                        }
                    }
                } else if (this.resetPoint != null && "close".equals(method.getName())) {
                    // Deregistration comes before the driver close, so the reset point no longer
                    // holds this result set even if the close fails.
                    this.resetPoint.removeResultSet((ResultSet)proxy);
                }
                return method.invoke(this.rs, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } finally {
                // Sent for every call on the metadata result set, including each getString and
                // next.
                long elapsedTime = System.currentTimeMillis() - start;
                if (MessageBroadcaster.getSingleton().hasReceivers("jape", "jdbc.statistics.metadata")) {
                    Message msg = new Message("jape", "jdbc.statistics.metadata", Long.valueOf(elapsedTime), this);
                    MessageBroadcaster.getSingleton().sendMessage(msg);
                }
            }
        }
    }

    /**
     * Answers getConnection with the connection proxy, caches simple values by method name,
     * optionally replaces getPrimaryKeys on SQL Server, and wraps returned result sets in
     * ResultSetMetadataProxy registered with the current reset point.
     */
    private class DatabaseMetadataProxy implements InvocationHandler {
        DatabaseMetaData dbmd = null;

        Object connectionProxy;

        Map cachedValues;

        DatabaseMetadataProxy(DatabaseMetaData dbmd, Object connectionProxy) {
            this.dbmd = dbmd;
            this.connectionProxy = connectionProxy;
            this.cachedValues = new HashMap();
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            long startDumpTime = System.currentTimeMillis();
            long elapsedDumpTime = 0L;
            try {
                // Callers of getConnection get the wrapped connection, so statements they create
                // are still tracked.
                if (method.getName().equals("getConnection"))
                    return this.connectionProxy;
                // The cache key is the method name alone; arguments are not part of it, and only
                // Number and String results are stored, so Boolean answers are fetched each time.
                if (this.cachedValues.containsKey(method.getName()))
                    return this.cachedValues.get(method.getName());
                // Read on each call; the JDBC getPrimaryKeys arguments are catalog, schema and
                // table.
                if (Boolean.getBoolean("jape.sqlserver.use.native.query.getpk") && method.getName().equals("getPrimaryKeys"))
                    return sqlserverGetPrimeryKeys(args);
                long start = System.currentTimeMillis();
                Object result = method.invoke(this.dbmd, args);
                long elapsedTime = System.currentTimeMillis() - start;
                if (MessageBroadcaster.getSingleton().hasReceivers("jape", "jdbc.statistics.metadata")) {
                    Message msg = new Message("jape", "jdbc.statistics.metadata", Long.valueOf(elapsedTime), this);
                    MessageBroadcaster.getSingleton().sendMessage(msg);
                }
                // The reset point is taken at call time from the thread, so the result set closes
                // with the reset point that is current when the metadata call is made.
                if (result instanceof ResultSet) {
                    ResultSetMetadataProxy rsProxy = new ResultSetMetadataProxy((ResultSet)result);
                    result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { ResultSet.class }, rsProxy);
                    ResourceResetPoint resetPoint = ConnectionProxy.this.getCurrentResetPoint();
                    rsProxy.resetPoint = resetPoint;
                    resetPoint.addResultSet((ResultSet)result);
                } else if (result instanceof Number || result instanceof String) {
                    this.cachedValues.put(method.getName(), result);
                }
                return result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } finally {
                // Same accumulation as the connection proxy, but this printout has no total line.
                if (ConnectionProxy.logTimeByMethod) {
                    elapsedDumpTime = System.currentTimeMillis() - startDumpTime;
                    if (ConnectionProxy.timeByMethod.containsKey(method.getName())) {
                        ConnectionProxy.timeByMethod.put(method.getName(), ConnectionProxy.timeByMethod.get(method.getName()) + elapsedDumpTime);
                    } else {
                        ConnectionProxy.timeByMethod.put(method.getName(), elapsedDumpTime);
                    }

                    if ((startDumpTime + elapsedDumpTime - ConnectionProxy.dumpTime) > 2000) {
                        System.out.println("[TEMPO POR MÉTODO] ");
                        for (Map.Entry<String, Long> timeByMethodEntry : ConnectionProxy.timeByMethod.entrySet()) {
                            System.out.println("[TEMPO POR MÉTODO] " + timeByMethodEntry.getKey() + ": " + timeByMethodEntry.getValue() + " ms.");
                        }
                        ConnectionProxy.dumpTime = startDumpTime + elapsedDumpTime;
                    }
                }
            }
        }

        /**
         * Builds "schema.table" or just the table, doubling single quotes for the SQL literal, so
         * schema "dbo" and table "O'X" give object_id('dbo.O''X'); the catalog is ignored and
         * TABLE_CAT, TABLE_SCHEM, TABLE_NAME and PK_NAME come back empty. The query runs through
         * the connection proxy, and the rows are copied into a ResultSetWrapper before the
         * statement closes, so the returned result set outlives it.
         */
        private ResultSet sqlserverGetPrimeryKeys(Object[] args) throws Exception {
            String user = (String)args[1];
            String table = (String)args[2];
            String objectName = (user != null ? user + "." : "") + table;
            StringBuilder sql = new StringBuilder();
            sql.append(" select '' as TABLE_CAT, '' as TABLE_SCHEM, '' as TABLE_NAME, c.name as COLUMN_NAME, cast(ic.key_ordinal as int) as KEY_SEQ, '' as PK_NAME from sys.indexes as i");
            sql.append(" inner join sys.index_columns as ic on ic.index_id = i.index_id and ic.object_id=i.object_id");
            sql.append(" inner join sys.columns as c on c.column_id = ic.column_id and c.object_id = ic.object_id");
            sql.append(" where i.index_id <> 0 ");
            sql.append(" and i.object_id = object_id('").append(objectName.replace("'", "''")).append("')");
            sql.append(" and i.is_primary_key=1");
            sql.append(" order by key_ordinal");
            Statement stm = ((Connection)this.connectionProxy).createStatement();
            ResultSet rset = stm.executeQuery(sql.toString());
            ResultSetWrapper rsw = ResultSetWrapper.build(rset);
            rset.close();
            stm.close();
            return rsw.getFowardOnlyResultSet();
        }
    }

    /**
     * Per-thread record: the thread, when it first opened a connection in the current run, and how
     * many it holds.
     */
    private static class ThreadUsingConnections {
        private Thread t;

        private long since;

        private int nbrOfConnections;

        private ThreadUsingConnections() {}
    }

    /**
     * Counts open connections per thread, keyed by "id:name" of the current thread.
     */
    private static class ConnectionUsageRecorder {
        private Map threadsUsingConnections = new ConcurrentHashMap();

        public void connectionOpened() {
            Thread t = Thread.currentThread();
            String id = t.getId() + ":" + t.getName();
            ConnectionProxy.ThreadUsingConnections tu = (ConnectionProxy.ThreadUsingConnections)this.threadsUsingConnections.get(id);
            if (tu == null) {
                tu = new ConnectionProxy.ThreadUsingConnections();
                tu.t = t;
                tu.since = System.currentTimeMillis();
                this.threadsUsingConnections.put(id, tu);
            }
            // A new record starts at 0 and is incremented here, so the first open leaves the count
            // at 1.
            tu.nbrOfConnections++;
        }

        /**
         * A close on a thread with no record changes nothing; when the count drops to zero or
         * below the record is removed, so a later open starts a new since time.
         */
        public void connectionClosed() {
            Thread t = Thread.currentThread();
            String id = t.getId() + ":" + t.getName();
            ConnectionProxy.ThreadUsingConnections tu = (ConnectionProxy.ThreadUsingConnections)this.threadsUsingConnections.get(id);
            if (tu != null) {
                tu.nbrOfConnections--;
                if (tu.nbrOfConnections <= 0)
                    this.threadsUsingConnections.remove(id);
            }
        }

        /**
         * Lists threads oldest first by since, with their live stack traces and a final count of
         * connections and threads; returns a fixed message when no thread holds a connection.
         */
        public String dumpUsage() {
            StringBuffer buf = new StringBuffer();
            List c = new ArrayList(this.threadsUsingConnections.values());
            if (c.isEmpty())
                return "\nNão há conexões em uso no momento.";
            Collections.sort(c, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            return (int)(((ConnectionProxy.ThreadUsingConnections)o1).since - ((ConnectionProxy.ThreadUsingConnections)o2).since);
                        }
                    });
            long now = System.currentTimeMillis();
            buf.append("\n==== LISTAGEM DAS CONEXÕES EM USO PELO SISTEMA ====\n");
            int total = 0;
            Iterator ite = c.iterator();
            while (ite.hasNext()) {
                ConnectionProxy.ThreadUsingConnections tu = (ConnectionProxy.ThreadUsingConnections)ite.next();
                buf.append("\nThread: ").append(tu.t.getName());
                buf.append("\nTime: ").append(now - tu.since).append(" ms");
                buf.append("\nConnections in use: ").append(tu.nbrOfConnections);
                buf.append("\nCurrent stack-trace:");
                appendCurrentStackTrace(tu.t, buf);
                buf.append("\n---------------------------------------");
                total += tu.nbrOfConnections;
            }
            buf.append("\n****** TOTAL DE ").append(total).append(" CONEXÕES EM ").append(c.size()).append(" THREADS");
            return buf.toString();
        }

        /**
         * Kept for callers; always returns the same fixed text.
         */
        public String dumpTooManyConnections() {
            return "dumpTooManyConnections was deprecated";
        }

        /**
         * Thread.getStackTrace on another thread is a snapshot taken at this moment and may be an
         * empty array.
         */
        private void appendCurrentStackTrace(Thread t, StringBuffer buf) {
            StackTraceElement[] et = t.getStackTrace();
            for (int i = 0; i < et.length; i++)
                buf.append("\n").append("\t\t").append(et[i].toString());
        }
    }

    private static class TooManyConnectionsRegister {
        private String stacktrace;

        private int maxConnections;

        private TooManyConnectionsRegister() {}
    }

    /**
     * Active only with jape.trace.open.cursors: keeps each open statement with its creation stack
     * trace under a global counter, so dumpOpenStatements can list them when a driver error
     * containing ORA-01000 occurs. With jape.show.statement.usage.statistics it also counts
     * statement creations per call site within a JapeSession.
     */
    private static class StatementTraceManager {
        private Map openStatements;

        private AtomicLong openStatementCounter;

        private static final String SESSION_KEY = StatementTraceManager.class.getName() + ".session.data";

        private boolean useStatementTracing;

        private boolean showStatementUsageStatistics;

        private StatementTraceManager() {
            this.openStatements = new ConcurrentHashMap();
            this.openStatementCounter = new AtomicLong();
            this.useStatementTracing = Boolean.getBoolean("jape.trace.open.cursors");
            this.showStatementUsageStatistics = Boolean.getBoolean("jape.show.statement.usage.statistics");
        }

        /**
         * Returns 0 when tracing is off; traced ids start at 1 because incrementAndGet is used.
         */
        private long registryStatement(StatementProxy stm) {
            if (!this.useStatementTracing)
                return 0L;
            ConnectionProxy.StatementTraceManager.StatementTraceItem sttrace = new ConnectionProxy.StatementTraceManager.StatementTraceItem();
            sttrace.stm = stm;
            sttrace.stackTrace = Thread.currentThread().getStackTrace();
            long localCounter = this.openStatementCounter.incrementAndGet();
            this.openStatements.put(Long.valueOf(localCounter), sttrace);
            if (this.showStatementUsageStatistics)
                registryStatementStatistic(sttrace);
            return localCounter;
        }

        private void unregistryStatement(long globalId) {
            if (!this.useStatementTracing)
                return;
            this.openStatements.remove(Long.valueOf(globalId));
        }

        /**
         * Groups statements by the hash of their filtered stack trace in a session-held map: the
         * first at a call site is stored with count 1 and later ones add to it. A close listener
         * registered with the map prints the sites by count, highest first, when the session
         * closes.
         */
        private void registryStatementStatistic(ConnectionProxy.StatementTraceManager.StatementTraceItem sttrace) {
            if (JapeSession.hasCurrentSession()) {
                Map statementStatistics = (Map)JapeSession.getProperty(SESSION_KEY);
                if (statementStatistics == null) {
                    statementStatistics = new HashMap();
                    JapeSession.putProperty(SESSION_KEY, statementStatistics);
                    JapeSession.getCurrentSession().addCloseListener(new Runnable() {
                                public void run() {
                                    Map m = (Map)JapeSession.getProperty(SESSION_KEY);
                                    System.out.println("[STATEMENT_STATISTIC]>>>>>>>>>>>>>>>>>>>>>>>> " + JapeSession.getCurrentSession().getUid());
                                    List ordered = new ArrayList();
                                    ordered.addAll(m.values());
                                    Collections.sort(ordered, new Comparator() {
                                                public int compare(Object st1, Object st2) {
                                                    return ((ConnectionProxy.StatementTraceManager.StatementTraceItem)st2).executionCouter - ((ConnectionProxy.StatementTraceManager.StatementTraceItem)st1).executionCouter;
                                                }
                                            });
                                    Iterator ite = ordered.iterator();
                                    while (ite.hasNext()) {
                                        ConnectionProxy.StatementTraceManager.StatementTraceItem st = (ConnectionProxy.StatementTraceManager.StatementTraceItem)ite.next();
                                        System.out.println("Used " + st.executionCouter + " times");
                                        System.out.println(ConnectionProxy.StatementTraceManager.this.buildStackTraceText(st.stackTrace));
                                        System.out.println("-------------------------------------");
                                    }
                                    System.out.println("[STATEMENT_STATISTIC]<<<<<<<<<<<<<<<<<<<<<");
                                }
                            });
                }
                Integer stackID = Integer.valueOf(buildStackTraceText(sttrace.stackTrace).hashCode());
                ConnectionProxy.StatementTraceManager.StatementTraceItem st = (ConnectionProxy.StatementTraceManager.StatementTraceItem)statementStatistics.get(stackID);
                if (st == null) {
                    statementStatistics.put(stackID, sttrace);
                } else {
                    st.executionCouter++;
                }
            }
        }

        /**
         * Drops frames whose text starts with a listed prefix, leaving the application frames that
         * identify the call site.
         */
        private String buildStackTraceText(StackTraceElement[] ste) {
            StringBuffer buf = new StringBuffer();
            String[] ignored = { "com.sun.proxy.$", "sun.reflect.", "org.jboss.", "org.apache.", "java.lang.", "net.bull.javamelody." };
            int i = 0;
            while (i < ste.length) {
                String s = ste[i].toString();
                boolean isIgnored = false;
                for (int j = 0; j < ignored.length; j++) {
                    if (s.startsWith(ignored[j])) {
                        isIgnored = true;
                        break;
                    }
                }
                if (!isIgnored)
                    buf.append(s).append("\n");
                i++;
            }
            return buf.toString();
        }

        /**
         * Prints every traced open statement with its open result set count and full creation
         * stack trace.
         */
        private void dumpOpenStatements() {
            System.out.println("[STATEMENT_DUMP] total open:" + this.openStatements.size());
            Iterator ite = this.openStatements.values().iterator();
            while (ite.hasNext()) {
                ConnectionProxy.StatementTraceManager.StatementTraceItem sttrace = (ConnectionProxy.StatementTraceManager.StatementTraceItem)ite.next();
                System.out.println("-------------------------------------");
                System.out.println("open resultSets: " + sttrace.stm.resulSets.size());
                for (int i = 0; i < sttrace.stackTrace.length; i++)
                    System.out.println("\t" + sttrace.stackTrace[i].toString());
            }
        }

        private static class StatementTraceItem {
            private ConnectionProxy.StatementProxy stm;

            private StackTraceElement[] stackTrace;

            private int executionCouter;

            /**
             * Starts at 1 because the item itself is the first use at its call site.
             */
            private StatementTraceItem() {
                this.executionCouter = 1;
            }
        }
    }

    /**
     * Handler behind each wrapped statement: it tracks parameters, result sets and timing, encodes
     * strings, checks queries and transaction state, and reports to monitors, spy logs, statistics
     * and telemetry around each driver call.
     */
    private class StatementProxy implements InvocationHandler, AutoCloseableStatement {
        /**
         * Open result set proxies keyed by a per-statement counter; close on the statement closes
         * them all.
         */
        Map resulSets;

        Integer id;

        Object proxy;

        Statement delegateStm = null;

        String preparedSql;

        int resultSetCounter;

        /**
         * Set when close starts so ResultSetProxy.close leaves resulSets alone while the statement
         * closes and clears it.
         */
        boolean statementIsClosing;

        /**
         * Parameter index to value, sorted by index; values stay across executions and hold the
         * encoded value when encoding applied. They are passed to the monitor and spy logs.
         */
        Map params;

        /**
         * Id from statementTraceRegister, 0 when tracing is off.
         */
        long globalID;

        String stackTraceWhenClosed;

        ResourceResetPoint resetPoint;

        StatementProxy(Statement stm, String preparedSql, int id) {
            this.delegateStm = stm;
            this.resulSets = new HashMap();
            this.preparedSql = preparedSql;
            this.id = new Integer(id);
            this.params = new TreeMap();
            this.globalID = ConnectionProxy.statementTraceRegister.registryStatement(this);
        }

        /**
         * Needs resetPoint and proxy, so it only works after invoke has finished wrapping this
         * statement.
         */
        public void closeOnTopMost() {
            this.resetPoint.removeStatement(this.id);
            ConnectionProxy.this.globalResetPoint.addStatement((Statement)this.proxy, this.id);
        }

        /**
         * Keeps only the first close trace, so repeated closes do not overwrite it.
         */
        private void registryCloseStackTrace() {
            if (this.stackTraceWhenClosed == null &&
                    ConnectionProxy.traceCloseStatement)
                this.stackTraceWhenClosed = ThreadUtils.getCurretStackTrace(Thread.currentThread());
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                String methodName = method.getName();
                Object result = null;
                // AutoCloseableStatement methods run on this handler, not the driver statement.
                if (method.getDeclaringClass().equals(AutoCloseableStatement.class)) {
                    result = method.invoke(this, args);
                } else {
                    // Closes open result sets first, ignoring their errors, then removes the
                    // statement from both the global and its own reset point, since closeOnTopMost
                    // may have moved it, and from the tracer; the driver close follows below.
                    if (methodName.equalsIgnoreCase("close")) {
                        registryCloseStackTrace();
                        this.statementIsClosing = true;
                        Collection rsList = new ArrayList(this.resulSets.values());
                        Iterator ite = rsList.iterator();
                        while (ite.hasNext()) {
                            try {
                                ((ResultSet)ite.next()).close();
                            } catch (Exception exception) {}
                        }
                        this.resulSets.clear();
                        ConnectionProxy.this.globalResetPoint.removeStatement(this.id);
                        this.resetPoint.removeStatement(this.id);
                        ConnectionProxy.statementTraceRegister.unregistryStatement(this.globalID);
                    } else if (methodName.equalsIgnoreCase("executeQuery")) {
                        if (args != null && args.length != 0) {
                            checkSelectCommand((String)args[0]);
                        } else {
                            checkSelectCommand(this.preparedSql);
                        }
                    }
                    // Only PreparedStatement setters with an int index are tracked; autoboxing
                    // makes the index an Integer here.
                    if (args != null && args[0] instanceof Integer &&
                            method.getDeclaringClass().equals(PreparedStatement.class) &&
                            methodName.startsWith("set")) {
                        Object value = args[1];
                        if ((methodName.equals("setString") ||
                                methodName.equals("setObject") && value instanceof String) &&
                                ConnectionProxy.dbEncoder != null && ConnectionProxy.dbEncoder.isEncodable()) {
                            // setString, and setObject with a String, are encoded when the shared
                            // encoder exists and is encodable.
                            args[1] = ConnectionProxy.dbEncoder.encode((String)value);
                        }
                        if (methodName.equals("setCharacterStream") && args[1] != null &&
                                ConnectionProxy.dbEncoder != null && ConnectionProxy.dbEncoder.isEncodable()) {
                            // The reader is read fully and replaced by a reader over the encoded
                            // text, so the driver receives the encoded stream.
                            args[1] = encodeReader((Reader)value);
                        }
                        if (methodName.equals("setNull")) {
                            this.params.put(args[0], null);
                        } else {
                            this.params.put(args[0], args[1]);
                        }
                    }
                    String errorMsg = null;
                    long start = System.currentTimeMillis();
                    long totalTimeToRun = 0L;
                    // isExecute covers every execute method; isDML is all of them except
                    // executeQuery, so execute and executeBatch count as DML. Telemetry follows
                    // isExecute.
                    boolean isExecute = methodName.startsWith("execute");
                    boolean isDML = (isExecute && !methodName.equals("executeQuery"));
                    boolean logOnTelemetryBD = (isExecute || isDML) ? true : false;
                    boolean logOnResultSetNext = false;
                    String sqlToLog = null;
                    String telemetryUID = null;
                    long endTime =0;
                    try {
                        String sql = null;
                        int txStatus = -1;
                        if (isExecute) {
                            // Transaction status is read before the call and compared after it; it
                            // stays -1 unless the session enables validation.
                            txStatus = getDatabaseTXStatus();
                            sql = this.preparedSql;
                            // Plain statements take their SQL from the argument, with MySQL case
                            // adjustment applied here since they never went through
                            // prepareStatement.
                            if (sql == null && args != null && args.length > 0 &&
                            args[0] instanceof String) {
                                if (ConnectionProxy.this.mySQL)
                                ConnectionProxy.this.adjustSQLCase(args);
                                sql = (String)args[0];
                            }
                            // Registration lets cancelRunningStatement stop this statement from
                            // another thread; the finally block below unregisters it.
                            registryRunningStatement(sql, this.params);
                        }
                        try {
                            // Only plain statements get runtime info here; prepared ones received
                            // it at prepare time.
                            if (isExecute && !(this.delegateStm instanceof PreparedStatement) &&
                                    !(this.delegateStm instanceof CallableStatement) &&
                                    args != null && args.length > 0 && args[0] instanceof String) {
                                ConnectionProxy.this.injectRuntimeInfoOnStatement(args);
                            }

                            start = System.currentTimeMillis();
                            result = method.invoke(this.delegateStm, args);
                            endTime = System.currentTimeMillis();
                            totalTimeToRun = endTime - start;

                            // Telemetry is sent after the call and only when it ran longer than
                            // timeToTelemetry: 120 ms gives a start event with the original start
                            // time and then an end event, 30 ms gives neither.
                            if (logOnTelemetryBD && totalTimeToRun > ConnectionProxy.timeToTelemetry) {
                                telemetryUID = sendTelemetryStartEvent(args, start, isDML);
                            }
                        } catch (Exception e) {
                            // When traceCloseStatement is on, a failing call on a statement closed
                            // before prints where it was closed.
                            if (!methodName.equalsIgnoreCase("close") &&
                                    ConnectionProxy.traceCloseStatement && this.stackTraceWhenClosed != null)
                            System.out.println("[StatementProxy] Method call on closed statement. Close stack trace:\n" + this.stackTraceWhenClosed);

                            if (logOnTelemetryBD && totalTimeToRun > ConnectionProxy.timeToTelemetry) {
                                telemetryUID = sendTelemetryStartEvent(args, start, isDML);
                            }
                            throw e;
                        } finally {
                            if (logOnTelemetryBD && totalTimeToRun > ConnectionProxy.timeToTelemetry) {
                                sendTelemetryEndEvent(telemetryUID, endTime, totalTimeToRun);
                            }
                        }

                        // SQL Server flags any change of XACT_STATE; Oracle flags a drop in its
                        // count of active transactions, for example 1 before and 0 after. With
                        // validation off both reads give -1 and nothing is thrown.
                        if (isExecute) {
                            boolean txStatusChanged = false;
                            if (ConnectionProxy.this.sqlServer) {
                                txStatusChanged = (txStatus != getDatabaseTXStatus());
                            } else if (ConnectionProxy.this.oracle) {
                                txStatusChanged = (getDatabaseTXStatus() < txStatus);
                            }
                            if (txStatusChanged)
                            throw new IllegalStateException("Status da transação no BD foi alterado por processo externo ao sistema (Possivelmente Trigger).");
                        }
                    } catch (InvocationTargetException e) {
                        // A driver message containing ORA-01000 triggers a dump of traced open
                        // statements, then the error is recorded for the spy log and rethrown.
                        Throwable cause = e.getCause();
                        if (cause instanceof SQLException) {

                            String msg = cause.getMessage();
                            if (msg != null && msg.indexOf("ORA-01000") > -1)
                            ConnectionProxy.statementTraceRegister.dumpOpenStatements();
                        }
                        errorMsg = cause.getMessage();
                        throw e;
                    } finally {
                        // Runs on success and failure; DML statistics use the prepared SQL or the
                        // argument SQL, and callable statements report as proc_call instead of
                        // dml.
                        if (isDML) {
                            if (this.delegateStm instanceof PreparedStatement) {
                                DMLStats.registryDMLActivity(ConnectionProxy.this.dbUserName, this.preparedSql, totalTimeToRun, start, result);
                            } else if (args != null && args.length > 0) {
                                DMLStats.registryDMLActivity(ConnectionProxy.this.dbUserName, (String)args[0], totalTimeToRun, start, result);
                            }
                            String messageType = "jdbc.statistics.dml";
                            if (this.delegateStm instanceof CallableStatement)
                                messageType = "jdbc.statistics.proc_call";
                            if (MessageBroadcaster.getSingleton().hasReceivers("jape", messageType)) {
                                Message msg = new Message("jape", messageType, Long.valueOf(totalTimeToRun), this);
                                MessageBroadcaster.getSingleton().sendMessage(msg);
                            }
                        }
                        if (isExecute) {
                            unregistryRunningStatement();

                            // Executions without a result set are logged now; query logging is
                            // deferred to the first next on the result set so the fetch time is
                            // included.
                            if (JDBCSpy.isMonitoring()) {
                                if (!(result instanceof ResultSet)) {
                                    if (this.delegateStm instanceof PreparedStatement) {
                                        JDBCSpy.logSql(this.preparedSql, totalTimeToRun, this.params, errorMsg);
                                    } else if (args != null && args.length > 0) {
                                        JDBCSpy.logSql((String)args[0], totalTimeToRun, this.params, errorMsg);
                                    }
                                } else {
                                    logOnResultSetNext = true;
                                    if (this.delegateStm instanceof PreparedStatement) {
                                        sqlToLog = this.preparedSql;
                                    } else {
                                        sqlToLog = (String)args[0];
                                    }
                                }
                            }
                        }
                    }
                    // Result sets are wrapped with a per-statement id and kept in resulSets so
                    // closing the statement closes them.
                    if (result instanceof ResultSet) {
                        Integer rsetID = new Integer(this.resultSetCounter++);
                        ResultSetProxy rsProxy = new ResultSetProxy((ResultSet)result, rsetID);
                        rsProxy.logOnResultSetNext = logOnResultSetNext;
                        rsProxy.timeToRunExecuteQuery = totalTimeToRun;
                        rsProxy.sqlToLog = sqlToLog;
                        rsProxy.params = this.params;
                        result = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { ResultSet.class }, rsProxy);
                        this.resulSets.put(rsetID, result);
                        if (MessageBroadcaster.getSingleton().hasReceivers("jape", "jdbc.statistics.query")) {
                            Message msg = new Message("jape", "jdbc.statistics.query", Long.valueOf(totalTimeToRun), this);
                            MessageBroadcaster.getSingleton().sendMessage(msg);
                        }
                    }
                }
                return result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        /**
         * Returns null when no telemetry.database receiver exists or on any error, and
         * sendTelemetryEndEvent still sends an end event, with a null id.
         */
        private String sendTelemetryStartEvent(Object[] args, long start, boolean isDML) {
            String commandID;
            try {
                if (!MessageBroadcaster.getSingleton().hasReceivers("telemetry.database")) {
                    return null;
                }

                commandID = UIDGenerator.getNextID();
                // Global and call ids come from thread-local properties of the calling thread.
                String globalID = (String)ThreadLocalProperty.getProperty("jape", "GLOBALID");
                String callID = (String)ThreadLocalProperty.getProperty("jape", "CALLID");

                StatsDBPayload statsPayload = StatsDBPayload.build()
                        .setSid(ConnectionProxy.this.dbSID)
                        .setCommand((this.preparedSql != null) ? this.preparedSql : (String)args[0])
                        .setTstart(start)
                        .setCall(this.delegateStm instanceof CallableStatement)
                        .setThread(Thread.currentThread())
                        .setUid(commandID)
                        .setDbUserName(ConnectionProxy.this.dbUserName)
                        .setDML(isDML)
                        .setGlobalID(globalID)
                        .setCallID(callID)
                        .setUserId(JapeSessionContext.containsProperty("usuario_logado") ? (BigDecimal)JapeSessionContext.getProperty("usuario_logado") : BigDecimal.ZERO)
                        .setRunCancel(new Runnable() {   
                            @Override
                            public void run() {
                                try {
                                    ConnectionProxy.StatementProxy.this.delegateStm.cancel();
                                } catch (Exception e) {
                                    throw new IllegalStateException("Error trying cancel statement");
                                }
                            }
                        });

                statsPayload.setStackTraceWhenCreated(ThreadUtils.getCurretStackTrace(Thread.currentThread()));
                Message msg = new Message("telemetry.database", "command.start", statsPayload, this);
                MessageBroadcaster.getSingleton().sendMessage(msg);
                return commandID;
            } catch (Exception e) {
                System.out.println("Erro ao enviar evento start telemetry BD");
                return null;
            }
        }

        /**
         * Errors are printed and swallowed so telemetry never fails the statement call.
         */
        private void sendTelemetryEndEvent(String uId, long endTime, long executionTotalTime) {
            try {
                StatsDBPayload.EndEvent payload = new StatsDBPayload.EndEvent()
                        .setuId(uId)
                        .setTEnd(endTime)
                        .setExecutionTotalTime(executionTotalTime);

                Message msg = new Message("telemetry.database", "command.end", payload, this);
                MessageBroadcaster.getSingleton().sendMessage(msg);
            } catch (Exception e) {
                System.out.println("Erro ao enviar evento end telemetry BD: " + e.getMessage());
            }
        }

        /**
         * After comments are removed the text must start with SELECT, compared on its first six
         * characters uppercased, or with WITH. A WITH query passes on Oracle; elsewhere it fails
         * if the raw SQL contains INSERT, UPDATE or DELETE as a word. For example "  select 1"
         * passes, and "with a as (select 1) delete from t" fails outside Oracle.
         */
        private void checkSelectCommand(String sql) {
            if (ConnectionProxy.checkSelectStatements) {
            StringBuffer buf = new StringBuffer(sql);
            ConnectionProxy.this.replace(ConnectionProxy.BLOCK_COMMENT, buf);
            ConnectionProxy.this.replace(ConnectionProxy.LINE_COMMENT, buf);
            String command = buf.toString().trim();

            if (command.length() > 5)
                command = buf.toString().trim().substring(0, 6).toUpperCase();
            if ((!"SELECT".equals(command) && (!command.startsWith("WITH") || (
                    !ConnectionProxy.this.oracle &&
                    Pattern.matches("(?is).*\\b(INSERT|UPDATE|DELETE)\\b.*", sql)))))
                throw new IllegalStateException("O comando SELECT está em formato inválido.");
            }
        }

        /**
         * Returns -1 unless the session property br.com.jape.att.trace.valid.tx is true. SQL
         * Server answers with XACT_STATE(); Oracle counts active transactions of its own session.
         * Both queries use the driver connection behind the statement, so they are not wrapped or
         * traced.
         */
        private int getDatabaseTXStatus() throws Exception {
            int status = -1;
            if (JapeSession.hasCurrentSession()) {
                Object validadeThisSession = JapeSession.getProperty("br.com.jape.att.trace.valid.tx");
                if (validadeThisSession != null && ((Boolean)validadeThisSession).booleanValue())
                if (ConnectionProxy.this.sqlServer) {

                    Statement stm = this.delegateStm.getConnection().createStatement();
                    ResultSet rs = stm.executeQuery("SELECT XACT_STATE()");
                    if (rs.next())
                    status = rs.getInt(1);
                    stm.close();

                } else if (ConnectionProxy.this.oracle) {
                    Statement stm = this.delegateStm.getConnection().createStatement();
                    StringBuffer buf = new StringBuffer();
                    buf.append("SELECT count(1)");
                    buf.append(" FROM v$transaction t, v$session s");
                    buf.append(" WHERE t.ses_addr = s.saddr");
                    buf.append(" AND s.sid = (SELECT MAX(m.sid) FROM v$mystat m)");
                    buf.append(" AND t.STATUS = 'ACTIVE'");
                    try {
                        ResultSet rs = stm.executeQuery(buf.toString());
                        if (rs.next())
                        status = rs.getInt(1);

                    } catch (Exception e) {
                        // Any Oracle query failure is reported as missing view privileges, listing
                        // the views needed.
                        throw new IllegalStateException("Para usar monitoramento de transações no Oracle é necessário privilégios de acesso às seguintes VIEWS:\nV_$TRANSACTION\nV_$MYSTAT\nV_$SESSION");
                    }
                    stm.close();
                }
            }
            return status;
        }

        /**
         * Reads the whole reader into memory in 512-character chunks, encodes the text and returns
         * a new reader over it; the original reader is not closed.
         */
        private Reader encodeReader(Reader reader) throws Exception {
            int BUFFER = 512;
            char[] cbuf = new char[BUFFER];
            StringBuilder stb = new StringBuilder();
            int readen = 0;
            while ((readen = reader.read(cbuf, 0, BUFFER)) > -1)
            stb.append(cbuf, 0, readen);
            return new StringReader(ConnectionProxy.dbEncoder.encode(stb.toString()));
        }

        private void registryRunningStatement(String sql, Map params) {
            JDBCResourcesMonitor.registryRunningStatement(this.delegateStm, sql, params);
        }

        private void unregistryRunningStatement() {
            JDBCResourcesMonitor.unregistryRunningCommand();
        }

        /**
         * Handler behind each statement result set: it registers next and updateRow for
         * cancellation, decodes strings, logs the deferred spy entry and leaves its statement's
         * map on close.
         */
        private class ResultSetProxy implements InvocationHandler {
            ResultSet delegateResultSet;

            Integer id;

            long timeToRunExecuteQuery;

            /**
             * Set by the statement when spy monitoring is on; after the first next logs the query
             * it becomes false, so each result set logs once.
             */
            boolean logOnResultSetNext = true;

            String sqlToLog;

            Map params;

            ResultSetProxy(ResultSet delegateResultSet, Integer id) {
                this.delegateResultSet = delegateResultSet;
                this.id = id;
            }

            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    long elapsedTime = 0L;
                    boolean isNext = method.getName().equals("next");
                    boolean isUpdateRow = method.getName().equals("updateRow");
                    // Only next and updateRow are registered, so cancelRunningResultSet can reach
                    // a fetch in progress.
                    if (isNext || isUpdateRow)
                        registryRunningResultSet();
                    Object result = null;
                    try {
                        long start = System.currentTimeMillis();
                        result = method.invoke(this.delegateResultSet, args);
                        elapsedTime = System.currentTimeMillis() - start;
                        if (MessageBroadcaster.getSingleton().hasReceivers("jape", "jdbc.statistics.query")) {
                            Message msg = new Message("jape", "jdbc.statistics.query", Long.valueOf(elapsedTime), this);
                            MessageBroadcaster.getSingleton().sendMessage(msg);
                        }
                    } finally {
                        if (isNext || isUpdateRow)
                            unregistryRunningResultSet();
                    }
                    // getString, getObject returning a String, and getClob are decoded when the
                    // shared encoder exists and is encodable; other getters are returned
                    // unchanged.
                    if (result != null &&
                            ConnectionProxy.dbEncoder != null && ConnectionProxy.dbEncoder.isEncodable()) {
                        if ("getString".equals(method.getName()) || ("getObject".equals(method.getName()) && result instanceof String)) {
                            result = ConnectionProxy.dbEncoder.decode((String)result);
                        } else if ("getClob".equals(method.getName())) {
                            result = wrapDecodableClob((Clob)result);
                        }
                    }
                    if (this.logOnResultSetNext && isNext) {
                        // Example: 40 ms to execute and 15 ms for the first next are logged as 55
                        // ms.
                        long totalTime = this.timeToRunExecuteQuery + elapsedTime;
                        JDBCSpy.logSql(this.sqlToLog, totalTime, this.params, null);
                        this.logOnResultSetNext = false;
                    }
                    // A result set closed by itself leaves its statement's map; during a statement
                    // close the statement clears the map itself.
                    if (method.getName().equalsIgnoreCase("close") && !ConnectionProxy.StatementProxy.this.statementIsClosing)
                        ConnectionProxy.StatementProxy.this.resulSets.remove(this.id);
                    return result;
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }

            /**
             * Only getCharacterStream is decoded, by reading the whole stream and returning a
             * reader over the decoded text; every other Clob method goes straight to the original.
             */
            private Clob wrapDecodableClob(final Clob inputClob) throws Exception {
                InvocationHandler ih = new InvocationHandler() {
                    Clob delegateClob = inputClob;


                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        Object invocationResult = null;
                        if (method.getName().equals("getCharacterStream")) {
                            Reader reader = this.delegateClob.getCharacterStream();
                            int BUFFER = 512;
                            char[] cbuf = new char[BUFFER];
                            StringBuilder stb = new StringBuilder();
                            int readen = 0;
                            while ((readen = reader.read(cbuf, 0, BUFFER)) > -1)
                            stb.append(cbuf, 0, readen);
                            invocationResult = new StringReader(ConnectionProxy.dbEncoder.decode(stb.toString()));
                        } else {


                            invocationResult = method.invoke(this.delegateClob, args);
                        }
                        return invocationResult;
                    }
                };
                return (Clob)Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { Clob.class }, ih);
            }

            private void registryRunningResultSet() {
                JDBCResourcesMonitor.registryRunningResultSet(this.delegateResultSet, this.sqlToLog, this.params);
            }

            private void unregistryRunningResultSet() {
                JDBCResourcesMonitor.unregistryRunningCommand();
            }
        }
    }

    public boolean isSqlServer() {
        return this.sqlServer;
    }

    public boolean isOracle() {
        return this.oracle;
    }

    public boolean isMySQL() {
        return this.mySQL;
    }


    /**
     * Takes the part before the first "@", so "ds@1" gives "ds"; without "@" the whole id is
     * returned, and null when wrapped without a name.
     */
    public String getDsName() {
        if (this.uniqueID == null) {
            return null;
        }
        String dsName = null;
        if (this.uniqueID.contains("@")) {
            dsName = this.uniqueID.substring(0, this.uniqueID.indexOf("@"));
        } else {
            dsName = this.uniqueID;
        }
        return dsName;
    }


    /**
     * Called by a ResourceResetPoint when it closes, keeping registeredResetPoints to the points
     * still open.
     */
    public void closed(ResourceResetPoint r) {
        this.registeredResetPoints.remove(r);
    }


    public String getUserName() {
        return this.dbUserName;
    }

    /**
     * Passes SQL through the anonymizer only when it is loaded, the user name is known and the
     * connection is open. The call that first loads the implementation gets false from
     * classIsNotCalledForTheFirstTime, so that command goes out unchanged and later ones are
     * rewritten.
     */
    private String interceptRequest(String commandToBeExecuted) throws Exception, PersistenceException {
		if ((commandToBeExecuted != null) && classIsNotCalledForTheFirstTime() && (this.delegateConn != null) && (dbUserName != null)
				&& anonymizationOfData != null && !this.delegateConn.isClosed()) {
			try {
				commandToBeExecuted = anonymizationOfData.theWholeDataProtectionPartIsHere(this.delegateConn, commandToBeExecuted, sqlServer, oracle, mySQL, dbUserName);
			} catch (PersistenceException e){
            	throw new PersistenceException(e);
			}
		}
		return commandToBeExecuted;
	}

	/**
	 * Loads the anonymizer the first time the parameter is found; while the parameter is absent it
	 * returns true, but the field stays null and the lookup is repeated on each call.
	 */
	private Boolean classIsNotCalledForTheFirstTime() throws Exception {
		if (anonymizationOfData == null) {
			String className = Jape.getSingleton().getParameter("anonymization.of.data.impl");
			if (className != null) {
				anonymizationOfData = (AnonymizationOfData) ClasspathUtils.getClassFromContextClassLoader(className)
						.newInstance();
				return false;
			}
			return true;
		}
		return true;
	}

    /**
     * Told with the connection's uniqueID after its close has been passed to the driver.
     */
    public static interface CloseListener {
        void connectionWasClosed(String uniqueID);
    }

	/**
	 * Threshold in milliseconds: only executions longer than this send telemetry events.
	 */
	private static long timeToTelemetry = 50; //50ms
}
