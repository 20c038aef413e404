/*
 * Holds a string, a date and a decimal; toString joins them with commas and prints "null" for
 * unset fields.
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.util.Date;

class SimpleData {
	public String str;
	public Date date;
	public BigDecimal big;
	
	public String toString() {
		return str + "," + date + "," + big;
	}
}
