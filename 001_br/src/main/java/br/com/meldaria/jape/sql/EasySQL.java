package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;

/**
 * The NativeSql handed to BeanShell scripts as "sql"; close() also ends the wrapper's session.
 */
public class EasySQL extends NativeSql {
	public EasySQL(JdbcWrapper jdbc) {
		super(jdbc);
	}

	public void close() {
		reset();
		getJdbcWrapper().closeSession();
	}
}
