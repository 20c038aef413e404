package br.com.meldaria.jape.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.jape.JapeTestDatabase;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * In-memory datasets loaded from MariaDB, their queries, and their invalidation by DML statistics.
 */
class InMemoryDataSetTest {
    private static final Timestamp JAN = Timestamp.valueOf("2024-01-31 10:00:00");
    private final InMemoryDataSet.DatasetPreparer preparer = (sql, mds) -> {
        sql.appendSql("SELECT CODPROD, DESCRPROD, VLRVENDA, DTALTER FROM TEST_DS WHERE CODPROD > ?").addParameter(0);
        mds.addIndex("byDescr", new String[]{"DESCRPROD"});
        mds.addIndex("byDescrDate", new String[]{"DESCRPROD", "DTALTER"});
        mds.addObservingTable("TEST_DS");
    };
    private JdbcWrapper jdbc;

    @BeforeEach
    void rows() throws Exception {
        JapeTestDatabase.bind();
        JapeTestDatabase.execute("CREATE TABLE IF NOT EXISTS TEST_DS (CODPROD INT PRIMARY KEY, DESCRPROD VARCHAR(20), VLRVENDA DECIMAL(10,2), DTALTER DATETIME)");
        JapeTestDatabase.execute("DELETE FROM TEST_DS");
        JapeTestDatabase.execute("INSERT INTO TEST_DS VALUES (1, 'A', 10.00, '2024-01-31 10:00:00'), (2, 'B', 20.50, NULL), (3, 'A', 5.00, NULL)");
        DataSource ds = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/jape");
        jdbc = new JdbcWrapper(new DataSourceDescriptor(ds, "java:/testds", 0), 0, 0);
        InMemoryDataSet.invalidateAll(false);
    }

    @AfterEach
    void close() {
        jdbc.closeSession();
    }

    private static List<Integer> ids(ResultSet rs) throws Exception {
        List<Integer> ids = new ArrayList<>();
        while (rs.next()) ids.add(rs.getInt("CODPROD"));
        return ids;
    }

    @Test
    void queriesFilterIndexSortAndBuildValueObjects() throws Exception {
        InMemoryDataSet mds = InMemoryDataSet.getDataSet("test.ds", jdbc, preparer);
        assertEquals(Arrays.asList(1, 2), ids(mds.query().filter(row -> row.asDouble("VLRVENDA") >= 10).sortedBy(new String[]{"CODPROD"}).exec()));
        assertEquals(Arrays.asList(3, 1, 2), ids(mds.query().sortedBy(new String[]{"DESCRPROD", "VLRVENDA"}).exec()));
        assertEquals(Arrays.asList(1, 3), ids(mds.query().byIndex("byDescr", new Object[]{"A"}).sortedBy(new String[]{"CODPROD"}).exec()));
        assertEquals(Arrays.asList(1), ids(mds.query().byIndex("byDescrDate", new Object[]{"A", JAN}).exec()));
        assertEquals(Arrays.asList(3), ids(mds.query().byIndex("byDescrDate", new Object[]{"A", null}).exec()));
        ResultSet rs = mds.query().byIndex("byDescr", new Object[]{"B"}).exec();
        rs.next();
        assertEquals(new BigDecimal("20.50"), rs.getBigDecimal("VLRVENDA"));
        assertEquals(4, rs.getMetaData().getColumnCount());
        Collection<DynamicVO> vos = mds.query().byIndex("byDescr", new Object[]{"A"}).sortedBy(new String[]{"VLRVENDA"})
                .execAsVO(EntityDAOLocator.getSingleton().findEntityDAO("example", "Produto"));
        DynamicVO first = vos.iterator().next();
        assertEquals(2, vos.size());
        assertEquals(new BigDecimal("5.00"), first.getProperty("VLRVENDA"));
        assertTrue(first.getModifiedProperties().isEmpty());
        // Rules the queries check.
        assertThrows(IllegalStateException.class, () -> mds.query().byIndex("byNothing", new Object[]{"A"}).exec());
        assertThrows(IllegalStateException.class, () -> mds.query().byIndex("byDescrDate", new Object[]{"A"}).exec());
        assertThrows(IllegalStateException.class, () -> mds.query().filter(row -> row.asInt("NOPE") > 0).exec());
    }

