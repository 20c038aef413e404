package br.com.meldaria.jape.core;

/**
 * What a wrapped connection tells about its database and data source.
 */
public interface ConnectionInfoProvider {
    boolean isSqlServer();

    boolean isOracle();

    boolean isMySQL();

    String getDsName();

    String getUserName();
}
