package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;
import javax.sql.rowset.serial.SerialClob;

import org.junit.jupiter.api.Test;

class JdbcHelpersTest {

	private static CachedRowSet rows(int count) throws Exception {
		CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		md.setColumnCount(3);
		String[] names = { "ID", "NOME", "VLR" };
		int[] types = { Types.INTEGER, Types.VARCHAR, Types.DECIMAL };
		for (int c = 1; c <= 3; c++) {
			md.setColumnName(c, names[c - 1]);
			md.setColumnLabel(c, names[c - 1]);
			md.setColumnType(c, types[c - 1]);
		}
		rs.setMetaData(md);
		for (int i = count; i >= 1; i--) {
			rs.moveToInsertRow();
			rs.updateInt(1, i);
			rs.updateString(2, "n" + i);
			rs.updateBigDecimal(3, new BigDecimal(i + ".5"));
			rs.insertRow();
			rs.moveToCurrentRow();
		}
		rs.beforeFirst();
		return rs;
	}

	@Test
	void rowsBecomeTypedMapsAndBlocks() throws Exception {
		CachedRowSet rs = rows(3);
		rs.next();
		Map<String, Object> map = new HashMap<String, Object>();
		JdbcUtils.fillMapFromResultSet(map, rs);
		assertEquals(new BigDecimal(1), map.get("ID"));
		assertEquals("n1", map.get("NOME"));
		assertEquals(new BigDecimal("1.5"), map.get("VLR"));

		rs.beforeFirst();
		BlockNavigator nav = new BlockNavigator(rs, 2, r -> r.getInt("ID"));
		assertEquals("[1, 2]", nav.nextBlock().toString());
		assertEquals("[3]", nav.nextBlock().toString());
		assertFalse(nav.hasNext());
		assertThrows(Exception.class, nav::nextBlock);
	}

	@Test
	void decoratorOverridesColumnsOfTheCurrentRowOnly() throws Exception {
		ResultSetDecorator d = new ResultSetDecorator(rows(2));
		d.next();
		assertEquals("n1", d.getObject("NOME"));
		assertEquals(new BigDecimal("1.5"), d.getObject(3));
		d.updateString("NOME", "changed");
		assertEquals("changed", d.getString("NOME"));
		d.absolute(2);
		assertEquals("n2", d.getString("NOME"));
	}

	@Test
	void clobsAreReadWholeFromShortReads() throws Exception {
		Clob clob = new SerialClob("texto longo".toCharArray()) {
			public Reader getCharacterStream() {
				return new StringReader("texto longo") {
					public int read(char[] b, int off, int len) throws java.io.IOException {
						return super.read(b, off, Math.min(len, 3));
					}
				};
			}
		};
		assertEquals("texto longo", new String(ClobUtil.getClobToChar(clob)));
		ResultSet rs = (ResultSet) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ResultSet.class },
				(p, m, a) -> "getClob".equals(m.getName()) ? clob : null);
		assertEquals("texto longo", new String((char[]) JdbcUtils.getTypedFieldFromResultSet("TXT", Clob.class, rs)));
	}
}
