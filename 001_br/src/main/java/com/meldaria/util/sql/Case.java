/*
 * Builds a SQL CASE expression as text: each when() appends a branch in call order, then() fills
 * that branch and returns the enclosing Case so calls chain, and toString() joins everything as
 * "CASE WHEN a THEN b ... ELSE c END". Because it extends Expression and overrides toString(), the
 * Expression operators take this rendered text.
 */
package com.meldaria.util.sql;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class Case extends Expression {

	private List<When> whenList = new ArrayList<When>();
	private String _else;

	public Case() {
		super("");
	}

	public When when(String predicate) {
		When when = new When(predicate);
		whenList.add(when);
		return when;
	}

	public When when(Expression predicate) {
		return when(new Expression(predicate).toString());
	}

	public class When {
		private final String when;
		private String then;

		public When(String when) {
			this.when = when;
		}

		public Case then(String then) {
			this.then = then;
			return Case.this;
		}

		public Case then(Expression then) {
			return then(new Expression(then).toString());
		}

		@Override
		public String toString() {
			return " WHEN " + when + " THEN " + then;
		}
	}

	@Override
	public String toString() {
		StringBuilder sqlCase = new StringBuilder();
		sqlCase.append("CASE");
		for (When when : whenList) {
			sqlCase.append(when);
		}
		// ELSE is written only when _else is non-empty, and a Case with no branches renders "CASE
		// END".
		if (StringUtils.isNotEmpty(_else)) {
			sqlCase.append(" ELSE ").append(_else);
		}
		sqlCase.append(" END");
		return sqlCase.toString();
	}

	public Case _else(String _else) {
		this._else = _else;
		return this;
	}

	public Case _else(Expression _else) {
		return _else(new Expression(_else).toString());
	}
}
