package br.com.meldaria.jape.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Copy of a result set's rows in memory, so the statement behind it can be closed; read back
 * through a forward-only result set.
 */
public class ResultSetWrapper {
	private final List<String> columns = new ArrayList<String>();
	private final List<Object[]> rows = new ArrayList<Object[]>();

	private ResultSetWrapper() {
	}

	public static ResultSetWrapper build(ResultSet rs) throws SQLException {
		ResultSetWrapper w = new ResultSetWrapper();
		ResultSetMetaData md = rs.getMetaData();
		int count = md.getColumnCount();
		for (int i = 1; i <= count; i++) w.columns.add(md.getColumnLabel(i).toUpperCase());
		while (rs.next()) {
			Object[] row = new Object[count];
			for (int i = 0; i < count; i++) row[i] = rs.getObject(i + 1);
			w.rows.add(row);
		}
		return w;
	}

	/**
	 * Supports next, close, isClosed, wasNull, findColumn and the getters by index or label for
	 * Object, String, int, long, short and BigDecimal.
	 */
	public ResultSet getFowardOnlyResultSet() {
		return (ResultSet) Proxy.newProxyInstance(ResultSetWrapper.class.getClassLoader(), new Class[]{ResultSet.class}, new InvocationHandler() {
			int cursor = -1;
			boolean closed, lastNull;

			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String name = method.getName();
				if (name.equals("next")) return Boolean.valueOf(++cursor < rows.size());
				if (name.equals("close")) {
					closed = true;
					return null;
				}
				if (name.equals("isClosed")) return Boolean.valueOf(closed);
				if (name.equals("wasNull")) return Boolean.valueOf(lastNull);
				if (name.equals("findColumn")) return Integer.valueOf(indexOf(args[0]) + 1);
				if (name.startsWith("get") && args != null && args.length == 1) {
					Object v = rows.get(cursor)[args[0] instanceof Integer ? ((Integer) args[0]) - 1 : indexOf(args[0])];
					lastNull = v == null;
					Class<?> t = method.getReturnType();
					if (t == String.class) return v == null ? null : v.toString();
					if (t == BigDecimal.class) return v == null ? null : new BigDecimal(v.toString());
					if (t == int.class) return Integer.valueOf(v == null ? 0 : ((Number) v).intValue());
					if (t == long.class) return Long.valueOf(v == null ? 0 : ((Number) v).longValue());
					if (t == short.class) return Short.valueOf(v == null ? 0 : ((Number) v).shortValue());
					return v;
				}
				throw new SQLException("Operação não suportada: " + name);
			}
		});
	}

	private int indexOf(Object label) throws SQLException {
		int i = columns.indexOf(label.toString().toUpperCase());
		if (i < 0) throw new SQLException("Coluna inexistente: " + label);
		return i;
	}
}
