package com.meldaria.util;

import java.util.UUID;

/**
 * Unique identifiers: session ids, transaction ids, file names and EXECPARAMS session ids.
 * 32 hexadecimal characters (a random UUID without its dashes).
 */
public class UIDGenerator {
	public static String getNextID() {
		return UUID.randomUUID().toString().replace( "-", "" ).toUpperCase();
	}
}
