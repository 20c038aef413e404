package br.com.meldaria.jape.dao;

/**
 * A wrapped connection that tracks its statements in reset points and caches statements by key.
 */
public interface ReusableConnection {
    ResourceResetPoint markResetPoint();

    @Deprecated
    void reset();

    void addStatementToCache(String key, AutoCloseableStatement stm);

    AutoCloseableStatement getStatementFromCache(String key);

    void closeAllResetPoints();
}
