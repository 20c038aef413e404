package br.com.meldaria.jape.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.JapeTestDatabase;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * NativeSql and EasySQL: parameterised commands and queries on MariaDB.
 */
class NativeSqlTest {

    @Test
    void runsParameterisedCommandsAndQueries() throws Exception {
        DataSource ds = JapeTestDatabase.emptyItemTable();
        JdbcWrapper jdbc = new JdbcWrapper(new DataSourceDescriptor(ds, "java:/testsql", 0), 0, 0);
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("INSERT INTO TEST_ITEM (ID, NOME, VALOR) VALUES (?, ?, ?), ").appendSql("(?, ?, ?)");
        sql.addParameter(1).addParameter("Um").addParameter(new BigDecimal("1.50"));
        sql.addParameter(2).addParameter(null).addParameter(null);
        assertEquals(2, sql.executeUpdate());
        sql.reset();
        sql.appendSql("SELECT ID, nullValue(NOME, '?') FROM TEST_ITEM WHERE VALOR > ? OR VALOR IS NULL ORDER BY ID").addParameter(BigDecimal.ONE);
        ResultSet rs = sql.executeQuery();
        assertTrue(rs.next());
        assertEquals("Um", rs.getString(2));
        assertTrue(rs.next());
        assertEquals("?", rs.getString(2));
        sql.setMaxRows(1);
        rs = sql.executeQuery();
        assertTrue(rs.next());
        assertFalse(rs.next());
        NativeSql.releaseResources(sql);
        assertTrue(rs.isClosed());

        EasySQL easy = new EasySQL(jdbc);
        easy.appendSql("SELECT COUNT(*) FROM TEST_ITEM WHERE NOME = ?").addParameter("Um");
        rs = easy.executeQuery();
        rs.next();
        assertEquals(1, rs.getInt(1));
        // A command that is not a SELECT is refused by executeQuery and changes nothing.
        easy.reset();
        easy.appendSql("UPDATE TEST_ITEM SET NOME = ?").addParameter("X");
        assertThrows(IllegalStateException.class, easy::executeQuery);
        easy.close();
        assertNull(jdbc.getConnection());
        easy.appendSql("SELECT NOME FROM TEST_ITEM WHERE ID = ?").addParameter(1);
        rs = easy.executeQuery();
        rs.next();
        assertEquals("Um", rs.getString(1));
        easy.close();
    }
}
