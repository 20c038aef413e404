package br.com.meldaria.jape;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Scanner;

import javax.naming.InitialContext;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Test setup: the jape_test database on the local MariaDB (jape/jape), the example schema, and
 * its DataSource bound in an in-memory JNDI under the name the example provider names.
 */
public final class JapeTestDatabase {
    public static final String URL = "jdbc:mariadb://127.0.0.1:3306/jape_test?useMysqlMetadata=true";
    private static boolean ready;

    private JapeTestDatabase() {
    }

    public static synchronized void prepare() throws Exception {
        if (!ready) {
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "jape", "jape");
                 Statement s = c.createStatement()) {
                s.execute("CREATE DATABASE IF NOT EXISTS jape_test");
            }
            try (InputStream in = JapeTestDatabase.class.getResourceAsStream("/br/com/meldaria/jape/example/schema.sql")) {
                for (String sql : new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "").split(";")) {
                    if (!sql.trim().isEmpty()) execute(sql);
                }
            }
            System.setProperty("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory");
            System.setProperty("org.osjava.sj.jndi.shared", "true");
            MariaDbDataSource ds = new MariaDbDataSource(URL);
            ds.setUser("jape");
            ds.setPassword("jape");
            new InitialContext().rebind("java:comp/env/jdbc/jape", ds);
            ready = true;
        }
        execute("DELETE FROM PRODUTO");
    }

    public static void execute(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "jape", "jape"); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }
}
