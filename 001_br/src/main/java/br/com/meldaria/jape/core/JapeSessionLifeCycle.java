package br.com.meldaria.jape.core;

/**
 * Told when a JapeSession opens and closes (parameter session.lifecycle.listener).
 */
public interface JapeSessionLifeCycle {
    void sessionOpened(JapeSession session);

    void sessionClosed(JapeSession session);
}
