/*
 * Assembles a SELECT statement from separately kept parts: the select list, the FROM tables, one
 * Where condition and the GROUP BY items. toString() renders them in that fixed order whatever
 * order the builder calls came in. where() returns an inner Where whose and/or calls grow the
 * condition and whose end() leads back to the Query for further chaining. Bound parameters and the
 * base table name are only stored here and are never written into the SQL text.
 */
package com.meldaria.util.sql;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query extends Expression {
	private static final Expression WILDCARD = new Expression("*");
	private List<Object> select = new ArrayList<Object>();
	private List<Expression> groupBy = new ArrayList<Expression>();
	private List<String> from = new ArrayList<String>();
	/**
	 * Starts with blank text, so a query without where() renders no WHERE, and Where.and on it
	 * yields just the operand.
	 */
	private Where where = new Where(new Expression(""));
	
	private List<Object> parametros = new ArrayList<Object>();
	private String tabelaBase;
	
	public String getTabelaBase() {
		return tabelaBase;
	}

	public void setTabelaBase(String tabelaBase) {
		this.tabelaBase = tabelaBase;
	}
	
	public Query() {
		super("");
	}
	
	public Query select(Object... fields) {
		if (fields != null && fields.length > 0) {
			// Both removals are needed: the default added by select() is an Expression, while
			// QueryBuilder.select() adds the String "*", and Expression.equals never matches a
			// String.
			select.remove(WILDCARD);
			select.remove("*");
			for (Object f : fields) {
				// Only direct self-inclusion, checked by identity, is rejected; a query nested
				// through another object is not detected.
				if (f == this) {
					throw new IllegalStateException("Uma query não pode conter a si mesma!");
				}
				select.add(f);
			}
		} else {
			select.add(WILDCARD);
		}
		return this;
	}
	
	public Query from(String... from) {
		for (String table : from) {
			this.from.add(table);
		}
		return this;
	}
		
	public Where where(String where) {
		// Each where call replaces the previous condition rather than combining with it.
		this.where = new Where(new Expression(where));
		return this.where;
	}
	
	public Where where(Expression where) {
		this.where = new Where(where);
		return this.where;
	}
	
	public Where where() {
		return where;
	}
	
	@Override
	public String toString() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(StringUtils.getListCommaSeparated(this.select));
		sql.append(" FROM ").append(StringUtils.getListCommaSeparated(this.from));
		// A blank condition omits WHERE.
		if (StringUtils.isNotEmpty(this.where.toString())) {
			sql.append(" WHERE ").append(this.where);
		}
		if (!groupBy.isEmpty()) {
			sql.append(" GROUP BY ").append(StringUtils.getListCommaSeparated(this.groupBy));
		}
		return sql.toString();
	}
	
	public void groupBy(String field) {
		this.groupBy(new Expression(field));
	}
	
	public void groupBy(Expression field) {
		this.groupBy.add(field);
	}
	
	public class Where {
		private Expression expression;
		
		public Where(Expression expression) {
			this.expression = expression;
		}
		
		public Where and(String expression) {
			this.expression = this.expression.and(expression);
			return this;
		}
		
		public Where and(Expression expression) {
			this.expression = this.expression.and(expression);
			return this;
		}
		
		public Where or(String expression) {
			this.expression = this.expression.or(expression);
			return this;
		}
		
		public Where or(Expression expression) {
			this.expression = this.expression.or(expression);
			return this;
		}
		
		public Query end() {
			return Query.this;
		}
		
		@Override
		public String toString() {
			return this.expression.toString();
		}
	}
	public void addParametro(Object param) {
		parametros.add(param);
	}
	
	public void addParametros(Object[] params) {
		for (Object p : params) {
			parametros.add(p);
		}
	}
	
	public List<?> getParametros() {
		// Read-only view over the live list, so parameters added later still show through it.
		return Collections.unmodifiableList(parametros);
	}

}
