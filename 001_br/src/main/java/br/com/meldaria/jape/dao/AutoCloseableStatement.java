package br.com.meldaria.jape.dao;

/**
 * A statement that can be handed over to the connection-wide reset point, so it stays open until
 * the connection closes.
 */
public interface AutoCloseableStatement {
    void closeOnTopMost();
}
