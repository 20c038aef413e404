/*
 * Holds a fragment of SQL text that is set once at construction. Each operator method returns a
 * new Expression that joins this text, an operator and the operand, so calls chain left to right.
 * For example, exp("a").add("1").multiply(exp("b")) gives "a + 1 * (b)". The methods read this
 * through toString() rather than the field, so subclasses that override toString() feed their
 * rendered SQL into them.
 */
package com.meldaria.util.sql;

public class Expression {
	private final String exp;

	public Expression(String exp) {
		this.exp = exp;
	}
	
	public Expression(Expression expression) {
		// Copying another Expression wraps its rendered text in parentheses, so new
		// Expression(exp("a OR b")) holds "(a OR b)"; Case uses this to nest its parts.
		this.exp = String.format("(%s)", expression);
	}

	@Override
	public String toString() {
		return this.exp;
	}
	
	/**
	 * String operands are appended verbatim with no parentheses or escaping; the Expression
	 * overloads add parentheses. When this renders blank the operand stands alone.
	 */
	public Expression and(String exp) {
		// Example: exp("").and("x = 1").and(exp("y OR z")) first yields "x = 1", then "x = 1 AND
		// (y OR z)".
		return new Expression(toString().trim().isEmpty() ? exp : this + " AND " + exp);
	}
	
	public Expression and(Expression exp) {
		return and("(" + exp + ")");
	}

	public Expression or(String exp) {
		return new Expression(toString().trim().isEmpty() ? exp : this + " OR " + exp);
	}
	
	public Expression or(Expression exp) {
		return or("(" + exp + ")");
	}
	
	public Expression as(String alias){
		return new Expression(String.format("%s AS %s", this, alias));
	}
	
	public Expression in(Object... args) {
		// Null or no arguments give "IN()" with no space. Otherwise each argument is appended in
		// its string form, unquoted, so exp("id").in(1, 2) gives "id IN (1, 2)".
		if (args == null || args.length == 0) { return new Expression(this + " IN()"); }
		
		StringBuilder inBuilder = new StringBuilder();
		inBuilder.append(" IN (");
		inBuilder.append(args[0]);
		for (int i = 1; i < args.length; i++) {
			inBuilder.append(", ").append(args[i]);
		}
		inBuilder.append(")");
		return new Expression(this + inBuilder.toString());
	}
	
	public Expression add(String exp) {
		return new Expression(this + " + " + exp);
	}
	
	public Expression add(Expression exp) {
		return add("(" + exp + ")");
	}
	
	public Expression subtract(String exp) {
		return new Expression(this + " - " + exp);
	}
	
	public Expression subtract(Expression exp) {
		return subtract("(" + exp + ")");
	}
	
	public Expression multiply(String exp) {
		return new Expression(this + " * " + exp);
	}
	
	public Expression multiply(Expression exp) {
		return multiply("(" + exp + ")");
	}
	
	public Expression divided(String exp) {
		return new Expression(this + " / " + exp);
	}

	public Expression divided(Expression exp) {
		return divided("(" + exp + ")");
	}
	
	public Expression equalTo(String exp) {
		return new Expression(this + " = " + exp);
	}
	
	public Expression equalTo(Expression exp) {
		return equalTo("(" + exp + ")");
	}
	
	public Expression notEqual(String exp) {
		return new Expression(this + " <> " + exp);
	}
	
	public Expression notEqual(Expression exp) {
		return notEqual("(" + exp + ")");
	}
	
	public Expression between(String exp1, String exp2) {
		return new Expression(this + " BETWEEN " + exp1 + " AND " + exp2);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((exp == null) ? 0 : exp.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Expression other = (Expression) obj;
		if (exp == null) {
			if (other.exp != null)
				return false;
		} else if (!exp.equals(other.exp))
			return false;
		return true;
	}

}
