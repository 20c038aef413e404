/*
 * Refresh options for action configuration, each constant exposing its code through getValor, for
 * example TODA_GRADE as "ALL".
 */
package br.com.meldaria.extensions.actionbutton.enums;

public enum RefreshTypeActionConfigEnum {
    SEM_REFRESH("NONE"),
    TODA_GRADE("ALL"),
    SELECIONADOS("SEL"),
    REGISTRO_PAI("PARENT"),
    PRINCIPAL("MASTER");

    private final String valor;

    RefreshTypeActionConfigEnum(String valor) {
        this.valor = valor;
    }

    public String getValor() {
        return valor;
    }
}
