package br.com.meldaria.jape.util;

/**
 * A data source that knows the name it is looked up by.
 */
public interface DataSourceInfo {
	String getName();
}
