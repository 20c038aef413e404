package br.com.meldaria.jape.core;

import br.com.meldaria.jape.PersistenceException;

import java.sql.Connection;

/**
 * Rewrites each SQL command before it is prepared (parameter anonymization.of.data.impl).
 */
public interface AnonymizationOfData {
    String theWholeDataProtectionPartIsHere(Connection c, String sql, boolean mssql, boolean oracle, boolean mysql, String dbUser) throws PersistenceException;
}
