/*
 * Compares strings with a default-locale Collator at PRIMARY strength, so only base letters count
 * and case or accent differences compare equal. Calls are synchronized because one Collator is
 * shared.
 */
package com.meldaria.util;

import java.text.Collator;

public class StringComparator {

	private static Collator collator = null;

	static {
		collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
	}
	
	private StringComparator(){
		super();
	}
	
	public static synchronized int compare(String str1, String str2 ) {
		return collator.compare(str1, str2);
	}

}
