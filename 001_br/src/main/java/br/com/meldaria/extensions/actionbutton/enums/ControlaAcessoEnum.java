/*
 * Yes/no access-control flag, each constant carrying the single-letter code returned by getValor.
 */
package br.com.meldaria.extensions.actionbutton.enums;

public enum ControlaAcessoEnum {
    SIM("S"),
    NAO("N");

    private final String valor;

    ControlaAcessoEnum(String valor) {
        this.valor = valor;
    }

    public String getValor() {
        return valor;
    }
}
