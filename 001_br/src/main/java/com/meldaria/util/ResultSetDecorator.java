/*
 * Wraps another ResultSet and keeps per-row column values in memory. Supported update methods
 * store a value in a map keyed by column label. Supported getters return that stored value if one
 * exists, and otherwise read the wrapped result set. Index-based calls first turn the index into a
 * label through the wrapped result set's metadata, so both access styles share one map entry per
 * label. Each cursor-moving call empties the map before moving the cursor; all other calls either
 * pass straight through to the wrapped result set or throw UnsupportedOperationException.
 */
package com.meldaria.util;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Supported typed getters and updaters go through the private get and update helpers near the end
 * of the class. Unsupported ones throw UnsupportedOperationException rather than SQLException, so
 * callers that catch only SQLException will not catch them.
 */
public class ResultSetDecorator implements ResultSet {
	
	/**
	 * Maps column label to the value last set for it on the current row. It is emptied whenever
	 * the cursor moves.
	 */
	private final Map<String, Object> updatedValuesByColumn;
	/**
	 * Every cursor move, metadata lookup and pass-through call goes to this object. Values held in
	 * updatedValuesByColumn are never pushed into it by any method shown here.
	 */
	private final ResultSet rset;
	
	/**
	 * Rejects a null delegate at once with IllegalArgumentException, so no later method needs a
	 * null check on rset.
	 */
	public ResultSetDecorator(ResultSet rset) {
		if(rset == null) {
			throw new IllegalArgumentException("N\u00e3o pode ser inicializado com ResultSet nulo!");
		}
		this.rset = rset;
		// Starts empty, so every getter reads from rset until an update method stores something
		// for the current row.
		updatedValuesByColumn = new HashMap<>();
	}
	
	/**
	 * The map is cleared before the delegate moves. If rset.absolute throws or returns false,
	 * stored values are already gone. The same order holds for every other cursor-moving method
	 * below.
	 */
	@Override
	public boolean absolute(int row) throws SQLException {
		updatedValuesByColumn.clear();
		return rset.absolute(row);
	}

	@Override
	public void afterLast() throws SQLException {
		updatedValuesByColumn.clear();
		rset.afterLast();
	}

	@Override
	public void beforeFirst() throws SQLException {
		updatedValuesByColumn.clear();
		rset.beforeFirst();
	}

	/**
	 * Only the delegate's pending updates are cancelled. Values held in updatedValuesByColumn
	 * stay, and getters keep returning them until the cursor moves.
	 */
	@Override
	public void cancelRowUpdates() throws SQLException {
		rset.cancelRowUpdates();
	}

	@Override
	public void clearWarnings() throws SQLException {
		rset.clearWarnings();
	}

	@Override
	public void close() throws SQLException {
		rset.close();
	}

	@Override
	public void deleteRow() throws SQLException {
		rset.deleteRow();
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		return rset.findColumn(columnLabel);
	}

	@Override
	public boolean first() throws SQLException {
		updatedValuesByColumn.clear();
		return rset.first();
	}

	/**
	 * Array access is not supported. This getter and its label overload always throw, whatever the
	 * column holds.
	 */
	@Override
	public Array getArray(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	/**
	 * Resolves the index to a label and reads through get. A stored value of another type makes
	 * the cast throw ClassCastException; a stored null is returned as null.
	 */
	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return (BigDecimal) get(columnIndex, BigDecimal.class);
	}

