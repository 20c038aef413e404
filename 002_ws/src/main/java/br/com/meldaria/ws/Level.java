/*
 * Severity for TroubleShootInfo; getCodigo gives 1 for ERROR and 2 for WARNING.
 */
package br.com.meldaria.ws;

public enum Level {
	ERROR(1), WARNING(2);

	private int codigo;

	private Level(int codigo) {
		this.codigo = codigo;
	}

	public int getCodigo() {
		return codigo;
	}
}
