package br.com.meldaria.jape.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.JapeTestDatabase;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.StatsDBPayload;

import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import com.meldaria.util.message.MessageReceiver;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Connection instrumentation (ConnectionProxy.wrapConnection) and the JDBC spy on MariaDB.
 */
class ConnectionProxyTest {
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final MessageReceiver receiver = messages::add;
    private Connection c;

    @BeforeEach
    void connect() throws Exception {
        c = ConnectionProxy.wrapConnection(JapeTestDatabase.emptyItemTable().getConnection());
    }

    @Test
    void resourcesCloseWithTheirResetPoint() throws Exception {
        ReusableConnection rc = (ReusableConnection) c;
        Statement outer = c.createStatement();
        ResourceResetPoint rp = rc.markResetPoint();
        Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("SELECT 1 UNION SELECT 2");
        PreparedStatement cached = c.prepareStatement("SELECT ID FROM TEST_ITEM WHERE ID = ?");
        rc.addStatementToCache("cached", (AutoCloseableStatement) cached);
        rp.close();
        assertTrue(st.isClosed());
        assertTrue(rs.isClosed());
        // A cached statement moved to the connection's own reset point, as did any made outside.
        assertFalse(cached.isClosed());
        assertSame(cached, rc.getStatementFromCache("cached"));
        assertFalse(outer.isClosed());
        c.close();
        assertTrue(cached.isClosed());
        assertTrue(outer.isClosed());
    }

