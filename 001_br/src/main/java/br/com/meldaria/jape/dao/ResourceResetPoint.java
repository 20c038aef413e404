package br.com.meldaria.jape.dao;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A scope of JDBC resources: the statements and result sets registered here are closed together
 * by close(), after which the listener is told.
 */
public class ResourceResetPoint {
    private static final ThreadLocal<ResourceResetPoint> current = new ThreadLocal<ResourceResetPoint>();

    private final ResourceResetPointListener listener;
    private final Map<Integer, Statement> statements = new LinkedHashMap<Integer, Statement>();
    private final Set<ResultSet> resultSets = new LinkedHashSet<ResultSet>();
    private ResourceResetPoint previous;

    public ResourceResetPoint(ResourceResetPointListener listener) {
        this.listener = listener;
    }

    /**
     * The scope current on this thread, or null when none is, in which case the connection's own
     * reset point is used.
     */
    public static ResourceResetPoint getCurrent() {
        return current.get();
    }

    /**
     * Makes this the thread's current scope until it is closed, when the previous one is current
     * again.
     */
    public ResourceResetPoint makeCurrent() {
        previous = current.get();
        current.set(this);
        return this;
    }

    public synchronized void addStatement(Statement stm, Integer id) {
        statements.put(id, stm);
    }

    public synchronized void removeStatement(Integer id) {
        statements.remove(id);
    }

    public synchronized void addResultSet(ResultSet rs) {
        resultSets.add(rs);
    }

    public synchronized void removeResultSet(ResultSet rs) {
        resultSets.remove(rs);
    }

    /**
     * Closes result sets first, then statements; a failure on one does not stop the others.
     */
    public void close() {
        Collection<Object> resources = new ArrayList<Object>();
        synchronized (this) {
            resources.addAll(resultSets);
            resources.addAll(statements.values());
            resultSets.clear();
            statements.clear();
        }
        for (Object r : resources) {
            if (r instanceof ResultSet) {
                JdbcUtils.closeResultSet((ResultSet) r);
            } else {
                JdbcUtils.closeStatement((Statement) r);
            }
        }
        if (current.get() == this) current.set(previous);
        if (listener != null) listener.closed(this);
    }

    public interface ResourceResetPointListener {
        void closed(ResourceResetPoint r);
    }
}
