/*
 * Severity of a registered error, each with a fixed numeric code: ERROR is 1 and WARNING is 2.
 */
package br.com.meldaria.util.troubleshooting;

public enum TSLevel {

  ERROR(1), WARNING(2);

  private int codigo;

  TSLevel(int codigo) { this.codigo = codigo; }

  public int getCodigo() { return codigo; }

}