    @Test
    void executeQueryTakesOnlySelectsAndTheGlobalTimeout() throws Exception {
        Statement st = c.createStatement();
        assertEquals(ConnectionProxy.globalQueryTimeout, st.getQueryTimeout());
        assertEquals(300, new JdbcWrapper(null, 0, 5).getQueryTimeout());
        assertTrue(st.executeQuery("/* TEST */ select 1 -- one\n").next());
        assertTrue(st.executeQuery("WITH X AS (SELECT 1 AS N) SELECT N FROM X").next());
        st.executeUpdate("INSERT INTO TEST_ITEM (ID, NOME) VALUES (1, 'A')");
        for (String sql : new String[]{"UPDATE TEST_ITEM SET NOME = 'B'", "WITH X AS (SELECT 1) DELETE FROM TEST_ITEM"}) {
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> st.executeQuery(sql));
            assertEquals("O comando SELECT está em formato inválido.", e.getMessage());
        }
        ResultSet rs = st.executeQuery("SELECT NOME FROM TEST_ITEM");
        assertTrue(rs.next());
        assertEquals("A", rs.getString(1));
        JapeSession.SessionHandle hnd = JapeSession.open();
        try {
            JapeSession.putProperty("jape.session.no.query.timeout", Boolean.TRUE);
            assertEquals(0, c.createStatement().getQueryTimeout());
        } finally {
            JapeSession.close(hnd);
            c.close();
        }
    }

    @Test
    void sendsTelemetryAndStatistics() throws Exception {
        MessageBroadcaster mb = MessageBroadcaster.getSingleton();
        for (String id : new String[]{"jdbc.statistics.prepare", "jdbc.statistics.query", "jdbc.statistics.dml"}) {
            mb.addReceiver("jape", id, receiver);
        }
        mb.addReceiver("telemetry.database", "command.start", receiver);
        mb.addReceiver("telemetry.database", "command.end", receiver);
        PreparedStatement pstm = c.prepareStatement("INSERT INTO TEST_ITEM (ID, NOME) VALUES (?, 'TEST slow')");
        pstm.setInt(1, 5);
        pstm.executeUpdate();
        // Only commands slower than 50 ms reach telemetry.
        c.createStatement().executeQuery("SELECT SLEEP(0.1), 'TEST sleep'").next();
        c.close();
        assertTrue(ids().contains("jdbc.statistics.prepare"));
        assertTrue(ids().contains("jdbc.statistics.dml"));
        assertTrue(ids().contains("jdbc.statistics.query"));
        StatsDBPayload start = (StatsDBPayload) messages.stream()
                .filter(m -> m.getData() instanceof StatsDBPayload && ((StatsDBPayload) m.getData()).getCommand().contains("TEST sleep"))
                .findFirst().get().getData();
        assertFalse(start.isDML());
        assertTrue(messages.stream().anyMatch(m -> m.getData() instanceof StatsDBPayload.EndEvent
                && start.getUid().equals(((StatsDBPayload.EndEvent) m.getData()).getuId())
                && ((StatsDBPayload.EndEvent) m.getData()).getExecutionTotalTime() >= 50));
    }

    private List<String> ids() {
        List<String> ids = new CopyOnWriteArrayList<>();
        messages.forEach(m -> ids.add(m.getId()));
        return ids;
    }

    @Test
    void spyLogsTheSessionSqlAndStacks() throws Exception {
        String sid = "spy" + System.nanoTime();
        JDBCSpy.registryMonitor(new JDBCSpy.MonitorInfo(sid));
        try {
            PreparedStatement pstm = c.prepareStatement("INSERT INTO TEST_ITEM (ID, NOME) VALUES (?, ?)");
            pstm.setInt(1, 7);
            pstm.setString(2, "Spy");
            pstm.executeUpdate();
            ResultSet rs = c.createStatement().executeQuery("SELECT NOME FROM TEST_ITEM WHERE ID = 7");
            rs.next();
            assertThrows(Exception.class, () -> c.createStatement().executeUpdate("INSERT INTO TEST_MISSING VALUES (1)"));
        } finally {
            JDBCSpy.unregistryMonitor();
            c.close();
        }
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        String sql = new String(Files.readAllBytes(new File(tmp, sid + "_sql.log").toPath()), "UTF-8");
        String stack = new String(Files.readAllBytes(new File(tmp, sid + "_stack.log").toPath()), "UTF-8");
        assertTrue(sql.contains("##ID_1## tempo: "), sql);
        assertTrue(sql.contains("INSERT INTO TEST_ITEM (ID, NOME) VALUES (?, ?)\r\nParams:\r\n  1 = 7\r\n  2 = Spy"), sql);
        assertTrue(sql.contains("##ID_2##") && sql.contains("SELECT NOME FROM TEST_ITEM WHERE ID = 7"), sql);
        assertTrue(sql.contains("ERRO: ") && sql.contains("INSERT INTO TEST_MISSING"), sql);
        assertTrue(stack.contains("##ID_3##\r\nERRO: ") && stack.contains("ConnectionProxyTest.spyLogsTheSessionSqlAndStacks"), stack);
        JDBCSpy.removeLogFiles(sid);
        assertFalse(new File(tmp, sid + "_sql.log").exists());
    }

    @Test
    void plainStatementBatchRunsWhileTheSpyLogs() throws Exception {
        String sid = "batch" + System.nanoTime();
        JDBCSpy.registryMonitor(new JDBCSpy.MonitorInfo(sid));
        try {
            Statement st = c.createStatement();
            st.addBatch("INSERT INTO TEST_ITEM (ID, NOME) VALUES (8, 'B1')");
            st.addBatch("INSERT INTO TEST_ITEM (ID, NOME) VALUES (9, 'B2')");
            assertEquals(2, st.executeBatch().length);
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM TEST_ITEM WHERE ID IN (8, 9)");
            rs.next();
            assertEquals(2, rs.getInt(1));
        } finally {
            JDBCSpy.unregistryMonitor();
            c.close();
            JDBCSpy.removeLogFiles(sid);
        }
    }

    @Test
    void encoderRoundTripsThroughItsCodePage() throws Exception {
        c.close();
        // A SQL Server connection whose database collation is CP850, as the encoder reads it.
        ClassLoader cl = getClass().getClassLoader();
        Object rs = Proxy.newProxyInstance(cl, new Class[]{ResultSet.class},
                (p, m, a) -> m.getName().equals("next") ? (Object) true : "SQL_Latin1_General_CP850_CI_AI");
        Object st = Proxy.newProxyInstance(cl, new Class[]{Statement.class}, (p, m, a) -> rs);
        Connection mssql = (Connection) Proxy.newProxyInstance(cl, new Class[]{Connection.class}, (p, m, a) -> st);
        Constructor<DBEncoder> ctor = DBEncoder.class.getDeclaredConstructor(Connection.class);
        ctor.setAccessible(true);
        DBEncoder encoder = ctor.newInstance(mssql);
        assertTrue(encoder.isEncodable());
        assertEquals("P\u00d2o", encoder.encode("P\u00e3o"));
        assertEquals("P\u00e3o", encoder.decode(encoder.encode("P\u00e3o")));
    }
}
