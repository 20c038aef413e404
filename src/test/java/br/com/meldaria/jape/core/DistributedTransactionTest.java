package br.com.meldaria.jape.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.jape.JapeTestDatabase;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.DataSourceWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import javax.transaction.Synchronization;
import javax.transaction.TransactionManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A distributed transaction over the served transaction manager (Narayana): work on two XA
 * connections, run on the transaction from the thread bound to it, committed or rolled back as one.
 */
class DistributedTransactionTest {
    private static final String DS1 = "java:/XA1";
    private static final String DS2 = "java:/XA2";

    @BeforeEach
    void dataSources() throws Exception {
        JapeTestDatabase.bindXADataSource(DS1);
        JapeTestDatabase.bindXADataSource(DS2);
        JapeTestDatabase.execute("CREATE TABLE IF NOT EXISTS TEST_TX (ID INT PRIMARY KEY, ORIGEM VARCHAR(10))");
        JapeTestDatabase.execute("DELETE FROM TEST_TX");
    }

    private static int count() throws Exception {
        try (Connection c = DriverManager.getConnection(JapeTestDatabase.URL, "jape", "jape");
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM TEST_TX")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static DistributedTransaction.TransactionHandler work(int base) throws Exception {
        DistributedTransaction.TransactionHandler hnd = DistributedTransaction.begin(DS1);
        DistributedTransaction.bindTo(hnd.getId());
        hnd.execOnTransaction(() -> {
            try (PreparedStatement pstm = hnd.getConnectionByDs(DS1).prepareStatement("INSERT INTO TEST_TX VALUES (?, 'DS1')")) {
                pstm.setInt(1, base);
                pstm.executeUpdate();
                // The second data source joins through the thread's binding, as jape's own code reaches it.
                JdbcWrapper jdbc = new JdbcWrapper(new DataSourceDescriptor(new DataSourceWrapper(DS2), DS2, 0), 0, 0);
                jdbc.openSession();
                PreparedStatement other = jdbc.getPreparedStatement("INSERT INTO TEST_TX VALUES (?, 'DS2')");
                other.setInt(1, base + 1);
                other.executeUpdate();
                jdbc.closeSession();
                assertEquals(base - 1, count());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        DistributedTransaction.unbind(hnd.getId());
        assertNull(TXManagerUtil.getNativeTransactionManager().getTransaction());
        return hnd;
    }

    @Test
    void commitsAndRollsBackAcrossTwoConnections() throws Exception {
        work(1).commit();
        assertEquals(2, count());
        work(3).rollBack();
        assertEquals(2, count());
        // An unknown transaction id is refused.
        Exception e = assertThrows(IllegalStateException.class, () -> DistributedTransaction.bindTo("none"));
        assertEquals("Não existe uma transação distribuida com ID 'none'", e.getCause().getMessage());
    }

    @Test
    void synchronizationOfAJoinedTransactionRunsOnceAtItsCommit() throws Exception {
        DistributedTransaction.TransactionHandler hnd = DistributedTransaction.begin(DS1);
        DistributedTransaction.bindTo(hnd.getId());
        TransactionManager tm = TXManagerUtil.lookup();
        tm.begin();
        AtomicInteger completions = new AtomicInteger();
        tm.getTransaction().registerSynchronization(new Synchronization() {
            public void beforeCompletion() {
            }

            public void afterCompletion(int status) {
                completions.incrementAndGet();
            }
        });
        tm.getTransaction().commit();
        tm.suspend();
        DistributedTransaction.unbind(hnd.getId());
        hnd.commit();
        assertEquals(1, completions.get());
    }
}
