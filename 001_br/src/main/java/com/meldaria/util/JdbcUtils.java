/*
 * Opens JDBC connections from properties or explicit arguments, closes JDBC resources quietly, and
 * reads result-set columns as values typed by what the driver returns: numbers become BigDecimal,
 * dates become Timestamp, CLOBs become char arrays. The vendor string picks Funcoes.conectarOracle
 * or conectarSqlServer and must match exactly, including case.
 */
package com.meldaria.util;

import br.com.meldaria.jasperfuncs.Funcoes;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

public class JdbcUtils {

	private JdbcUtils() {
		// Evitando instancia.
	}

	/**
	 * Reads the br.com.meldaria.database.* keys, and reads the database name key only for
	 * sqlserver. A missing or unrecognised vendor throws, while other missing keys are passed on
	 * as null.
	 */
	public static Connection buildConnectionFromProperties(Properties dbProperties) throws Exception{
		String vendor = dbProperties.getProperty("br.com.meldaria.database.vendor");

		String host = dbProperties.getProperty("br.com.meldaria.database.host");

		String port = dbProperties.getProperty("br.com.meldaria.database.port");

		String servico = dbProperties.getProperty("br.com.meldaria.database.servico");

		String user = dbProperties.getProperty("br.com.meldaria.database.user");

		String password = dbProperties.getProperty("br.com.meldaria.database.password");

		Connection conn = null;
		
		if("oracle".equals(vendor))
			conn = Funcoes.conectarOracle(host, port, servico, user, password);
		else if("sqlserver".equals(vendor)) {
			String databasename = dbProperties.getProperty("br.com.meldaria.database.name");
			
			// An empty service selects the five-argument SQL Server call, which takes the database
			// name in its place; otherwise both are passed.
			if (StringUtils.isEmpty(servico))
				conn = Funcoes.conectarSqlServer(host, port, databasename, user, password);
			else
				conn = Funcoes.conectarSqlServer(host, port, servico, databasename, user, password);
		} else throw new Exception("N\u00e3o foi poss\u00edvel identificar o tipo do banco de dados, verifique a propriedade 'br.com.meldaria.database.vendor'");
		
		return conn;
	}
	
	/**
	 * Applies the same vendor and service rules as buildConnectionFromProperties; databasename is
	 * used only for sqlserver.
	 */
	public static Connection buildConnection(String vendor, String host, String port, String servico, String user, String password, String databasename) throws Exception{
		Connection conn = null;
		
		if("oracle".equals(vendor))
			conn = Funcoes.conectarOracle(host, port, servico, user, password);
		else if("sqlserver".equals(vendor)) {
			if (StringUtils.isEmpty(servico))
				conn = Funcoes.conectarSqlServer(host, port, databasename, user, password);
			else
				conn = Funcoes.conectarSqlServer(host, port, servico, databasename, user, password);
		} else throw new Exception("N\u00e3o foi poss\u00edvel identificar o tipo do banco de dados");
		return conn;
	}


	/**
	 * Null is accepted and any close failure is swallowed, so these can sit in a finally block
	 * without hiding an earlier exception.
	 */
	public static void closeResultSet(ResultSet rset) {
		try{
			if(rset!=null) rset.close();
		} catch(Exception e){}
	}

	public static void closeStatement(Statement st) {
		try{
			if(st!=null) st.close();
		} catch(Exception e){}
	}

	public static void closeConnection(Connection conn) {
		try{
			if(conn!=null) conn.close();
		} catch(Exception e){}
	}

	/**
	 * Copies only the current row, so the caller must position the cursor first. Columns that
	 * share a name map to one key, with the later put replacing the earlier.
	 */
	public static void fillMapFromResultSet(Map<String,Object> map, ResultSet rset) throws SQLException{
		ResultSetMetaData metadata = rset.getMetaData();

		String columnName;
		Object value;
		for(int i=1;i<=metadata.getColumnCount();i++){
			columnName = metadata.getColumnName(i);	
			value = getTypedFieldFromResultSet(columnName, rset);
			map.put(columnName,value);
		}
	}

	/**
	 * The first getObject call only discovers the runtime class; a SQL NULL returns null without a
	 * second read.
	 */
	public static Object getTypedFieldFromResultSet(String fieldName, ResultSet rset) throws SQLException{
		Object value = rset.getObject(fieldName);

		if(value==null) return null;

		return getTypedFieldFromResultSet(fieldName,value.getClass(),rset);
	}

	public static Object getTypedFieldFromResultSet(String fieldName, Class<?> valueClass, ResultSet rset) throws SQLException{
		// Any Number, such as Integer or Double, comes back as a BigDecimal, and java.util.Date
		// and its subclasses come back as a Timestamp. Classes not matched fall through to
		// getObject.
		if(Number.class.isAssignableFrom(valueClass)){
			return rset.getBigDecimal(fieldName);
		} else if(Date.class.isAssignableFrom(valueClass) || java.sql.Date.class.isAssignableFrom(valueClass)){
			return rset.getTimestamp(fieldName);
		} else if (valueClass == String.class) {
			return rset.getString(fieldName);	
		} else if(Clob.class.isAssignableFrom(valueClass)){
			char[] result = null;
			Clob clob = rset.getClob(fieldName);
			if(clob!=null){
				Reader reader = clob.getCharacterStream();
				// The whole CLOB is read into one array sized by its length cast to int. The loop
				// stops when the array is full or when read returns 0 or -1. Example: a length of
				// 1000 read as 512 then 488 fills the array exactly.
				char[] charArray = new char[(int) clob.length()];
				int charsReaden = 0; 
				try {
					for (int n; charsReaden < charArray.length && (n = reader.read(charArray, charsReaden, charArray.length - charsReaden)) > 0;)
						charsReaden += n;
				} catch (IOException e) {
					IllegalStateException err = new IllegalStateException(e.getMessage());
					err.initCause(e.getCause());
					throw err;
				}
				// A read that stopped part-way, with more than zero but fewer characters than the
				// length, is treated as an error.
				if(charsReaden>0 && charsReaden!=(int) clob.length()){
					throw new IllegalStateException("Erro ao ler coluna CLOB (larg: "+clob.length()+", lidos:"+charsReaden+").");
				}
				result = charArray;
			}
			return result;
		} else {
			return rset.getObject(fieldName);
		}
	}

	/**
	 * Streams the column in 512-character chunks until read returns -1. A null stream yields an
	 * empty string, and the reader is closed in finally with close errors ignored.
	 */
	public static String getClobFieldAsString(ResultSet rset, String fieldName) throws Exception {
		StringBuilder stb = new StringBuilder();
		Reader reader = null;
		try {
			reader = rset.getCharacterStream(fieldName);
			int BUFFER = 512;
			char[] cbuf = new char[BUFFER]; 
			int readen = 0;
			while ((reader!=null) && (readen = reader.read(cbuf, 0, BUFFER)) > -1) {
				stb.append(cbuf,0,readen);
			}
		} finally {
			if(reader!=null){
				try {
					reader.close();
				} catch (Exception e) {}
			}
		}
		return stb.toString();
	}
}
