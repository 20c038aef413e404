package com.meldaria.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * String helpers shared by the whole tree.
 * <p>
 * removeTokens / removeQuotes mask delimited groups of a buffer as tokens "${&lt;prefix&gt;&lt;n&gt;}"
 * and return token -> original text (delimiters included); rollbackTokens puts them back.
 * Different prefixes never clash, so masking calls may nest (e.g. "S" outside, "X" inside).
 */
public class StringUtils {
	private String value;

	public StringUtils(String value) {
		this.value = value == null ? "" : value;
	}

	/** Removes every occurrence of c. */
	public StringUtils deleteChars(char c) {
		StringBuffer buf = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) != c) {
				buf.append(value.charAt(i));
			}
		}
		value = buf.toString();
		return this;
	}

	@Override
	public String toString() {
		return value;
	}

	/** null when s is null or blank, else s unchanged. */
	public static String getEmptyAsNull(String s) {
		return isEmpty(s) ? null : s;
	}

	public static String getNullAsEmpty(String s) {
		return s == null ? "" : s;
	}

	/** True when s is null or holds only blanks. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	public static boolean safelyEquals(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	/**
	 * Index of the close that matches the open at posOfOpen, counting nested pairs;
	 * -1 when it is never closed.
	 */
	public static int getDelimiterClosingPosition(CharSequence s, char open, char close, int posOfOpen) {
		int level = 0;
		for (int i = posOfOpen; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == close && (open != close || i > posOfOpen)) {
				level--;
				if (level == 0) {
					return i;
				}
			} else if (c == open) {
				level++;
			}
		}
		return -1;
	}

	/** Literal (not regex) replace in place: every occurrence when all, else only the first. */
	public static void replaceString(String search, String replacement, StringBuffer buf, boolean all) {
		if (search == null || search.length() == 0) {
			return;
		}
		String repl = replacement == null ? "" : replacement;
		int pos = buf.indexOf(search);
		while (pos > -1) {
			buf.replace(pos, pos + search.length(), repl);
			if (!all) {
				break;
			}
			pos = buf.indexOf(search, pos + repl.length());
		}
	}

	/** Literal replace of every occurrence of search in source. */
	public static String replaceString(String source, String search, String replacement) {
		if (source == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer(source);
		replaceString(search, replacement, buf, true);
		return buf.toString();
	}

	/**
	 * Masks each top-level group delimited by one of the pairs in delimPairs (e.g. "''\"\"" or "()")
	 * as a token ${prefix n}. Groups of distinct open/close chars nest; an unclosed group is left as is.
	 */
	public static Map removeTokens(StringBuffer buf, String delimPairs, String prefix) {
		return mask(buf, delimPairs, prefix, (char) 0);
	}

	/**
	 * Masks '...' and "..." literals as ${S n}. Inside a literal, escape followed by that literal's
	 * own quote is kept in the literal when escape is the quote itself (the SQL doubled quote 'it''s').
	 */
	public static Map removeQuotes(StringBuffer buf, char escape) {
		return mask(buf, "''\"\"", "S", escape);
	}

	private static Map mask(StringBuffer buf, String delimPairs, String prefix, char escape) {
		Map tokens = new HashMap();
		String original = buf.toString();
		int n = 0;
		int i = 0;
		while (i < buf.length()) {
			int pair = delimPairs.indexOf(buf.charAt(i));
			if (pair < 0 || pair % 2 != 0) {
				i++;
				continue;
			}
			char open = delimPairs.charAt(pair);
			char close = delimPairs.charAt(pair + 1);
			int end;
			if (open == close) {
				end = buf.indexOf(String.valueOf(close), i + 1);
				while (end > -1 && escape == close && end + 1 < buf.length() && buf.charAt(end + 1) == close) {
					end = buf.indexOf(String.valueOf(close), end + 2);
				}
			} else {
				end = getDelimiterClosingPosition(buf, open, close, i);
			}
			if (end < 0) {
				break;
			}
			String token;
			do {
				token = "${" + prefix + (n++) + "}";
			}
			while (original.indexOf(token) > -1);
			tokens.put(token, buf.substring(i, end + 1));
			buf.replace(i, end + 1, token);
			i += token.length();
		}
		return tokens;
	}

	/** Puts back the tokens of the given prefix, as masked by removeTokens/removeQuotes. */
	public static void rollbackTokens(StringBuffer buf, Map tokens, String prefix) {
		String start = "${" + prefix;
		for (Iterator ite = tokens.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			String token = String.valueOf(entry.getKey());
			if (token.startsWith(start)) {
				replaceString(token, (String) entry.getValue(), buf, false);
			}
		}
	}

	/** Delphi-style Copy: count chars from the 1-based index, clamped to the string. */
	public static String copy(String s, int index, int count) {
		if (s == null) {
			return "";
		}
		int begin = Math.max(index - 1, 0);
		if (begin >= s.length() || count <= 0) {
			return "";
		}
		return s.substring(begin, Math.min(begin + count, s.length()));
	}

	/** Left-pads s with c up to size chars. */
	public static String padl(String s, int size, char c) {
		StringBuffer buf = new StringBuffer(getNullAsEmpty(s));
		while (buf.length() < size) {
			buf.insert(0, c);
		}
		return buf.toString();
	}

	/** The last count chars of s (all of s when shorter). */
	public static String right(String s, int count) {
		if (s == null || s.length() <= count) {
			return s;
		}
		return s.substring(s.length() - count);
	}

	/** Left-pads s with zeros up to size chars. */
	public static String stringZero(String s, int size) {
		return padl(s, size, '0');
	}

	/** Two upper-case hex digits per byte. */
	public static String toHexString(byte[] bytes) {
		StringBuffer buf = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			buf.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0xF, 16)));
			buf.append(Character.toUpperCase(Character.forDigit(bytes[i] & 0xF, 16)));
		}
		return buf.toString();
	}

	/** Each pair of hex digits becomes the char of that code. */
	public static String hexStr2decStr(String hex) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			buf.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return buf.toString();
	}

	/** Trimmed text as BigDecimal; NumberFormatException when it is no number. */
	public static BigDecimal convertToBigDecimal(String s) {
		if (s == null) {
			throw new NumberFormatException("null");
		}
		return new BigDecimal(s.trim());
	}

	/** "a, b,c" -> [a, b, c]; blank items are skipped. */
	public static Collection<String> commaSeparetedToCollection(String s) {
		List<String> result = new ArrayList<String>();
		if (s != null) {
			String[] items = s.split(",");
			for (int i = 0; i < items.length; i++) {
				if (!isEmpty(items[i])) {
					result.add(items[i].trim());
				}
			}
		}
		return result;
	}

	/** Items joined by ", ". */
	public static String getListCommaSeparated(Collection<?> items) {
		StringBuffer buf = new StringBuffer();
		for (Iterator<?> ite = items.iterator(); ite.hasNext();) {
			buf.append(ite.next());
			if (ite.hasNext()) {
				buf.append(", ");
			}
		}
		return buf.toString();
	}

	/** Escapes &amp;, &lt; and &gt;; quotes are kept as they are. */
	public static String htmlScape(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') {
				buf.append("&amp;");
			} else if (c == '<') {
				buf.append("&lt;");
			} else if (c == '>') {
				buf.append("&gt;");
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/** Text between the first open and the next close after it; null when either is missing. */
	public static String substringBetween(String s, String open, String close) {
		if (s == null || open == null || close == null) {
			return null;
		}
		int start = s.indexOf(open);
		if (start > -1) {
			int end = s.indexOf(close, start + open.length());
			if (end > -1) {
				return s.substring(start + open.length(), end);
			}
		}
		return null;
	}

	/** True when s is not empty and holds only digits. */
	public static boolean isNumeric(String s) {
		if (s == null || s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
