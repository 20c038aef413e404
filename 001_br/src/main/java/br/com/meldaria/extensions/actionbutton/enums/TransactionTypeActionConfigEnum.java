/*
 * Transaction modes whose codes are boolean strings: MANUAL yields "true" and AUTOMATICA yields
 * "false".
 */
package br.com.meldaria.extensions.actionbutton.enums;

public enum TransactionTypeActionConfigEnum {
    MANUAL("true"),
    AUTOMATICA("false");

    private final String valor;

    TransactionTypeActionConfigEnum(String valor) {
        this.valor = valor;
    }

    public String getValor() {
        return valor;
    }
}
