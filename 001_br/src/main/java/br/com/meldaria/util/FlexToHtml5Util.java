/*
 * Holds a static calendar set by its initializer to a fixed day, hour and minute, with seconds
 * kept from class load; isMaxDateFlex returns a constant false.
 */
package br.com.meldaria.util;

import java.util.Calendar;

public class FlexToHtml5Util {

	private static Calendar DATE_MAX_FLEX = Calendar.getInstance();

	static {
		DATE_MAX_FLEX.set(Calendar.DAY_OF_MONTH, 31);
		DATE_MAX_FLEX.set(Calendar.MONTH, Calendar.DECEMBER);
		DATE_MAX_FLEX.set(Calendar.YEAR, 2020);
		DATE_MAX_FLEX.set(Calendar.HOUR_OF_DAY, 23);
		DATE_MAX_FLEX.set(Calendar.MINUTE, 59);
	}

	public static Boolean isMaxDateFlex() {
		return false;
	}

	public static void main(String[] args) {
		System.out.println(FlexToHtml5Util.isMaxDateFlex());
	}
}
