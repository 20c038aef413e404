/*
 * Stand-in for the licence server client that reads the old v3 installation id. There is no old
 * installation here, so there is no id to carry over.
 */
package br.com.meldaria.sascomm;

public class SAS3SimpleConnect {

	public static String getId() throws Exception {
		return null;
	}
}
