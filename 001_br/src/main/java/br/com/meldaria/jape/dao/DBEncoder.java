/*
 * Finds the database collation once for the whole process, through a SQL Server-specific query,
 * and maps it to a Java charset name. Strings are then re-read between ISO-8859-1 and that
 * charset. Only the connection passed to the first getInstance call is queried; later calls get
 * the same instance whatever connection they pass. If the collation is not in the table, charSet
 * stays null and encode and decode return their input unchanged.
 */
package br.com.meldaria.jape.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class DBEncoder {
	private String charSet;
	/**
	 * Keys are upper-case collation names, because the constructor upper-cases what the database
	 * returns before the lookup.
	 */
	private static final Map collations = new HashMap();
	private static volatile DBEncoder encoder;

	static {
		collations.put("SQL_LATIN1_GENERAL_CP850_CI_AI", "cp850");
	}

	/**
	 * Any failure, including a null collation, surfaces as IllegalStateException; closing the
	 * statement also closes its ResultSet.
	 */
	private DBEncoder(Connection conn) throws IllegalStateException {
		Statement st = null;
		try {
			st = conn.createStatement();
			ResultSet rs = st.executeQuery("SELECT CAST(DATABASEPROPERTYEX(DB_NAME(), 'COLLATION') AS VARCHAR)");
			if (rs.next()) {
				String dbCollation = rs.getString(1);
				charSet = (String) collations.get(dbCollation.toUpperCase());
			}
		} catch (Exception e) {
			throw new IllegalStateException("Erro ao instanciar encoder para a collation do banco de dados", e);
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Double-checked locking on the volatile field, so the query runs once; the local copy saves a
	 * second volatile read on the fast path.
	 */
	public static DBEncoder getInstance(Connection conn) {
		DBEncoder localCopy = encoder;
		if (localCopy == null) {
			synchronized (DBEncoder.class) {
				localCopy = encoder;
				if (localCopy == null) {
					encoder = localCopy = new DBEncoder(conn);
				}
			}
		}
		return localCopy;
	}

	/**
	 * Takes the string's ISO-8859-1 bytes, one per char, and decodes them as charSet; decode does
	 * the reverse.
	 */
	public String encode(String input) throws Exception {
		if (input == null || charSet == null) {
			return input;
		}
		
		return new String(input.getBytes("ISO-8859-1"), charSet);
	}

	public String decode(String input) throws Exception {
		if (input == null || charSet == null) {
			return input;
		}
		
		return new String(input.getBytes(charSet), "ISO-8859-1");
	}
	
	public boolean isEncodable() {
		return charSet != null;
	}
}
