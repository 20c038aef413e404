/*
 * Adapts a java.util.regex Matcher to RegexMatcher. matches, find, replaceAll and replaceFirst run
 * through the shared Regex watchdog, so a call that runs too long on a thread is reported with its
 * pattern, input and stack. Every other method calls the wrapped matcher directly. Java-only
 * extras such as regions and bounds are also exposed, and they return the raw Matcher.
 */
package com.meldaria.util.regex;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexMatcherJava implements RegexMatcher{
	private Matcher matcher;
	private Regex.RegexMonitor regexMonitor;
	private String regex;
	private CharSequence input;
	private String impl;
	
	/**
	 * Package-private; Regex.matcher builds it. The pattern text is kept only for watchdog
	 * reports.
	 */
	RegexMatcherJava(CharSequence input, Matcher matcher, Regex.RegexMonitor regexMonitor, String impl){
		this.matcher = matcher;
		this.regexMonitor = regexMonitor;
		this.input = input;
		this.regex = matcher.pattern().toString();
		this.impl = impl;
	}
	
	public boolean equals(Object obj) {
		return matcher.equals(obj);
	}

	public Pattern pattern() {
		return matcher.pattern();
	}

	public MatchResult toMatchResult() {
		return matcher.toMatchResult();
	}

	public Matcher usePattern(Pattern newPattern) {
		return matcher.usePattern(newPattern);
	}

	public RegexMatcher reset() {
		this.matcher.reset();
		return this;
	}

	public RegexMatcher reset(CharSequence input) {
		this.matcher.reset(input);
		return this;
	}

	public int start() {
		return matcher.start();
	}

	public int start(int group) {
		return matcher.start(group);
	}

	public int end() {
		return matcher.end();
	}

	public int end(int group) {
		return matcher.end(group);
	}

	public String group() {
		return matcher.group();
	}

	public String group(int group) {
		return matcher.group(group);
	}

	public int groupCount() {
		return matcher.groupCount();
	}
	
	public boolean matches() {
		return (Boolean)regexMonitor.monitore(this.regex, this.input, this.impl, new Regex.MonitoredCall() {
			public Object doIt() {
				return matcher.matches();
			}
		});
	}

	/**
	 * -1 stands for no start index, so find() becomes a plain find that continues after the
	 * previous match.
	 */
	public boolean find() {
		return find(-1);
	}

	/**
	 * Registered with the watchdog under the current thread until the engine returns; the Boolean
	 * result is then unboxed.
	 */
	public boolean find(final int start){
		return (Boolean)regexMonitor.monitore(this.regex, this.input, this.impl, new Regex.MonitoredCall() {
			public Object doIt() {
				return start==-1 ? matcher.find() : matcher.find(start);
			}
		});
	}

	public boolean lookingAt() {
		return matcher.lookingAt();
	}

	public StringBuffer appendTail(StringBuffer sb) {
		return matcher.appendTail(sb);
	}

	public String replaceAll(final String replacement) {
		return (String)regexMonitor.monitore(this.regex, this.input, this.impl, new Regex.MonitoredCall() {
			public Object doIt() {
				return matcher.replaceAll(replacement);
			}
		});
	}

	public String replaceFirst(final String replacement) {
		return (String)regexMonitor.monitore(this.regex, this.input, this.impl, new Regex.MonitoredCall() {
			public Object doIt() {
				return matcher.replaceFirst(replacement);
			}
		});
	}

	/**
	 * The region and bounds methods below exist only on this class and return the raw Matcher, not
	 * the wrapper, so chaining from them leaves the monitored API.
	 */
	public Matcher region(int start, int end) {
		return matcher.region(start, end);
	}

	public int regionStart() {
		return matcher.regionStart();
	}

	public int regionEnd() {
		return matcher.regionEnd();
	}

	public boolean hasTransparentBounds() {
		return matcher.hasTransparentBounds();
	}

	public Matcher useTransparentBounds(boolean b) {
		return matcher.useTransparentBounds(b);
	}

	public boolean hasAnchoringBounds() {
		return matcher.hasAnchoringBounds();
	}

	public Matcher useAnchoringBounds(boolean b) {
		return matcher.useAnchoringBounds(b);
	}

	public String toString() {
		return matcher.toString();
	}

	public boolean hitEnd() {
		return matcher.hitEnd();
	}

	public boolean requireEnd() {
		return matcher.requireEnd();
	}

	/**
	 * Appends the text up to the current match plus the replacement to sb, then returns this
	 * wrapper for chaining.
	 */
	public RegexMatcher appendReplacement(StringBuffer sb, String replacement) {
		this.matcher.appendReplacement(sb, replacement);
		return this;
	}
}
