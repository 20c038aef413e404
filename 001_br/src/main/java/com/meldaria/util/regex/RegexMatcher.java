/*
 * Common matcher API that hides which engine does the matching; Regex.matcher returns one of the
 * two implementations. reset and appendReplacement return the matcher itself so that calls can be
 * chained.
 */
package com.meldaria.util.regex;

public interface RegexMatcher {

	public abstract StringBuffer appendTail(StringBuffer sb);

	public abstract int end();

	public abstract int end(int group);

	public abstract boolean equals(Object obj);

	public abstract boolean find();

	public abstract boolean find(final int start);

	public abstract String group();

	public abstract String group(int group);

	public abstract int groupCount();

	public abstract int hashCode();

	public abstract boolean lookingAt();

	public abstract boolean matches();

	public abstract String replaceAll(final String replacement);

	public abstract String replaceFirst(final String replacement);

	public abstract RegexMatcher reset();

	public abstract RegexMatcher reset(CharSequence input);

	public abstract int start();

	public abstract int start(int group);

	public abstract String toString();

	/**
	 * Returns the same matcher, so a replace loop can chain calls and finish with appendTail.
	 */
	public RegexMatcher appendReplacement(StringBuffer sb, String replacement);

}
