/*
 * Maps each action-button kind (Java routine, script, stored procedure or screen launcher) to its
 * short code string.
 */
package br.com.meldaria.extensions.actionbutton.enums;

public enum ActionButtonTypeEnum {
    ROTINA_JAVA("RJ"),
    SCRIPT("SC"),
    STORED_PROCEDURE("SP"),
    LAUNCHER_SCREEN("LC");

    private final String valor;

    ActionButtonTypeEnum(String valor) {
        this.valor = valor;
    }

    public String getValor() {
        return valor;
    }
}
