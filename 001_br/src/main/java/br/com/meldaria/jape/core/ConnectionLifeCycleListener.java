package br.com.meldaria.jape.core;

import java.sql.Connection;

/**
 * Told when a connection is opened and before it is closed (parameter connection.lifecycle.listener).
 */
public interface ConnectionLifeCycleListener {
    void afterOpen(Connection c, ConnectionInfoProvider info) throws Exception;

    void beforeClose(Connection c, ConnectionInfoProvider info) throws Exception;
}
