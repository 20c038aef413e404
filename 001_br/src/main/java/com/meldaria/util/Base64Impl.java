package com.meldaria.util;

import java.util.Base64;

/** Base64 text; decoding accepts line-wrapped input and missing padding. */
public class Base64Impl {
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