	/**
	 * This deprecated overload reads rset directly and never consults the stored values. The index
	 * version with a scale throws instead.
	 */
	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return  rset.getBigDecimal(columnLabel, scale);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return (BigDecimal) get(columnLabel, BigDecimal.class);
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	/**
	 * Goes through get, so a Blob stored with updateObject is returned from memory. updateBlob
	 * itself is unsupported.
	 */
	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		return (Blob) get(columnIndex, Blob.class);
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		return (Blob) get(columnLabel, Blob.class);
	}

	/**
	 * Boolean access is not supported; both overloads always throw.
	 */
	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		return (Clob) get(columnIndex, Clob.class);
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		return (Clob) get(columnLabel, Clob.class);
	}

	@Override
	public int getConcurrency() throws SQLException {
		return rset.getConcurrency();
	}

	@Override
	public String getCursorName() throws SQLException {
		return rset.getCursorName();
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	/**
	 * The Object returned by get is cast to double, which unboxes it as a Double. If updateInt
	 * stored an Integer for the column, this cast throws ClassCastException. A stored null throws
	 * NullPointerException.
	 */
	@Override
	public double getDouble(int columnIndex) throws SQLException {
		return (double) get(columnIndex, Double.class);
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		return (double) get(columnLabel, Double.class);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return rset.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException {
		return rset.getFetchSize();
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public int getHoldability() throws SQLException {
		return rset.getHoldability();
	}

	/**
	 * With no stored value, get calls rset.getInt and autoboxes the result. For example, after
	 * updateInt(2, 7), getInt(2) returns 7 from the map without touching rset. After
	 * updateObject(2, null), it throws NullPointerException on unboxing.
	 */
	@Override
	public int getInt(int columnIndex) throws SQLException {
		return (int) get(columnIndex, Integer.class);
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		return (int) get(columnLabel, Integer.class);
	}

	/**
	 * get routes Long.class through its last typed branch. A value stored by updateInt is an
	 * Integer, so updateInt followed by getLong throws ClassCastException. No updateLong is
	 * supported to store a Long.
	 */
	@Override
	public long getLong(int columnIndex) throws SQLException {
		return (long) get(columnIndex, Long.class);
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		return (long) get(columnLabel, Long.class);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return rset.getMetaData();
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado.");
	}

	/**
	 * Returns a stored value as-is, whatever its type. With no stored value, it calls
	 * rset.getObject through the Object.class branch of get.
	 */
	@Override
	public Object getObject(int columnIndex) throws SQLException {
		return get(columnIndex, Object.class);
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado.");
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		return get(columnLabel, Object.class);
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public int getRow() throws SQLException {
		return rset.getRow();
	}

	/**
	 * Reads rset directly and skips the stored values, unlike the typed getters above.
	 */
	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		return rset.getRowId(columnIndex);
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		return rset.getRowId(columnLabel);
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public Statement getStatement() throws SQLException {
		return rset.getStatement();
	}

	/**
	 * Stored values are cast to String, not converted. After updateInt(1, 5), getString(1) throws
	 * ClassCastException instead of returning "5".
	 */
	@Override
	public String getString(int columnIndex) throws SQLException {
		return (String) get(columnIndex, String.class);
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		return (String) get(columnLabel, String.class);
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado.");
	}

	/**
	 * Goes through get. A Timestamp stored by updateTimestamp is returned as the same object.
	 */
	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return (Timestamp) get(columnIndex, Timestamp.class);
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado.");
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return (Timestamp) get(columnLabel, Timestamp.class);
	}

	@Override
	public int getType() throws SQLException {
		return rset.getType();
	}

	/**
	 * Passes straight to rset, bypassing the map, as does the label overload below.
	 */
	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return rset.getUnicodeStream(columnIndex);
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return rset.getUnicodeStream(columnLabel);
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return rset.getWarnings();
	}

	/**
	 * Delegates only. Values held in the map are not written to the insert row by this method.
	 */
	@Override
	public void insertRow() throws SQLException {
		rset.insertRow();
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		return rset.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		return rset.isBeforeFirst();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return rset.isClosed();
	}

	@Override
	public boolean isFirst() throws SQLException {
		return rset.isFirst();
	}

	@Override
	public boolean isLast() throws SQLException {
		return rset.isLast();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return rset.isWrapperFor(iface);
	}

	@Override
	public boolean last() throws SQLException {
		updatedValuesByColumn.clear();
		return rset.last();
	}

	/**
	 * Does not clear the map, so stored values survive a return from the insert row to the current
	 * row.
	 */
	@Override
	public void moveToCurrentRow() throws SQLException {
		rset.moveToCurrentRow();
	}

	/**
	 * Does not clear the map either. Getters on the insert row can return values stored for the
	 * row the cursor was on before.
	 */
	@Override
	public void moveToInsertRow() throws SQLException {
		rset.moveToInsertRow();
	}

	/**
	 * Clearing happens before rset.next, so values stored for the old row are discarded even when
	 * next returns false or throws.
	 */
	@Override
	public boolean next() throws SQLException {
		updatedValuesByColumn.clear();
		return rset.next();
	}

	@Override
	public boolean previous() throws SQLException {
		updatedValuesByColumn.clear();
		return rset.previous();
	}

	/**
	 * Re-reads the delegate's row, but stored values stay in the map and keep masking the
	 * refreshed data.
	 */
	@Override
	public void refreshRow() throws SQLException {
		rset.refreshRow();
	}

	/**
	 * Clears the map even for relative(0), which leaves the cursor where it was, so stored values
	 * for the same row are still lost.
	 */
	@Override
	public boolean relative(int rows) throws SQLException {
		updatedValuesByColumn.clear();
		return rset.relative(rows);
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		return rset.rowDeleted();
	}

	@Override
	public boolean rowInserted() throws SQLException {
		return rset.rowInserted();
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		return rset.rowUpdated();
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		rset.setFetchDirection(direction);
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		rset.setFetchSize(rows);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return rset.unwrap(iface);
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	/**
	 * Stores the value under the column's label and does not write it to rset. A later
	 * getBigDecimal or getObject on that column returns it.
	 */
	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		update(columnIndex, x);
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		update(columnLabel, x);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	/**
	 * The double is autoboxed to Double before storing. That is the type getDouble's cast expects,
	 * so getDouble returns it unchanged.
	 */
	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		update(columnIndex, x);
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {
		update(columnLabel, x);
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	/**
	 * Stores an autoboxed Integer. Only getInt and getObject can read it back without a
	 * ClassCastException.
	 */
	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		update(columnIndex, x);
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {
		update(columnLabel, x);
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateNClob(int columnIndex, NClob clob) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateNClob(String columnLabel, NClob clob) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateNString(int columnIndex, String string) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateNString(String columnLabel, String string) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	/**
	 * Null updates are not supported. The same effect comes from updateObject with a null value,
	 * which stores null in the map.
	 */
	@Override
	public void updateNull(int columnIndex) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	/**
	 * Stores any object, null included, with no type check. Which getters can read it back depends
	 * on the cast each getter applies.
	 */
	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		update(columnIndex, x);
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		update(columnLabel, x);
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	/**
	 * Calls rset.updateRow without copying stored values into rset first, and leaves the map as it
	 * is.
	 */
	@Override
	public void updateRow() throws SQLException {
		rset.updateRow();
	}

	/**
	 * Unlike the other supported updaters, this one writes directly to rset and stores nothing in
	 * the map.
	 */
	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		rset.updateRowId(columnIndex, x);
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		rset.updateRowId(columnLabel, x);
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	/**
	 * Index and label forms share one map entry, because the index is first turned into its label.
	 */
	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		update(columnIndex, x);
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException {
		update(columnLabel, x);
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	/**
	 * Stored as the same Timestamp object, which getTimestamp and getObject then return.
	 */
	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		update(columnIndex, x);
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		update(columnLabel, x);
	}

	/**
	 * Reflects only the delegate's last read. A getter answered from the map does not change it,
	 * so wasNull can describe an earlier column.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		return rset.wasNull();
	}
	
	/**
	 * Column indexes are resolved to labels through rset's metadata on every call, so index reads
	 * share map entries with label reads. Two columns with the same label share one entry.
	 */
	private Object get(int columnIndex, Class<?> type) throws SQLException {
		String label = rset.getMetaData().getColumnLabel(columnIndex);
		return get(label, type);
	}
	
	/**
	 * Uses the same index-to-label resolution as the getter, so a value stored by index is found
	 * by a read by label, and the reverse.
	 */
	private void update(int columnIndex, Object x) throws SQLException {
		String label = rset.getMetaData().getColumnLabel(columnIndex);
		update(label, x);
	}
	
	/**
	 * Dispatches on the requested type. The stored value wins first. Otherwise one typed delegate
	 * getter is called, and its primitive result is autoboxed into the returned Object.
	 */
	private Object get(String columnLabel, Class<?> type) throws SQLException {
		
		// containsKey is used instead of checking get for null, so a stored null is returned as
		// null rather than falling through to rset. Keys are compared case-sensitively, so a value
		// stored under "NAME" is not found for "name".
		if(updatedValuesByColumn.containsKey(columnLabel)) {
			return updatedValuesByColumn.get(columnLabel);
		}
		// getObject reads the column as the driver types it.
		if(type == Object.class) {
			return rset.getObject(columnLabel);
		}
		// isAssignableFrom is true when type is Integer itself or a supertype. Object is handled
		// above, and the public callers pass exact classes, so each request reaches one branch.
		// Integer.class is checked first.
		if(type.isAssignableFrom(Integer.class)) {
			return rset.getInt(columnLabel);
		}
		if(type.isAssignableFrom(Double.class)) {
			return rset.getDouble(columnLabel);
		}
		if(type.isAssignableFrom(BigDecimal.class)) {
			return rset.getBigDecimal(columnLabel);
		}
		if(type.isAssignableFrom(String.class)) {
			return rset.getString(columnLabel);
		}
		if(type.isAssignableFrom(Timestamp.class)) {
			return rset.getTimestamp(columnLabel);
		}
		if(type.isAssignableFrom(Clob.class)) {
			return rset.getClob(columnLabel);
		}
		if(type.isAssignableFrom(Blob.class)) {
			return rset.getBlob(columnLabel);
		}
		// Long is tested after the other types. Long.class is not assignable from any earlier
		// class, so getLong reaches this branch; for example, no earlier test matches Long.class.
		if(type.isAssignableFrom(Long.class)) {
			return rset.getLong(columnLabel);
		}
		// Any type not matched above falls back to the driver's own typing through getObject. The
		// public getters shown here never reach this fallback.
		return rset.getObject(columnLabel);
	}
	
	/**
	 * Only records the value in the map, overwriting any earlier value for the label. It never
	 * touches rset, so it throws no SQLException.
	 */
	private void update(String columnLabel, Object x) {
		updatedValuesByColumn.put(columnLabel, x);
	}

	/**
	 * Typed getObject is not supported in either form, so callers must use the specific getters or
	 * plain getObject.
	 */
	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		throw new UnsupportedOperationException("M\u00e9todo n\u00e3o implementado!");
	}
}
