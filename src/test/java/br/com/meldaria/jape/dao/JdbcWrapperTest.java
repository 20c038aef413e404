package br.com.meldaria.jape.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.JapeTestDatabase;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.wrapper.JapeFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Native SQL through JdbcWrapper on MariaDB: a DataSource handed to a descriptor, and the
 * provider's and an entity's DataSource through EntityFacade.
 */
class JdbcWrapperTest {
    private DataSource ds;

    @BeforeEach
    void table() throws Exception {
        ds = JapeTestDatabase.emptyItemTable();
    }

    @Test
    void runsNativeSqlAndReusesACachedStatement() throws Exception {
        JdbcWrapper jdbc = new JdbcWrapper(new DataSourceDescriptor(ds, "java:/testnative", 0), 0, 0);
        jdbc.openSession();
        PreparedStatement insert = jdbc.getPreparedStatement("INSERT INTO TEST_ITEM (ID, NOME) VALUES (?, ?)");
        for (int i = 1; i <= 3; i++) {
            insert.setInt(1, i);
            insert.setString(2, "Item " + i);
            insert.executeUpdate();
        }
        insert.close();
        List<Object> seen = new ArrayList<>();
        for (int id : new int[]{2, 3}) {
            jdbc.doWithCachedStatement("test.byId", "SELECT nullValue(NOME, '-') FROM TEST_ITEM WHERE ID = ?", stm -> {
                PreparedStatement pstm = (PreparedStatement) stm;
                pstm.setInt(1, id);
                try (ResultSet rs = pstm.executeQuery()) {
                    rs.next();
                    seen.add(rs.getString(1));
                }
                seen.add(pstm);
            });
        }
        assertEquals("Item 2", seen.get(0));
        assertEquals("Item 3", seen.get(2));
        assertSame(seen.get(1), seen.get(3));
        jdbc.closeSession();
        // A closed session is refused before any SQL is prepared.
        assertThrows(PersistenceError.class, () -> jdbc.getPreparedStatement("SELECT 1"));
    }

    @Test
    void facadeWrappersReachTheProviderAndEntityDataSource() throws Exception {
        for (JdbcWrapper jdbc : new JdbcWrapper[]{JapeFactory.getEntityFacade().getJdbcWrapper(),
                JapeFactory.getEntityFacade().getJdbcWrapper("Produto")}) {
            jdbc.openSession();
            try (PreparedStatement pstm = jdbc.getPreparedStatementForSearch("SELECT COUNT(*) FROM PRODUTO");
                 ResultSet rs = pstm.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("mysql", jdbc.getDatabaseVendor());
            } finally {
                jdbc.closeSession();
            }
        }
    }

    @Test
    void macroTranslationsAreCachedPerDataSourceInASession() throws Exception {
        // Same server, one driver reporting MySQL and one reporting MariaDB (Oracle forms).
        MariaDbDataSource maria = new MariaDbDataSource(JapeTestDatabase.URL.replace("?useMysqlMetadata=true", ""));
        maria.setUser("jape");
        maria.setPassword("jape");
        JapeSession.SessionHandle hnd = JapeSession.open();
        JdbcWrapper oracleForms = new JdbcWrapper(new DataSourceDescriptor(maria, "java:/testmaria", 0), 0, 0);
        JdbcWrapper mysqlForms = new JdbcWrapper(new DataSourceDescriptor(ds, "java:/testmysql", 0), 0, 0);
        try {
            oracleForms.openSession();
            mysqlForms.openSession();
            String sql = "SELECT nullValue(NOME, 'nullValue(x)') FROM TEST_ITEM";
            assertEquals("SELECT NVL(NOME, 'nullValue(x)') FROM TEST_ITEM", oracleForms.doTranslateMacros(sql));
            assertEquals("SELECT IFNULL(NOME, 'nullValue(x)') FROM TEST_ITEM", mysqlForms.doTranslateMacros(sql));
            mysqlForms.setTranslateMacros(false);
            assertThrows(Exception.class, () -> mysqlForms.getPreparedStatement("SELECT nullValue(NOME, 1) FROM TEST_ITEM").executeQuery());
        } finally {
            oracleForms.closeSession();
            mysqlForms.closeSession();
            JapeSession.close(hnd);
        }
        assertNull(JapeSession.getCurrentSession());
    }
}
