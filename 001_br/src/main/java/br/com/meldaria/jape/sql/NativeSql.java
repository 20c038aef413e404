package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.JdbcWrapper;

import com.meldaria.util.JdbcUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL text built by appending, with ? parameters bound in the order they are added, run on the
 * JdbcWrapper's connection (macros translated per dialect).
 */
public class NativeSql {
	private final JdbcWrapper jdbc;
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> parameters = new ArrayList<Object>();
	private int maxRows;
	private PreparedStatement statement;

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public NativeSql appendSql(String text) {
		sql.append(text);
		return this;
	}

	public NativeSql addParameter(Object value) {
		parameters.add(value);
		return this;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	/**
	 * The result set stays open until releaseResources or the next execution.
	 */
	public ResultSet executeQuery() throws Exception {
		return prepare(true).executeQuery();
	}

	public int executeUpdate() throws Exception {
		return prepare(false).executeUpdate();
	}

	private PreparedStatement prepare(boolean search) throws Exception {
		closeStatement();
		jdbc.openSession();
		statement = search ? jdbc.getPreparedStatementForSearch(sql.toString()) : jdbc.getPreparedStatement(sql.toString());
		if (search) statement.setMaxRows(maxRows);
		for (int i = 0; i < parameters.size(); i++) {
			if (parameters.get(i) == null) {
				statement.setNull(i + 1, Types.VARCHAR);
			} else {
				statement.setObject(i + 1, parameters.get(i));
			}
		}
		return statement;
	}

	/**
	 * Clears the text and parameters and closes the statement, for a new command.
	 */
	public void reset() {
		closeStatement();
		sql.setLength(0);
		parameters.clear();
	}

	protected JdbcWrapper getJdbcWrapper() {
		return jdbc;
	}

	private void closeStatement() {
		JdbcUtils.closeStatement(statement);
		statement = null;
	}

	public static void releaseResources(NativeSql sql) {
		if (sql != null) sql.closeStatement();
	}
}
