/*
 * Wraps a DataSource and its JNDI name, and detects from connection metadata the SQL dialect,
 * vendor, major version, user name, catalog and, for SQL Server, whether the collation is case-
 * and accent-insensitive. Every getter goes through getState, which keeps one LazyReference per
 * JNDI name in a static map; that reference's create method fills a State by calling initMetadata.
 * initMetadata uses the caller's connection when one is given and otherwise opens and closes its
 * own. Vendors other than Oracle and SQL Server take the default dialect given at construction, or
 * fail when there is none.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.util.concurrent.LazyReference;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.sql.DataSource;

/**
 * Encapsula informação de DataSource (JNDI). É capaz também de descobrir o
 * dialeto SQL a ser utilizado para conexões feitas com este DataSource
 * 
 */
public class DataSourceDescriptor implements Serializable {
    /**
     * Keyed by JNDI name rather than by descriptor, so descriptors sharing a name share the first
     * State registered, even with different DataSources.
     */
    private static final ConcurrentMap<String, LazyReference<State>> cache =
            new ConcurrentHashMap<String, LazyReference<State>>();

    private DataSource dataSource;
    private String jndiName;
    /**
     * -1 means no fallback, so an unrecognised vendor throws.
     */
    private int defaultDialect;
    
    public DataSourceDescriptor(DataSource dataSource, String jndiName) {
    	this(dataSource, jndiName, -1);
    }
    
    public DataSourceDescriptor(DataSource dataSource, String jndiName, int defDialect) {
        this.dataSource = dataSource;
        this.jndiName = jndiName;
        this.defaultDialect = defDialect;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public int getDatabaseVersion() throws Exception {
        return getDatabaseVersion(null);
    }

    public int getDatabaseVersion(Connection c) throws Exception {
        return getState(c).databaseVersion;
    }

    public int getDialect() throws Exception {
        return getDialect(null);
    }

    public int getDialect(Connection c) throws Exception {
    	return getState(c).dialect;
    }

    public String getDatabaseVendor() throws Exception {
        return getDatabaseVendor(null);
    }
    
    public String getDatabaseVendor(Connection c) throws Exception {
    	return getState(c).databaseVendor;
    }
    
    public boolean getCaseInsensitiveAccentInsensitive(Connection c) throws Exception {
    	return getState(c).isCaseInsensitiveAccentInsensitive;
    }
    
    /**
     * closeConn stays true only when the connection was opened here; a caller's connection is left
     * open, and close errors are ignored.
     */
    private void initMetadata(Connection c, State state) throws Exception {
        boolean closeConn = true;

        try {
            if (c == null) {
                c = JapeSession.openJDBCConnection(jndiName, dataSource);
            } else {
                closeConn = false;
            }

            DatabaseMetaData md = c.getMetaData();
            String dbVendor = md.getDatabaseProductName().toUpperCase();

            // Matches a substring of the upper-cased product name; for example, "Microsoft SQL
            // Server" contains "SQL SERVER", so it takes the MSSQL dialect and also records the
            // catalog.
            if (dbVendor.indexOf("ORACLE") > -1) {
                state.dialect = EntityMetaData.ORACLE_DIALECT;
            } else if (dbVendor.indexOf("SQL SERVER") > -1) {
                state.dialect = EntityMetaData.MSSQL_DIALECT;
                state.catalog = c.getCatalog();
            } else {
            	if (defaultDialect > -1) {
            		state.dialect = defaultDialect;
            	} else {
        			throw new IllegalArgumentException("Banco de dados não suportado pelo JAPE: "
        					+ md.getDatabaseProductName());
            	}
            }
            
            
            // The query yields a row only when the collation name contains CI_AI, so next() alone
            // gives the flag; for other dialects the flag stays false.
            if (state.dialect.intValue() == EntityMetaData.MSSQL_DIALECT) {
            	ResultSet rsDBEncod = null;
            	try {
            		PreparedStatement pstm = c.prepareStatement("SELECT 1 WHERE CAST(DATABASEPROPERTYEX(DB_NAME(), 'COLLATION') AS VARCHAR) LIKE '%CI_AI%'");
            		rsDBEncod = pstm.executeQuery();
            		state.isCaseInsensitiveAccentInsensitive = rsDBEncod.next();
            	} finally {
            		if (rsDBEncod != null) {
            			rsDBEncod.close();
            		}
            	}
            	
            }
            
            
            state.databaseUserName = md.getUserName();
            // Stored lower-cased, although the dialect test above used upper case; getDbName
            // returns this lower-case form.
            state.databaseVendor = md.getDatabaseProductName().toLowerCase();
            state.databaseVersion = md.getDatabaseMajorVersion();
        } finally {
            if (closeConn && c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public String getJndiName() {
        return jndiName;
    }

    /**
     * Passes null, so if nothing is cached yet for this JNDI name a connection is opened just to
     * read the metadata.
     */
    public String getDbName() {
        return getState(null).databaseVendor;
    }

    public String getCatalog() {
        return getState(null).catalog;
    }

    public String getDatabaseUserName() throws Exception {
        return getDatabaseUserName(null);
    }

    /**
     * True for null, or when the name, or the text after its first slash, equals MGEDS in any
     * case. For example, "java:/mgeds" gives "mgeds", which is true, while "java:comp/env/MGEDS"
     * gives "env/MGEDS", which is false.
     */
    public static boolean isDefaultDs(String dsName) {
        if (dsName == null) {
            return true;
        } else {
            int idx = dsName.indexOf("/");

            if (idx == -1) {
                return "MGEDS".equals(dsName.toUpperCase());
            } else {
                return "MGEDS".equals(dsName.substring(idx + 1, dsName.length())
                        .toUpperCase());
            }
        }
    }

	public String getDatabaseUserName(Connection c) throws Exception {
		return getState(c).databaseUserName;
	}

	/**
	 * A new LazyReference is built on every call, but putIfAbsent keeps only the first one per
	 * JNDI name; the State is created with the connection captured by the reference that was
	 * stored.
	 */
	private State getState(final Connection c) {
		LazyReference<State> lr = new LazyReference<State>(State.class) {
			@Override
			public State create() throws Exception {
				State state = new State();
				initMetadata(c, state);
				return state;
			}
		};
		LazyReference<State> old = cache.putIfAbsent(jndiName, lr);
		return old == null ? lr.get() : old.get();
	}

    /**
     * dialect is an Integer and stays null until initMetadata assigns it.
     */
    private static class State {
        Integer dialect;

        int databaseVersion;

        String databaseVendor;

        String databaseUserName;

        String catalog;
        
        boolean isCaseInsensitiveAccentInsensitive;
    }
    
}
