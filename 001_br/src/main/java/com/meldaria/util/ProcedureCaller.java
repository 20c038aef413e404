package com.meldaria.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls a stored procedure. DB parameters go to EXECPARAMS rows under this caller's execution id
 * (sequence 0), where the procedure's SQL reads them; the procedure's own parameters are bound in order.
 */
public class ProcedureCaller {
	private final String procedure;
	private final String executionID = UIDGenerator.getNextID();
	private final List<Object[]> parameters = new ArrayList<Object[]>();
	private CallableStatement statement;

	public ProcedureCaller(String procedure) {
		this.procedure = procedure;
	}

	public String getExecutionID() {
		return executionID;
	}

	/** type: "S" text, "F" decimal, "D" date. */
	public void addDBInputParameter(Connection conn, String type, String name, Object value) throws Exception {
		PreparedStatement pstm = conn.prepareStatement(
			"INSERT INTO EXECPARAMS(IDSESSAO, SEQUENCIA, NOME, TIPO, NUMDEC, TEXTO, DTA) VALUES(?, 0, ?, ?, ?, ?, ?)");
		try {
			pstm.setString(1, executionID);
			pstm.setString(2, name);
			pstm.setString(3, type);
			pstm.setBigDecimal(4, "F".equals(type) ? (BigDecimal) value : null);
			pstm.setString(5, "S".equals(type) && value != null ? value.toString() : null);
			pstm.setTimestamp(6, "D".equals(type) ? (Timestamp) value : null);
			pstm.executeUpdate();
		} finally {
			pstm.close();
		}
	}

	public void addInputParameter(String value) {
		parameters.add(new Object[] { null, value });
	}

	public void addOutputParameter(int sqlType, String name) {
		parameters.add(new Object[] { name, Integer.valueOf(sqlType) });
	}

	public void execute(Connection conn) throws Exception {
		StringBuffer call = new StringBuffer("{call ").append(procedure).append("(");
		for (int i = 0; i < parameters.size(); i++) {
			call.append(i == 0 ? "?" : ", ?");
		}
		statement = conn.prepareCall(call.append(")}").toString());
		try {
			for (int i = 0; i < parameters.size(); i++) {
				Object[] p = parameters.get(i);
				if (p[0] == null) {
					statement.setString(i + 1, (String) p[1]);
				} else {
					statement.registerOutParameter(i + 1, ((Integer) p[1]).intValue());
				}
			}
			statement.execute();
		} catch (Exception e) {
			statement.close();
			throw e;
		}
	}

	/** The cursor returned in the named output parameter; closing it also closes the call's statement. */
	public ResultSet resultAsResultSet(String name) throws Exception {
		for (int i = 0; i < parameters.size(); i++) {
			if (name.equals(parameters.get(i)[0])) {
				final CallableStatement cursorStatement = statement;
				final ResultSet cursor = (ResultSet) statement.getObject(i + 1);
				return (ResultSet) Proxy.newProxyInstance(ProcedureCaller.class.getClassLoader(), new Class[] { ResultSet.class },
						new InvocationHandler() {
							public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
								try {
									return method.invoke(cursor, args);
								} catch (InvocationTargetException e) {
									throw e.getCause();
								} finally {
									if ("close".equals(method.getName())) {
										cursorStatement.close();
									}
								}
							}
						});
			}
		}
		throw new IllegalArgumentException("Parâmetro de saída inexistente: " + name);
	}
}
