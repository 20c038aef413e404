/*
 * Parameter input types for action configuration, each mapped by getValor to its code, from "DT"
 * for DATA to "ENTITY" for PESQUISA.
 */
package br.com.meldaria.extensions.actionbutton.enums;

public enum ParamTypeActionConfigEnum {
    DATA("DT"),
    DATAHORA("DH"),
    TEXTO("S"),
    INTEIRO("I"),
    DECIMAL("D"),
    CHECKBOX("B"),
    OPCOES("SO"),
    PESQUISA("ENTITY");

    private final String valor;

    ParamTypeActionConfigEnum(String valor) {
        this.valor = valor;
    }

    public String getValor() {
        return valor;
    }
}
