/*
 * Unchecked exception that keeps only its message, with an emptied stack trace.
 */
package br.com.meldaria.ws.gateway.exception;

public class GatewayJwtParseError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GatewayJwtParseError(String message) {
		super(message);
		setStackTrace(new StackTraceElement[0]);
	}

}
