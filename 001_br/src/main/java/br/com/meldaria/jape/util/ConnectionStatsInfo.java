package br.com.meldaria.jape.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the connections closed through jape.
 */
public class ConnectionStatsInfo {
	private static final ConnectionStatsInfo instance = new ConnectionStatsInfo();
	private final AtomicLong closedConnections = new AtomicLong();

	public static ConnectionStatsInfo getInstance() {
		return instance;
	}

	public void connectionWasClosed() {
		closedConnections.incrementAndGet();
	}
}
