/*
 * Stand-in for the licence server client's "not licensed" signal, thrown by the SasClient
 * stand-in on every question.
 */
package br.com.meldaria.sascomm;

public class NotLicensedException extends Exception {

	public NotLicensedException(String executionPathId) {
		super("not licensed: " + executionPathId);
	}
}
