/*
 * Builds a BeanShell interpreter that is ready to run scripts against a DAO's JDBC connection.
 * build takes the connection wrapper from the DAO and then calls init, which defines the date
 * helper commands, copies each session property into a variable prefixed "ctx_", and binds an
 * EasySQL over the wrapper as "sql". rewindContext copies the session properties in again later.
 * clean resets EasySQL and closes the wrapper's session, and ignores any exception.
 */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.util.JapeSessionContext;

import bsh.Interpreter;

import java.util.Iterator;
import java.util.Map;

/**
 * Contexto para avaliação de comandos BeanShell, contendo variáveis default e
 * específicas em situações de aplicativos
 */
public class BshContext {
    private EasySQL easySQL;

    private Interpreter bsh = new Interpreter();

    private JdbcWrapper conn;

    private boolean ready;

    private BshContext(EntityDAO dao) {
        conn = dao.buildJdbcWrapper();
    }

    /**
     * The constructor is private, so this is the only way to get an instance; init runs right
     * after it because it needs the conn that the constructor set.
     */
    public static BshContext build(EntityDAO dao) throws Exception {
        BshContext bshCtx = new BshContext(dao);

        bshCtx.init();

        return bshCtx;
    }

    /**
     * Either step may fail without stopping the other from being tried only in the reset case: an
     * exception from reset skips closeSession, and every exception is dropped.
     */
    public void clean() {
        try {
            if (easySQL != null) {
                easySQL.reset();
            }

            if (conn != null) {
                conn.closeSession();
            }
            // CHECKSTYLE:OFF
        } catch (Exception e) {
        }
        // CHECKSTYLE:ON
    }

    public Interpreter getInterpreter() {
        return bsh;
    }

    /**
     * Overwrites each ctx_ variable with the current session value; variables for properties that
     * have since been removed from the session stay set.
     */
    public void rewindContext() throws Exception {
        Iterator ite = JapeSessionContext.getProperties().entrySet().iterator();

        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();

            bsh.set("ctx_" + entry.getKey(), entry.getValue());
        }
    }

    private void init() throws Exception {
        injectDateTimeCommands();

        Iterator ite = JapeSessionContext.getProperties().entrySet().iterator();

        while (ite.hasNext()) {
            Map.Entry entry = (Map.Entry) ite.next();

            bsh.set("ctx_" + entry.getKey(), entry.getValue());
        }

        // The "sql" script variable wraps the same conn that clean later closes.
        easySQL = new EasySQL(conn);
        bsh.set("sql", easySQL);
    }

    /**
     * The imports must run first so that Timestamp, Calendar and TimeUtils resolve inside the four
     * loose script methods defined after them.
     */
    private void injectDateTimeCommands() throws Exception {
        bsh.eval("import com.meldaria.util.*");
        bsh.eval("import java.sql.*");
        bsh.eval("getDate(){ return new Timestamp(TimeUtils.getToday());}");
        bsh.eval("getDateTime(){ return new Timestamp(System.currentTimeMillis());}");
        bsh.eval("toDate(String s){ return new Timestamp(TimeUtils.toDate(s));}");
        bsh.eval("addDay(Timestamp t, int q){ return new Timestamp(TimeUtils.add(t.getTime(),q,Calendar.DAY_OF_MONTH));}");
    }
}