    @Test
    void reloadsWhenInvalidatedAndKeepsTheLastGoodLoad() throws Exception {
        InMemoryDataSet mds = InMemoryDataSet.getDataSet("test.ds", jdbc, preparer);
        assertSame(mds, InMemoryDataSet.getDataSet("test.ds", jdbc, preparer));
        InMemoryDataSet.invalidateById("test.ds", false);
        InMemoryDataSet reloaded = InMemoryDataSet.getDataSet("test.ds", jdbc, preparer);
        assertNotSame(mds, reloaded);
        InMemoryDataSet.tableWasModified("TEST_DS", false);
        assertNotSame(reloaded, mds = InMemoryDataSet.getDataSet("test.ds", jdbc, preparer));
        // COUNT(*) is BIGINT, a type a dataset does not hold: the load fails, the last one stays.
        InMemoryDataSet.invalidateById("test.ds", false);
        Exception e = assertThrows(Exception.class, () -> InMemoryDataSet.getDataSet("test.ds", jdbc, (sql, m) -> sql.appendSql("SELECT COUNT(*) FROM TEST_DS")));
        assertTrue(e.getMessage().contains("Tipo de dado não suportado"), e.getMessage());
        InMemoryDataSet.invalidateAll(false);
        assertNotSame(mds, InMemoryDataSet.getDataSet("test.ds", jdbc, preparer));
    }

    @Test
    void dmlStatisticsCountPerTableAndInvalidateWatchingDataSets() throws Exception {
        InMemoryDataSet mds = InMemoryDataSet.getDataSet("test.ds", jdbc, preparer);
        int before = stats().length();
        JdbcWrapper dml = JapeFactory.getEntityFacade().getJdbcWrapper();
        dml.openSession();
        try {
            for (String sql : new String[]{"INSERT INTO TEST_DS (CODPROD, DESCRPROD) VALUES (4, 'C')",
                    "UPDATE TEST_DS SET VLRVENDA = 1 WHERE CODPROD > 2", "DELETE FROM TEST_DS WHERE CODPROD = 1"}) {
                try (PreparedStatement pstm = dml.getPreparedStatement(sql)) {
                    pstm.executeUpdate();
                }
            }
        } finally {
            dml.closeSession();
        }
        InMemoryDataSet reloaded = mds;
        for (int i = 0; i < 100 && reloaded == mds; i++) {
            Thread.sleep(100);
            reloaded = InMemoryDataSet.getDataSet("test.ds", jdbc, preparer);
        }
        assertEquals(Arrays.asList(2, 3, 4), ids(reloaded.query().sortedBy(new String[]{"CODPROD"}).exec()));
        // One line per table, time window and type (0 insert, 1 update, 2 delete): qty, time, rows.
        String stats = "";
        for (int i = 0; i < 50 && !stats.matches("(?s).*TEST_DS,\\d+,2,1,\\d+,1\n.*"); i++) {
            Thread.sleep(100);
            stats = stats().substring(before);
        }
        assertTrue(stats.matches("(?s).*TEST_DS,\\d+,0,1,\\d+,1\n.*"), stats);
        assertTrue(stats.matches("(?s).*TEST_DS,\\d+,1,1,\\d+,2\n.*"), stats);
        assertTrue(stats.matches("(?s).*TEST_DS,\\d+,2,1,\\d+,1\n.*"), stats);
    }

    private static String stats() throws Exception {
        StringBuilder stats = new StringBuilder();
        File[] files = new File(System.getProperty("jboss.server.log.dir"), "dml_stats").listFiles();
        for (File f : files == null ? new File[0] : files) stats.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        return stats.toString();
    }
}
