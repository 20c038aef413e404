/*
 * Stages named, typed parameters for one execution in the EXECPARAMS table under an execution id,
 * and deletes them afterwards. Callers add parameters first. execute then inserts one row per
 * parameter, runs the given callback while the rows exist, and in its finally deletes the rows for
 * that id. Each row fills the column that matches its type code, and text made only of digits is
 * also copied into the numeric columns.
 */
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;

import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

public class ExecParamsCaller {

	/**
	 * Written into IDSESSAO on every row and used by the final delete; the no-argument constructor
	 * supplies a generated id.
	 */
	private String execucutionId;
	private Collection dbParams;
	/**
	 * Zero, the default, or a negative value executes each row at once; a positive value sends
	 * rows in JDBC batches of this size.
	 */
	private int batchUpdateSize;

	private class DBParam {
		String type;
		int row;
		String name;
		Object value;

		public DBParam(String type, int row, String name, Object value) {
			super();
			this.type = type;
			this.row = row;
			this.name = name;
			this.value = value;
		}
	}

	public static final String DB_PARAM_TEXT = "S"; //$NON-NLS-1$
	public static final String DB_PARAM_NUMINT = "I"; //$NON-NLS-1$
	public static final String DB_PARAM_NUMDEC = "F"; //$NON-NLS-1$
	public static final String DB_PARAM_DATE = "D"; //$NON-NLS-1$

	public ExecParamsCaller() {
		this(UIDGenerator.getNextID());
	}

	public ExecParamsCaller(String execucutionId) {
		this.execucutionId = execucutionId;
		this.dbParams = new ArrayList();
	}

	public void addDBInputParameter(String type, String name, Object value) throws Exception {
		// Sets the row to 0, so parameters added this way share SEQUENCIA 0.
		addDBInputParameter(type, 0, name, value);
	}

	public void addDBInputParameter(String type, int row, String name, Object value) throws Exception {
		dbParams.add(new DBParam(type, row, name, value));
	}

	public boolean hasDBParams() {
		return dbParams.size() > 0;
	}

	public String getExecutionID() {
		return execucutionId;
	}

	public void setBatchUpdateSize(int batchUpdateSize) {
		this.batchUpdateSize = batchUpdateSize;
	}

	public void execute(JdbcWrapper jdbc, Runnable afterExecute) throws Exception {
		PreparedStatement pstm;
		boolean isOracle;
		boolean cleanExecParams = false;

		try {

			isOracle = jdbc.getDialect() == EntityMetaData.ORACLE_DIALECT;
			cleanExecParams = insertDBParameters(jdbc, isOracle);

			if (afterExecute != null)
				afterExecute.run();
		} finally {
			// The flag is set only after every row was inserted. The delete therefore still runs
			// when the callback throws, but not when there were no parameters or the insert itself
			// failed.
			if (cleanExecParams) {
				pstm = jdbc.getPreparedStatement("DELETE FROM EXECPARAMS WHERE IDSESSAO = ?");
				;
				pstm.setString(1, execucutionId);
				pstm.executeUpdate();
				pstm.close();
			}
		}
	}

	private boolean insertDBParameters(JdbcWrapper jdbc, boolean isOracle) throws Exception {

		if (dbParams != null && !dbParams.isEmpty()) {
			PreparedStatement pstm;
			DBParam dbParam;
			long longValue;
			BigDecimal numericValue;
			pstm = jdbc.getPreparedStatement("INSERT INTO EXECPARAMS(IDSESSAO, SEQUENCIA, NOME, TIPO, NUMINT, NUMDEC, TEXTO, DTA) VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
			try {
				int batchCount = 0;
				Pattern regexNbr = Pattern.compile("[^0-9]", (Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL)); //$NON-NLS-1$

				for (Iterator iterator = dbParams.iterator(); iterator.hasNext();) {

					dbParam = (DBParam) iterator.next();
					pstm.setString(1, execucutionId);
					pstm.setBigDecimal(2, new BigDecimal(dbParam.row));
					pstm.setString(3, dbParam.name);
					pstm.setString(4, dbParam.type);

					// All four value columns are reset to null for each row because the statement
					// is reused and it would otherwise keep the previous row's bindings.
					pstm.setNull(5, java.sql.Types.NUMERIC);
					pstm.setNull(6, java.sql.Types.NUMERIC);
					pstm.setNull(7, java.sql.Types.VARCHAR);
					pstm.setNull(8, java.sql.Types.TIMESTAMP);

					if ("I".equals(dbParam.type)) { //$NON-NLS-1$
						pstm.setLong(5, ((Number) dbParam.value).longValue());
					} else if ("F".equals(dbParam.type)) { //$NON-NLS-1$
						Object value = dbParam.value;
						// Numbers that are not BigDecimal pass through double; for example, a
						// Float 0.1f is stored as 0.10000000149011612.
						pstm.setBigDecimal(6, value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.valueOf(((Number) value).doubleValue()));
					} else if ("S".equals(dbParam.type)) { //$NON-NLS-1$
						pstm.setString(7, (String) dbParam.value);
						// procura por valores que NÃO SEJAM NUMERICOS
						if (null != dbParam.value && !regexNbr.matcher(dbParam.value.toString()).find()) {
							try {
								longValue = Long.parseLong((String) dbParam.value);
								if (isOracle) {
									// The limit depends on the dialect: Integer.MAX_VALUE on
									// Oracle and Short.MAX_VALUE (32767) otherwise. So "123" is
									// also stored as 123 in NUMINT and NUMDEC, while "40000" gets
									// numbers only on Oracle.
									if (longValue <= Integer.MAX_VALUE) {
										numericValue = StringUtils.convertToBigDecimal((String) dbParam.value);
										pstm.setBigDecimal(5, numericValue);
										pstm.setBigDecimal(6, numericValue);
									}
								} else {
									if (longValue <= Short.MAX_VALUE) {
										numericValue = StringUtils.convertToBigDecimal((String) dbParam.value);
										pstm.setBigDecimal(5, numericValue);
										pstm.setBigDecimal(6, numericValue);
									}
								}
							} catch (NumberFormatException nfe) {
							}
						}
					} else if ("D".equals(dbParam.type)) { //$NON-NLS-1$
						if (dbParam.value instanceof Timestamp) {
							pstm.setTimestamp(8, (Timestamp) dbParam.value);
						} else {
							// Any value that is not a Timestamp is cast to java.sql.Date.
							pstm.setDate(8, (Date) dbParam.value);
						}
					}
					// With a size of 2 and five parameters, batches run after rows 2 and 4, and
					// the leftover row is sent after the loop.
					if (batchUpdateSize > 0) {
						batchCount++;
						pstm.addBatch();
						if (batchCount >= batchUpdateSize) {
							pstm.executeBatch();
							pstm.clearBatch();
							batchCount = 0;
						}
					} else {
						pstm.executeUpdate();
					}
				}
				if (batchUpdateSize > 0) {
					if (batchCount > 0) {
						pstm.executeBatch();
						pstm.clearBatch();
					}
				}

				return true;
			} finally {
				// The statement is closed even when a row fails partway through the loop.
				pstm.close();
			}
		}

		return false;
	}

}
