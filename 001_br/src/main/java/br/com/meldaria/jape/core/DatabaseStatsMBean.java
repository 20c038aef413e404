package br.com.meldaria.jape.core;

/**
 * Management interface of the key generation statistics.
 */
public interface DatabaseStatsMBean {

   String listKeyGenStats(String table);

   void resetKeyGenStats();
}
