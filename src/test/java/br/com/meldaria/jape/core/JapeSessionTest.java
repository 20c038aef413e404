package br.com.meldaria.jape.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.JapeTestDatabase;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapperImpl;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * A session shares one connection per data source among everything run inside it, keeps its
 * properties, and closes the connection with the session.
 */
class JapeSessionTest {

    private static long connectionId(JdbcWrapper jdbc) throws Exception {
        jdbc.openSession();
        try (ResultSet rs = jdbc.getPreparedStatementForSearch("SELECT CONNECTION_ID()").executeQuery()) {
            rs.next();
            return rs.getLong(1);
        } finally {
            jdbc.closeSession();
        }
    }

    @Test
    void workInsideASessionSharesOneConnectionUntilItCloses() throws Exception {
        JapeTestDatabase.prepare();
        JdbcWrapper jdbc = JapeFactory.getEntityFacade().getJdbcWrapper("Produto");
        JapeSession.SessionHandle hnd = JapeSession.open();
        Connection shared;
        try {
            JapeSession.putProperty("k", "v");
            JapeSession.SessionHandle joined = JapeSession.open(true);
            assertSame(hnd.getSession(), JapeSession.getCurrentSession());
            JapeSession.close(joined);
            assertEquals("v", JapeSession.getPropertyAsString("k"));
            long first = connectionId(jdbc);
            new JapeWrapperImpl("Produto").create().set("CODPROD", 1).set("DESCRPROD", "Caneta").save();
            assertEquals(first, connectionId(jdbc));
            shared = JapeSession.openJDBCConnection(jdbc.getDSJndiName(), jdbc.getDataSource());
            shared.close();
            assertFalse(shared.isClosed());
        } finally {
            JapeSession.close(hnd);
        }
        assertTrue(shared.isClosed());
        assertFalse(JapeSession.hasCurrentSession());
        assertNull(JapeSession.getProperty("k"));
        assertNotEquals(connectionId(jdbc), connectionId(jdbc));
    }
}
