/*
 * Lists the outcomes of an app key lookup, each with a fixed integer code.
 */
package br.com.meldaria.ws.gateway.enums;

public enum StatusAppkey {
	OK(1), NOT_FOUND(2), INACTIVE(3);
	
	private int value;
	
	private StatusAppkey(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	
	

}
