/*
 * Wraps one JDBC connection taken from a data-source descriptor and hands out prepared statements
 * that carry its row limit, query timeout and, when enabled, SQL macro translation. openSession
 * must run before any statement method, which otherwise throws PersistenceError. closeSession or
 * close releases the connection and allows reopening. The dialect is computed once and kept. The
 * connection user name and translated SQL are cached in the current JapeSession when one exists.
 * doWithCachedStatement reuses statements held by a ReusableConnection and closes the ones it
 * creates otherwise.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.MacroTranslator;

import com.meldaria.util.StringUtils;
import com.meldaria.util.Worker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

public class JdbcWrapper implements AutoCloseable {

    private Connection connection;
    private DataSourceDescriptor dsDescriptor;
    private boolean translateMacros;
    private int dbDialect;
    private int maxRows;
    private int queryTimeout;
    private String userName;
    /**
     * Passed to JapeSession.openJDBCConnection on open; settable through
     * setBindNewConnectionToJapeSession.
     */
    private boolean bindNewConnectionToSession =  true;

    public JdbcWrapper(DataSourceDescriptor dsDescriptor, int maxRows, int queryTimeout) {
        // A global timeout of 0 or more overrides the one passed in, e.g. global 30 with argument
        // 120 gives 30; -1 or less keeps 120.
        if (ConnectionProxy.globalQueryTimeout > -1) {
            this.queryTimeout =  ConnectionProxy.globalQueryTimeout;
        } else {
            this.queryTimeout = queryTimeout;
        }

        this.dsDescriptor = dsDescriptor;
        this.maxRows = maxRows;
        // Integer.MIN_VALUE marks the dialect as not yet read; getDialect fills it on first use.
        this.dbDialect = Integer.MIN_VALUE;
        this.translateMacros = true;
    }

    /**
     * Close failures are ignored, and the field is nulled in every case so a later openSession
     * gets a new connection.
     */
    public void closeSession() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        } finally {
            connection = null;
        }

    }

    static public void closeSession(JdbcWrapper jdbc) {
        if (jdbc != null) {
            jdbc.closeSession();
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public int getDialect() throws Exception {
        // Asks the descriptor only on the first call, using the current connection; later calls
        // return the kept value.
        dbDialect = (dbDialect == Integer.MIN_VALUE) ? dsDescriptor.getDialect(this.connection) : dbDialect;
        return dbDialect;
    }

    public DataSourceDescriptor getDsDescriptor() {
        return dsDescriptor;
    }

    /**
     * Checked failures from the descriptor are rethrown as IllegalStateException so callers need
     * not declare them.
     */
    public String getDatabaseVendor(){
    	try {
			return dsDescriptor.getDatabaseVendor(this.connection);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
    }
    
    public String getCatalog() {
    	return this.dsDescriptor.getCatalog();
    }

    public int getMaxRows() {
        return maxRows;
    }

    public PreparedStatement getPreparedStatement(String sql) throws Exception {
        // Default statements are forward-only but updatable, unlike the read-only search
        // statements.
        return getPreparedStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
    }

    public PreparedStatement getPreparedStatement(String sql, int resultSetType, int resultSetConcurrency) throws Exception {
        assertConnection();
        PreparedStatement pstm = PreparedStatementProxyImpl.wrapStatement(connection, (translateMacros ? doTranslateMacros(sql) : sql), resultSetType,
                resultSetConcurrency);
        // A negative maxRows becomes 0, which JDBC treats as no row limit.
        pstm.setMaxRows(maxRows < 0 ? 0 : maxRows);
        pstm.setQueryTimeout(queryTimeout);
        return pstm;
    }

    private void assertConnection() {
        if (this.connection == null) {
            throw new PersistenceError("JDBC Wrapper: Sessão não inicializada.");
        }
    }

    public PreparedStatement getPreparedStatementForSearch(String sql) throws Exception {
        return getPreparedStatementForSearch(sql, false);
    }

    /**
     * Search statements are always read-only; scrollableResult only chooses scroll-insensitive
     * over forward-only. The connection prepares the statement before it is wrapped.
     */
    public PreparedStatement getPreparedStatementForSearch(String sql, boolean scrollableResult) throws Exception {
        assertConnection();
        sql = (translateMacros ? doTranslateMacros(sql) : sql);
        PreparedStatement pstm = null;
        if (scrollableResult) {
            pstm = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        } else {
            pstm = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        }
        pstm = PreparedStatementProxyImpl.wrapStatement(pstm, sql);
        pstm.setMaxRows(maxRows < 0 ? 0 : maxRows);
        pstm.setQueryTimeout(queryTimeout);
        return pstm;
    }

    public int getQueryTimeout() {
        return this.queryTimeout;
    }

    public void openSession() throws SQLException {
        // Does nothing when a connection is already open, so repeated calls are harmless.
        if (connection == null) {
            try {
                connection = JapeSession.openJDBCConnection(dsDescriptor.getJndiName(), dsDescriptor.getDataSource(), bindNewConnectionToSession);

                if (JapeSession.hasCurrentSession()) {
                    // The user name is cached under "<jndiName>:userName", so database metadata is
                    // read once per session and data source.
                    userName = JapeSession.getPropertyAsString(dsDescriptor.getJndiName() + ":userName");
                    if (userName == null) {
                        userName = connection.getMetaData().getUserName();
                        JapeSession.putProperty(dsDescriptor.getJndiName() + ":userName", userName);
                    }
                } else {
                    userName = connection.getMetaData().getUserName();
                }
            } catch (Exception e) {
                // Any failure, including a checked one, reaches the caller as a SQLException whose
                // cause is the original error.
                SQLException error = new SQLException();
                error.initCause(e);
                throw error;
            }
        }
    }

    public String getDSJndiName() {
        return dsDescriptor.getJndiName();
    }

    public DataSource getDataSource() {
        return dsDescriptor.getDataSource();
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public void setQueryTimeout(int queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    public boolean getTranslateMacros() {
        return this.translateMacros;
    }

    public void setTranslateMacros(boolean translateMacros) {
        this.translateMacros = translateMacros;
    }

    public String getUserName() {
        return userName;
    }

     /**
      * The translation cache lives in the current JapeSession and is keyed by the JNDI name and the
      * untranslated SQL; with no session, every call translates again.
      */
     public String doTranslateMacros(String sql) throws Exception {
        // Cache entries are keyed "<jndiName>:<original sql>", so the same SQL on two data sources
        // is cached separately.
        String translatedCacheKey = "__jdbc.wrapper.translated.cache";
        if (JapeSession.hasCurrentSession()) {
            Map cachedTranslated = (Map) JapeSession.getProperty(translatedCacheKey);

            if (cachedTranslated == null) {
                cachedTranslated = new HashMap();
                JapeSession.putProperty(translatedCacheKey, cachedTranslated);
            }

            String translated = (String) cachedTranslated.get(getDSJndiName() + ":" + sql);

            if (translated != null) {
                return translated;
            }
        }

        StringBuffer buf = new StringBuffer(sql);
        // The quote characters are passed as delimiters, and the returned map is handed to
        // rollbackTokens after translation, so the translator works on buf between these two
        // calls.
        Map stringLiterals = StringUtils.removeTokens(buf, "''\"\"", "S");
        // Needs the connection for the dialect and vendor, and uses the userName set by
        // openSession.
        MacroTranslator.translate(getDialect(), buf, getDatabaseVendor(), userName);
        StringUtils.rollbackTokens(buf, stringLiterals, "S");
        String result = buf.toString();

        if (JapeSession.hasCurrentSession()) {
            // The map was created in the first session block, so it is present here unless the
            // session changed in between.
            Map cachedTranslated = (Map) JapeSession.getProperty(translatedCacheKey);
            cachedTranslated.put(getDSJndiName() + ":" + sql, result);
        }

        return result;
    }

    public void doWithCachedStatement(final String key, final String sql, final Worker w) throws Exception {
        doWithCachedStatement(key, sql, false, w);
    }

    /**
     * For a ReusableConnection, reuse is true even on a cache miss, so a newly built statement is
     * added under key and kept open.
     */
    public void doWithCachedStatement(final String key, final String sql, final boolean scrollableResult, final Worker w) throws Exception {
        assertConnection();
        boolean reuse = false;
        PreparedStatement pstm = null;
        if (connection instanceof ReusableConnection) {
            pstm = (PreparedStatement) ((ReusableConnection) connection).getStatementFromCache(key);
            reuse = true;
        }

        if (pstm == null) {
            pstm = getPreparedStatementForSearch(sql, scrollableResult);
            if (reuse) {
                ((ReusableConnection) connection).addStatementToCache(key, (AutoCloseableStatement) pstm);
            }
        }

        // The worker runs before cleanup; the statement it received must not be kept after this
        // call.
        if (w != null) {
            w.doWork(pstm);
        } else {
            throw new RuntimeException("Worker is null");
        }

        // Cached statements are reset for the next caller instead of closed; uncached ones are
        // closed at once.
        if (reuse) {
            pstm.clearParameters();
            pstm.clearWarnings();
        } else {
            pstm.close();
        }

    }

    public void setBindNewConnectionToJapeSession(boolean bindNewConnectionToSession) {
        this.bindNewConnectionToSession = bindNewConnectionToSession;
    }
    
    /**
     * Uses the catalog when it is non-empty and the connection user name otherwise; the user name
     * is null before openSession.
     */
    public String buildScriptDomain() {
    	return StringUtils.isNotEmpty(getCatalog()) ? getCatalog() : getUserName();
    }
    
    public boolean isOracle(){
    	try {
			return  getDialect() == EntityMetaData.ORACLE_DIALECT;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
    }
    
	public boolean isSQLServer(){
		try {
			return  getDialect() == EntityMetaData.MSSQL_DIALECT;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
    }
    
    /**
     * The check is case-sensitive and looks for lowercase "mysql" anywhere in the vendor string.
     */
    public boolean isMysql(){
		try {
			return  getDatabaseVendor().contains("mysql");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
    }

    /**
     * Lets the wrapper be used in try-with-resources, where leaving the block closes the
     * connection.
     */
    @Override
    public void close() throws Exception {
        closeSession(this);
    }
}
