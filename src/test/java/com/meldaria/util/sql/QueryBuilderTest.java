package com.meldaria.util.sql;

import static com.meldaria.util.sql.QueryBuilder.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import com.meldaria.util.SQLUtils;

import org.junit.jupiter.api.Test;

class QueryBuilderTest {

	@Test
	void queriesRenderSelectFromWhereGroupBy() {
		Query sub = select(max(exp("DTNEG"))).from("TGFCAB C2");
		sub.where("C2.CODPARC = C.CODPARC");
		Query q = select(exp("CODPARC"), sum(nullValue("VLRNOTA", 0)).as("TOTAL"),
				_case().when(exp("TIPMOV = 'V'")).then("1")._else("0").as("VENDA"))
				.from("TGFCAB C");
		q.where(exp("C.DTNEG").equalTo(sub)).and(notExists(select().from("TSIEMP")));
		q.groupBy("CODPARC");
		assertEquals("SELECT CODPARC, SUM(nullValue(VLRNOTA, 0)) AS TOTAL,"
				+ " CASE WHEN (TIPMOV = 'V') THEN 1 ELSE 0 END AS VENDA FROM TGFCAB C"
				+ " WHERE C.DTNEG = (SELECT MAX(DTNEG) FROM TGFCAB C2 WHERE C2.CODPARC = C.CODPARC)"
				+ " AND (NOT(EXISTS(SELECT * FROM TSIEMP))) GROUP BY CODPARC", q.toString());
	}

	@Test
	void conditionsAddedToTheEmptyWhereNeedNoLeadingOperator() {
		Query q = select().from("T");
		assertEquals("SELECT * FROM T", q.toString());
		q.where().and("A = 1").or("B = 2");
		assertEquals("SELECT * FROM T WHERE A = 1 OR B = 2", q.toString());
		assertEquals("CASE WHEN A = 1 THEN 1 END AND B = 2", _case().when("A = 1").then("1").and("B = 2").toString());
		assertEquals("CASE WHEN A = 1 THEN 1 END OR B = 2", _case().when("A = 1").then("1").or("B = 2").toString());
	}

	@Test
	void inClausesAreSplitAndQuoted() {
		assertEquals(" (F IN (?,?) OR F IN (?)) ", SQLUtils.buildINClause("F", 3, 2));
		assertEquals("(F IN ('a', 'O''Neil'))", SQLUtils.buildINClauseByValuesWithQuotes("F", "a, O'Neil"));
		assertEquals(" NOT(F IN (1, 2))", SQLUtils.buildNOTINClauseByValues("F", Arrays.asList(1, 2)));
		assertEquals("A = 1 AND ", SQLUtils.appendAnd("A = 1"));
		assertEquals("", SQLUtils.appendOr(""));
		assertEquals("CODPROD", SQLUtils.removeAlias("P.CODPROD"));
	}
}
