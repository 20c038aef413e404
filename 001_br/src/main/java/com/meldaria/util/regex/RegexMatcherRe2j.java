/*
 * Adapts an re2j Matcher to RegexMatcher, running find, matches, replaceAll and replaceFirst
 * through the shared Regex watchdog and calling the engine directly for everything else. It keeps
 * its own copy of the input for watchdog reports and for resets.
 */
package com.meldaria.util.regex;

import com.google.re2j.Matcher;

public class RegexMatcherRe2j implements RegexMatcher{
	private Regex.RegexMonitor regexMonitor;
	private Matcher matcher;
	private String regex;
	private CharSequence input;
	private String impl;
	
	/**
	 * Package-private; Regex.matcher creates it with the re2j matcher and the shared monitor.
	 */
	RegexMatcherRe2j(CharSequence input, Matcher matcher, Regex.RegexMonitor regexMonitor, String impl){
		this.regexMonitor = regexMonitor;
		this.matcher = matcher;
		this.input = input;
		this.regex = matcher.pattern().toString();
		this.impl = impl;
	}
	
	public StringBuffer appendTail(StringBuffer sb) {
		return matcher.appendTail(sb);
	}

	public int end() {
		return matcher.end();
	}

	public int end(int group) {
		return matcher.end(group);
	}

	public boolean equals(Object obj) {
		return matcher.equals(obj);
	}

	/**
	 * -1 means no start index, so this is a plain find that continues from the previous match.
	 */
	public boolean find() {
		return find(-1);
	}
	
	public boolean find(final int start) {
		return (Boolean)regexMonitor.monitore(this.regex, this.input, this.impl, new Regex.MonitoredCall() {
			@Override
			public Object doIt() {
				return start == -1 ? matcher.find() : matcher.find(start);
			}
		});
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

	public int hashCode() {
		return matcher.hashCode();
	}

	public boolean lookingAt() {
		return matcher.lookingAt();
	}

	public boolean matches() {
		return (Boolean)regexMonitor.monitore(this.regex, this.input, this.impl, new Regex.MonitoredCall() {
			@Override
			public Object doIt() {
				return matcher.matches();
			}
		});
	}

	public String replaceAll(final String replacement) {
		return (String)regexMonitor.monitore(this.regex, this.input, this.impl, new Regex.MonitoredCall() {
			@Override
			public Object doIt() {
				return matcher.replaceAll(replacement);
			}
		});
	}

	public String replaceFirst(final String replacement) {
		return (String)regexMonitor.monitore(this.regex, this.input, this.impl, new Regex.MonitoredCall() {
			@Override
			public Object doIt() {
				return matcher.replaceFirst(replacement);
			}
		});
	}

	public RegexMatcher reset() {
		// Passes the stored input back in when resetting, which keeps the matcher and the reported
		// input in step.
		this.matcher.reset(this.input);
		return this;
	}

	public RegexMatcher reset(CharSequence input) {
		// Updated before the reset so that later watchdog reports show the new text.
		this.input = input;
		this.matcher.reset(input);
		return this;
	}

	public int start() {
		return matcher.start();
	}

	public int start(int group) {
		return matcher.start(group);
	}

	public String toString() {
		return matcher.toString();
	}

	/**
	 * Returns this wrapper rather than the re2j matcher, so a loop can keep chaining and finish
	 * with appendTail.
	 */
	public RegexMatcher appendReplacement(StringBuffer sb, String replacement) {
		this.matcher.appendReplacement(sb, replacement);
		return this;
	}
}
