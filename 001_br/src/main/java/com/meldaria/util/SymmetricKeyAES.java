/*
 * Keeps encrypting and decrypting only as entry points that fail. Each always throws
 * UnsupportedOperationException carrying msg, whatever its argument.
 */
package com.meldaria.util;

/**
 * metodos descontinuados devido a questoes de seguranca
 */
@Deprecated
public class SymmetricKeyAES {

	private static final String msg = "Rotina descontinuada por questões de segurança.";

	@Deprecated
	public static String encrypting(final String message) throws Exception {
		throw new UnsupportedOperationException(msg);
	}

	@Deprecated
	public static String decrypting(final String messageEncrypted) throws Exception {
		throw new UnsupportedOperationException(msg);
	}
}
