/*
 * Unchecked exception thrown by checkTerminated once a conversation is terminated.
 */
package br.com.meldaria.ws.conversation;

public class TerminatedException extends RuntimeException{

	public TerminatedException() {
		super();
	}
}
