package br.com.meldaria.jape.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Prepares the statements JdbcWrapper hands out; the connection's own proxy already watches them,
 * so they are passed on as they are.
 */
public class PreparedStatementProxyImpl {
    private PreparedStatementProxyImpl() {
    }

    public static PreparedStatement wrapStatement(Connection c, String sql, int resultSetType, int resultSetConcurrency) throws Exception {
        return wrapStatement(c.prepareStatement(sql, resultSetType, resultSetConcurrency), sql);
    }

    public static PreparedStatement wrapStatement(PreparedStatement pstm, String sql) {
        return pstm;
    }
}
