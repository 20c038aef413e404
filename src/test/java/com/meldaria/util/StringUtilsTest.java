package com.meldaria.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

	@Test
	void tokensAreMaskedAndRolledBackWithNestedPrefixes() {
		StringBuffer buf = new StringBuffer("SELECT 'a(b' || \"x\" FROM T WHERE f(g(1), 'c') = 2");
		Map strings = StringUtils.removeTokens(buf, "''\"\"", "S");
		assertEquals("SELECT ${S0} || ${S1} FROM T WHERE f(g(1), ${S2}) = 2", buf.toString());
		assertEquals("'a(b'", strings.get("${S0}"));
		Map groups = StringUtils.removeTokens(buf, "()", "X");
		assertEquals("SELECT ${S0} || ${S1} FROM T WHERE f${X0} = 2", buf.toString());
		assertEquals("(g(1), ${S2})", groups.get("${X0}"));
		StringUtils.rollbackTokens(buf, groups, "X");
		StringUtils.rollbackTokens(buf, strings, "S");
		assertEquals("SELECT 'a(b' || \"x\" FROM T WHERE f(g(1), 'c') = 2", buf.toString());
	}

	@Test
	void tokenNumbersSkipTextAlreadyInTheBufferAndUnclosedGroupsStay() {
		StringBuffer buf = new StringBuffer("${S0} 'x' 'open");
		Map m = StringUtils.removeTokens(buf, "''", "S");
		assertEquals("${S0} ${S1} 'open", buf.toString());
		StringUtils.rollbackTokens(buf, m, "S");
		assertEquals("${S0} 'x' 'open", buf.toString());
	}

	@Test
	void removeQuotesKeepsDoubledQuotesInOneLiteral() {
		StringBuffer buf = new StringBuffer("WHERE A = 'it''s' AND B = \"Q\"");
		Map m = StringUtils.removeQuotes(buf, '\'');
		assertEquals("WHERE A = ${S0} AND B = ${S1}", buf.toString());
		assertEquals("'it''s'", m.get("${S0}"));
	}

	@Test
	void closingPositionCountsNesting() {
		assertEquals(20, StringUtils.getDelimiterClosingPosition("convertPtBrDate(f(x))", '(', ')', 15));
		assertEquals(5, StringUtils.getDelimiterClosingPosition(new StringBuffer("[a[b]] [c]"), '[', ']', 0));
		assertEquals(-1, StringUtils.getDelimiterClosingPosition("(a(b)", '(', ')', 0));
	}

	@Test
	void replaceIsLiteralAllOrFirst() {
		StringBuffer buf = new StringBuffer("$a.b + $a.b");
		StringUtils.replaceString("$a.b", "_var.get(\"a\")", buf, false);
		assertEquals("_var.get(\"a\") + $a.b", buf.toString());
		StringUtils.replaceString(",", " , ", buf = new StringBuffer("1,2,3"), true);
		assertEquals("1 , 2 , 3", buf.toString());
		assertEquals("a\nb\n", StringUtils.replaceString("a\r\nb\r\n", "\r", ""));
	}
}
