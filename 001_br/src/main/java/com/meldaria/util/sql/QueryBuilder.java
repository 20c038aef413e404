/*
 * Static entry points that start a Query, a Case or a raw Expression, plus SQL function helpers.
 * Every helper renders as name(arg1, arg2, ...) through buildFunction, each argument in its string
 * form without quoting. For example, sum("valor") gives "SUM(valor)" and notExists(x) gives
 * "NOT(EXISTS(x))".
 */
package com.meldaria.util.sql;

public class QueryBuilder {

	public static Query select() {
		return new Query().select("*");
	}
	
	public static Query select(Object... fields) {
		Query query = new Query();
		query.select(fields);
		return query;
	}
	
	public static Expression nullValue(Object arg1, Object arg2) {
		return buildFunction("nullValue", arg1, arg2);
	}
	
	public static Expression sum(Object arg1) {
		return buildFunction("SUM", arg1);
	}
	
	public static Expression max(Object arg1) {
		return buildFunction("MAX", arg1);
	}
	
	public static Case _case() {
		return new Case();
	}
	
	public static Expression exists(Object arg1) {
		return buildFunction("EXISTS", arg1);
	}
	
	public static Expression not(Object arg1) {
		return buildFunction("NOT", arg1);
	}
	
	public static Expression notExists(Object arg1) {
		return not(exists(arg1));
	}

	public static Expression exp(String exp) {
		return new Expression(exp);
	}
	
	private static Expression buildFunction(String name, Object... args) {
		StringBuilder function = new StringBuilder();
		function.append(name).append("(");
		// Null or no arguments give an empty call such as "MAX()".
		if (args != null && args.length > 0) {
			function.append(args[0]);
			for (int i = 1; i < args.length; i++) {
				function.append(", ").append(args[i]);				
			}
		}
		function.append(")");
		return new Expression(function.toString());
	}
}
