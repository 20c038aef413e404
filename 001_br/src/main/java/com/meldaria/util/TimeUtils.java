package com.meldaria.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Date helpers. buildTimestamp reads what XMLUtils writes ("dd/MM/yyyy HH:mm:ss", or "dd/MM/yyyy");
 * getToday, toDate and add are called by name from the BeanShell helpers of DefaultScriptEvaluer.
 */
public class TimeUtils {
	private static final String[] PATTERNS = { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy" };

	/** The current time in the given SimpleDateFormat pattern. */
	public static String getNow(String pattern) {
		return new SimpleDateFormat(pattern).format(new java.util.Date());
	}

	/** IllegalArgumentException when the text matches none of the patterns. */
	public static Timestamp buildTimestamp(String text) {
		return new Timestamp(toDate(text));
	}

	/** Millis of the text parsed as buildTimestamp does. */
	public static long toDate(String text) {
		String s = text == null ? "" : text.trim();
		for (int i = 0; i < PATTERNS.length; i++) {
			SimpleDateFormat df = new SimpleDateFormat(PATTERNS[i]);
			df.setLenient(false);
			java.text.ParsePosition pos = new java.text.ParsePosition(0);
			java.util.Date d = df.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				return d.getTime();
			}
		}
		throw new IllegalArgumentException("Data inválida: '" + text + "'", new ParseException(s, 0));
	}

	/** Millis of today at 00:00:00.000. */
	public static long getToday() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** millis plus qty units of the Calendar field. */
	public static long add(long millis, int qty, int calendarField) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.add(calendarField, qty);
		return c.getTimeInMillis();
	}
}
