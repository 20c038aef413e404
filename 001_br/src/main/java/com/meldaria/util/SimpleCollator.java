/*
 * Compares strings char by char like String.compareTo, but first maps each char at code 123 or
 * above through the parallel especialChars/replaceWith arrays, so the two arrays must stay
 * index-aligned. When one string is a prefix of the other, the length difference decides: "abc"
 * against "ab" gives 1.
 */
package com.meldaria.util;

import java.io.Serializable;

public class SimpleCollator implements Serializable {

	private static char[] especialChars = { };
	private static char[] replaceWith = { };

	public int compare(String source, String target) {

		int len1 = source.length();
		int len2 = target.length();
		int n = Math.min(len1, len2);
		char v1[] = source.toCharArray();
		char v2[] = target.toCharArray();
		int k = 0;
		char c1 = 0;
		char c2 = 0;
		int lim = n;
		while (k < lim) {
			c1 = this.getCollatedChar(v1[k]);
			c2 = this.getCollatedChar(v2[k]);
			if (c1 != c2) {
				return c1 - c2;
			}
			k++;
		}
		return len1 - len2;
		
	}
	
	private char getCollatedChar(char c){
		if (c < 123) {
			return c;
		}
		for (int i = 0; i < especialChars.length; i++) {
			if (especialChars[i] == c) {
				return replaceWith[i];
			}
		}
		return c;
	}	

}
