package com.meldaria.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Keeps real HTML tags of a message and escapes tag-like text that is not HTML, e.g. "&lt;CODPROD&gt;". */
public class HtmlParser {
	private static final Set<String> HTML_TAGS = new HashSet<String>(Arrays.asList("a", "b", "i", "u", "s", "p",
			"br", "hr", "em", "strong", "font", "span", "div", "ul", "ol", "li", "table", "tr", "td", "th",
			"thead", "tbody", "h1", "h2", "h3", "h4", "h5", "h6", "pre", "code", "center", "sub", "sup", "small",
			"big", "tt", "img", "html", "body", "head", "title", "strike", "blockquote", "label"));

	private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)(\\s[^<>]*)?/?>");

	public static String replaceNonHtmlTags(String msg) {
		StringBuffer result = new StringBuffer();
		int last = 0;
		Matcher m = TAG.matcher(msg);
		while (m.find()) {
			result.append(escape(msg.substring(last, m.start())));
			if (HTML_TAGS.contains(m.group(2).toLowerCase())) {
				result.append(m.group());
			} else {
				result.append(escape(m.group()));
			}
			last = m.end();
		}
		result.append(escape(msg.substring(last)));
		return result.toString();
	}

	private static String escape(String s) {
		return s.replace("<", "&lt;").replace(">", "&gt;");
	}
}
